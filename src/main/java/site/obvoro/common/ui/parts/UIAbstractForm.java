/*
 * Base for a form over one record. Fields read their values from the record given to setRecord,
 * which defaults to an empty row. output() wraps the children, including the buttons container
 * created on demand, in a post form whose action and id come from setters. Subclasses can add form
 * attributes or change the inner content through the two protected hooks.
 */
package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.mvc.AbstractPage;

/** 一笔记录上的栏位表单，按钮在栏位之后 */
public abstract class UIAbstractForm extends UIComponent implements IFieldOwner {
    private String action = "";
    private DataRow record = new DataRow();
    private UIComponent buttons;

    protected UIAbstractForm(UIComponent owner) {
        super(owner);
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setRecord(DataRow record) {
        this.record = record;
    }

    @Override
    public DataRow current() {
        return record;
    }

    /** 表单的按钮，在栏位之后 */
    public UIComponent getButtons() {
        // Created on the first call as a child of this form; later calls return the same
        // container.
        if (buttons == null) {
            buttons = new UIComponent(this);
        }
        return buttons;
    }

    @Override
    public UIAbstractForm setId(String id) {
        super.setId(id);
        return this;
    }

    /** 包含此表单的页面的请求 */
    protected HttpServletRequest getRequest() {
        UIComponent page = getOwner();
        // Walks up the owners to the page. The form must sit under an AbstractPage; otherwise the
        // walk reaches a null owner and fails.
        while (!(page instanceof AbstractPage)) {
            page = page.getOwner();
        }
        return ((AbstractPage) page).getRequest();
    }

    /** form 元素的其它属性 */
    protected String formAttributes() {
        // Written right after the id attribute's closing quote, so an override must begin with a
        // space, e.g. " enctype=\"multipart/form-data\"".
        return "";
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\" action=\"%s\" id=\"%s\"%s>", HtmlWriter.escape(action), getId(), formAttributes());
        outputContent(html);
        html.println("</form>");
    }

    /** form 元素内的栏位与按钮 */
    protected void outputContent(HtmlWriter html) {
        super.output(html);
    }
}
