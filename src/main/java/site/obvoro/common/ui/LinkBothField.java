/*
 * Shows a field's text followed by a superscript 互联 mark whenever the current record's link field
 * holds a non-empty value.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 名称栏，该记录的帐套（链接栏位）已设时标注 互联 */
public class LinkBothField extends AbstractField {
    private final String linkField;

    public LinkBothField(UIComponent owner, String name, String field, String linkField, String... otherFields) {
        super(owner, name, field);
        this.linkField = linkField;
    }

    @Override
    protected String getText() {
        return super.getText() + (current().getString(linkField).isEmpty() ? "" : "<sup>互联</sup>");
    }
}
