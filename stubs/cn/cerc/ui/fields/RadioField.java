// Stand-in for the summer framework's radio field (cn.cerc.ui.fields.RadioField): one choice of its items, by
// index; in a grid, the item's text.
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field);
        setWidth(width);
    }

    public RadioField add(String... items) {
        this.items.addAll(List.of(items));
        return this;
    }

    public RadioField add(List<String> items) {
        this.items.addAll(items);
        return this;
    }

    /** The choices are the names of the enum's values, by ordinal. */
    public RadioField add(Enum<?>[] values) {
        for (Enum<?> value : values)
            items.add(value.name());
        return this;
    }

    @Override
    protected String getText() {
        int index = current().getInt(getField());
        return HtmlWriter.escape(index >= 0 && index < items.size() ? items.get(index) : getString());
    }

    @Override
    protected void outputInput(HtmlWriter html) {
        int value = current().getInt(getField());
        for (int i = 0; i < items.size(); i++)
            html.print("<label><input type=\"radio\" name=\"%s\" value=\"%d\"%s>%s</label>", getField(), i,
                    i == value ? " checked" : "", HtmlWriter.escape(items.get(i)));
    }
}
