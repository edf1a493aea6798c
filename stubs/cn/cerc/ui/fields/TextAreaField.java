// Stand-in for the summer framework's text-area field (cn.cerc.ui.fields.TextAreaField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {
    private int rows;

    public TextAreaField(UIComponent owner, String name, String field) {
        this(owner, name, field, 2);
    }

    public TextAreaField(UIComponent owner, String name, String field, int rows) {
        super(owner, name, field);
        this.rows = rows;
    }

    public TextAreaField setRows(int rows) {
        this.rows = rows;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html) {
        html.print("<textarea id=\"%s\" name=\"%s\" rows=\"%d\"%s>%s</textarea>", getField(), getField(), rows,
                inputAttributes(), getText());
    }
}
