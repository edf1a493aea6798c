package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.mvc.AbstractPage;

/** A form of fields over one record, with its buttons after them. */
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

    /** The form's buttons, after its fields. */
    public UIComponent getButtons() {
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

    /** The request of the page that holds the form. */
    protected HttpServletRequest getRequest() {
        UIComponent page = getOwner();
        while (!(page instanceof AbstractPage)) {
            page = page.getOwner();
        }
        return ((AbstractPage) page).getRequest();
    }

    /** More attributes of the form element. */
    protected String formAttributes() {
        return "";
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\" action=\"%s\" id=\"%s\"%s>", HtmlWriter.escape(action), getId(), formAttributes());
        outputContent(html);
        html.println("</form>");
    }

    /** The fields and buttons, inside the form element. */
    protected void outputContent(HtmlWriter html) {
        super.output(html);
    }
}
