// Stand-in for the summer framework's choice field (cn.cerc.ui.fields.OptionField): a <select> of its items (a read-only
// one disabled, its value posted by a hidden input); in a grid, the item's text (or the <select>, where it is set not
// read only).
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    /** The options of the enum: each value's ordinal, shown as its name. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> value : values)
            put(String.valueOf(value.ordinal()), value.name());
        return this;
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    @Override
    protected String getText() {
        return HtmlWriter.escape(items.getOrDefault(getString(), getString()));
    }

    @Override
    protected void outputInput(HtmlWriter html) {
        outputCellInput(html, getField(), getText());
    }

    @Override
    protected void outputCellInput(HtmlWriter html, String id, String text) {
        html.print("<select id=\"%s\" name=\"%s\"%s>", id, getField(), isReadonly() ? " disabled" : "");
        String value = getString();
        items.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(k),
                k.equals(value) ? " selected" : "", HtmlWriter.escape(v)));
        html.print("</select>");
        if (isReadonly()) // a disabled select posts nothing: its value goes with the form beside it
            html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">", getField(), HtmlWriter.escape(value));
    }
}
