// Stand-in for the summer framework's file field (cn.cerc.ui.fields.UploadField).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UploadField extends AbstractField {
    private boolean multiple;

    public UploadField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public UploadField setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html) {
        html.print("<input type=\"file\" id=\"%s\" name=\"%s\"%s>", getField(), getField(), multiple ? " multiple" : "");
    }
}
