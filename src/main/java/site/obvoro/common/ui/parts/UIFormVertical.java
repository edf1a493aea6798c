/*
 * Lays fields out one per list item, reads their values back from the request, and reports which
 * action was submitted.
 */
package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 栏位上下排列的表单，基于一笔记录 */
public class UIFormVertical extends UIAbstractForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setId("form1");
    }

    @Override
    public UIFormVertical setId(String id) {
        super.setId(id);
        return this;
    }

    /** 每个栏位为清单的一行（li），页面脚本以此查找栏位所在行：$('#Field').closest('li') */
    @Override
    protected void outputContent(HtmlWriter html) {
        html.println("<ul style=\"list-style:none;padding:0\">");
        for (UIComponent child : getComponents()) {
            html.print("<li>");
            child.output(html);
            html.println("</li>");
        }
        html.println("</ul>");
    }

    /** 从请求中读取每个栏位（只读栏位在页面脚本或选择窗口送出时读取）；返回所提交的动作（opera，否则 submit），或 null */
    public String readAll() {
        HttpServletRequest request = getRequest();
        boolean submitted = "POST".equals(request.getMethod());
        for (UIComponent child : getComponents()) {
            // A read-only field is read only when the request carries its parameter; otherwise its
            // current value is kept.
            if (child instanceof AbstractField field && (!field.isReadonly() || request.getParameter(field.getField()) != null)) {
                field.readValue(request.getParameter(field.getField()), submitted);
            }
        }
        String opera = request.getParameter("opera");
        // opera takes precedence over submit, and with neither parameter present the result is
        // null.
        return opera != null ? opera : request.getParameter("submit");
    }
}
