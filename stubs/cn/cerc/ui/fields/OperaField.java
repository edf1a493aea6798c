// Stand-in for the summer framework's action column (cn.cerc.ui.fields.OperaField): a link on each row.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {
    private String text = "内容";

    public OperaField(UIComponent owner) {
        super(owner, "操作", "_opera_");
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_");
        setWidth(width);
    }

    /** The link's text. */
    @Override
    public OperaField setValue(Object value) {
        this.text = String.valueOf(value);
        return this;
    }

    @Override
    protected String getText() {
        return HtmlWriter.escape(text);
    }
}
