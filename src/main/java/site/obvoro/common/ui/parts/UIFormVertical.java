package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A form of fields one under another, over one record. */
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

    /** Each field a line (li) of a list, as page scripts find a field's line: $('#Field').closest('li'). */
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

    /** Reads each field from the request (a read-only one where the page's script or picker sent it); answers the action submitted (opera, else submit), or null. */
    public String readAll() {
        HttpServletRequest request = getRequest();
        boolean submitted = "POST".equals(request.getMethod());
        for (UIComponent child : getComponents()) {
            if (child instanceof AbstractField field && (!field.isReadonly() || request.getParameter(field.getField()) != null)) {
                field.readValue(request.getParameter(field.getField()), submitted);
            }
        }
        String opera = request.getParameter("opera");
        return opera != null ? opera : request.getParameter("submit");
    }
}
