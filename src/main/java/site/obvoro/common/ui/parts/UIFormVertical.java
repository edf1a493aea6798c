package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.mvc.AbstractPage;

/** A form of fields one under another, over one record. */
public class UIFormVertical extends UIComponent implements IFieldOwner {
    private String action = "";
    private DataRow record = new DataRow();
    private UIComponent buttons;

    public UIFormVertical(UIComponent owner) {
        super(owner);
        setId("form1");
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
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    @Override
    public UIFormVertical setId(String id) {
        super.setId(id);
        return this;
    }

    /** The request of the page that holds the form. */
    protected HttpServletRequest getRequest() {
        UIComponent page = getOwner();
        while (!(page instanceof AbstractPage))
            page = page.getOwner();
        return ((AbstractPage) page).getRequest();
    }

    /** Reads each editable field from the request; answers the action submitted (opera, else submit), or null. */
    public String readAll() {
        HttpServletRequest request = getRequest();
        boolean submitted = "POST".equals(request.getMethod());
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field && !field.isReadonly())
                field.readValue(request.getParameter(field.getField()), submitted);
        return submitted();
    }

    /** The action submitted: the request parameter opera, else submit, or null. */
    protected String submitted() {
        String opera = getRequest().getParameter("opera");
        return opera != null ? opera : getRequest().getParameter("submit");
    }

    /** More attributes of the form element. */
    protected String formAttributes() {
        return "";
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<form method=\"post\" action=\"%s\" id=\"%s\"%s>", HtmlWriter.escape(action), getId(), formAttributes());
        super.output(html);
        html.println("</form>");
    }
}
