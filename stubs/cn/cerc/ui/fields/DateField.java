// Stand-in for the summer framework's date field (cn.cerc.ui.fields.DateField): a date input, yyyy-MM-dd.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public cn.cerc.db.core.Datetime getDate() {
        return current().getDatetime(getField());
    }

    @Override
    protected String getText() {
        String value = getString();
        return HtmlWriter.escape(value.length() > 10 ? value.substring(0, 10) : value);
    }

    @Override
    protected void outputInput(HtmlWriter html) {
        html.print("<input type=\"date\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", getField(), getField(), getText(),
                inputAttributes());
    }
}
