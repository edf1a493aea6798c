// Stand-in for the summer framework's tick box (cn.cerc.ui.fields.BooleanField): a checkbox; a submitted form
// without it ticked sets it false.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field);
        setWidth(width);
    }

    public boolean getBoolean() {
        return current().getBoolean(getField());
    }

    @Override
    public void readValue(String param, boolean submitted) {
        if (param != null || submitted)
            current().setValue(getField(), param != null && !"false".equals(param));
    }

    @Override
    protected void outputInput(HtmlWriter html) {
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s%s>", getField(), getField(),
                getBoolean() ? " checked" : "", isReadonly() ? " disabled" : "");
    }
}
