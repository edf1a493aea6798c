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

    public UIFormVertical(UIComponent owner) {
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

    @Override
    public UIFormVertical setId(String id) {
        super.setId(id);
        return this;
    }

    /** Reads each editable field from the request of the page that holds the form. */
    public void readAll() {
        UIComponent page = getOwner();
        while (!(page instanceof AbstractPage))
            page = page.getOwner();
        HttpServletRequest request = ((AbstractPage) page).getRequest();
        boolean submitted = "POST".equals(request.getMethod());
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field && !field.isReadonly())
                field.readValue(request.getParameter(field.getField()), submitted);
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
