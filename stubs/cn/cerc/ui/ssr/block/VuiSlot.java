// Part of the phone-card stand-in (cn.cerc.ui.ssr.block): what one slot of a block shows for the current row:
// a title and a field's value (mapped to its text where the slot has options, linked where it has a url), the
// row's number, a tick box, an action link, or HTML that a supplier makes.
package cn.cerc.ui.ssr.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;

public class VuiSlot {
    enum Kind {
        VALUE, IT, CHECKBOX, OPERA, HTML
    }

    private final Kind kind;
    private String title;
    private final String field;
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Supplier<String> supplier;
    private String valueField;
    private Supplier<String> url = () -> "";
    private String text = "内容";

    VuiSlot(Kind kind, String title, String field, Supplier<String> supplier) {
        this.kind = kind;
        this.title = title;
        this.field = field;
        this.supplier = supplier;
    }

    /** A tick box of that name, its value the current row's field. */
    static VuiSlot checkbox(String name, String valueField) {
        VuiSlot slot = new VuiSlot(Kind.CHECKBOX, null, name, null);
        slot.valueField = valueField;
        return slot;
    }

    /** A slot of a title and the HTML that the supplier makes for the current row. */
    public static VuiSlot ofHtml(String title, Supplier<String> html) {
        return new VuiSlot(Kind.HTML, title, null, html);
    }

    /** The value links to the url that the supplier makes (none where it makes ""). */
    public VuiSlot url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    /** The value is an ordinal of these: it shows as its name. */
    public VuiSlot toList(Enum<?>[] values) {
        for (Enum<?> value : values)
            options.put(String.valueOf(value.ordinal()), value.name());
        return this;
    }

    /** The value is a key of these: it shows as the text. */
    public VuiSlot toMap(Map<String, String> items) {
        options.putAll(items);
        return this;
    }

    /** The value is an index of these texts: it shows as the text. */
    public VuiSlot toList(String... texts) {
        for (int i = 0; i < texts.length; i++)
            options.put(String.valueOf(i), texts[i]);
        return this;
    }

    /** The slot shows its value without the title. */
    public VuiSlot hideTitle(boolean hideTitle) {
        if (hideTitle)
            title = null;
        return this;
    }

    /** The action link's text. */
    public VuiSlot text(String text) {
        this.text = text;
        return this;
    }

    void output(HtmlWriter html, VuiChunk chunk) {
        DataSet ds = chunk.dataSet();
        String caption = title == null || title.isEmpty() ? "" : HtmlWriter.escape(title) + "：";
        String link = url.get();
        switch (kind) {
        case IT -> html.print("<span>%d</span>", ds.recNo());
        case CHECKBOX -> html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\">", field,
                HtmlWriter.escape(supplier != null ? supplier.get() : ds.getString(valueField)));
        case OPERA -> html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(supplier.get()), HtmlWriter.escape(text));
        case HTML -> html.print(link.isEmpty() ? "<span>%s%s</span>" : "<span>%s<a href=\"%3$s\">%2$s</a></span>", caption,
                supplier.get(), HtmlWriter.escape(link));
        case VALUE -> {
            if (chunk.strict() && !ds.current().exists(field))
                throw new IllegalStateException("field not found: " + field);
            String text = HtmlWriter.escape(options.getOrDefault(ds.getString(field), ds.getString(field)));
            html.print(link.isEmpty() ? "<span>%s%s</span>" : "<span>%s<a href=\"%3$s\">%2$s</a></span>", caption, text,
                    HtmlWriter.escape(link));
        }
        }
    }
}
