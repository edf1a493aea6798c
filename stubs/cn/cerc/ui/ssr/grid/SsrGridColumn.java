// Part of the grid stand-in (cn.cerc.ui.ssr.grid): one column of a VuiGrid: its title, and the cell it makes for
// the current row: the field's text (through the field's onGetText, or its options), linked where it has a url;
// the row's number; a tick box; an action link; or HTML that a supplier makes.
package cn.cerc.ui.ssr.grid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;

public class SsrGridColumn {
    protected enum Kind {
        VALUE, IT, CHECKBOX, OPERA, HTML
    }

    private final Kind kind;
    private final String title;
    private final String field;
    private final int width;
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, String> templateValues = new LinkedHashMap<>();
    private Supplier<String> supplier;
    private Supplier<String> url = () -> "";
    private boolean readonly = true;
    private boolean allowCheckedAll;

    protected SsrGridColumn(Kind kind, String title, String field, int width, Supplier<String> supplier) {
        this.kind = kind;
        this.title = title;
        this.field = field;
        this.width = width;
        this.supplier = supplier;
    }

    /** A column of a title and the HTML that the supplier makes for the current row. */
    public static SsrGridColumn ofHtml(String title, Supplier<String> html, int width) {
        return new SsrGridColumn(Kind.HTML, title, null, width, html);
    }

    public String title() {
        return title;
    }

    public SsrGridColumn url(Supplier<String> url) {
        this.url = url;
        return this;
    }

    /** The value is a key of these: it shows as the text. */
    public SsrGridColumn toMap(Map<String, String> items) {
        options.putAll(items);
        return this;
    }

    /** A value for the column's template (such as an icon). */
    public SsrGridColumn toMap(String key, String value) {
        templateValues.put(key, value);
        return this;
    }

    /** The value is an ordinal of these: it shows as its name. */
    public SsrGridColumn toList(Enum<?>[] values) {
        for (Enum<?> value : values)
            options.put(String.valueOf(value.ordinal()), value.name());
        return this;
    }

    public SsrGridColumn readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /** A tick box in the header ticks every row. */
    public SsrGridColumn allowCheckedAll(boolean allowCheckedAll) {
        this.allowCheckedAll = allowCheckedAll;
        return this;
    }

    /** The tick box's value, made by the supplier for the current row. */
    public SsrGridColumn value(Supplier<String> value) {
        this.supplier = value;
        return this;
    }

    /** An attribute of the cell's input. */
    public SsrGridColumn option(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    /** The action's url ("url"), made by the supplier for the current row. */
    public SsrGridColumn onCallback(String key, Supplier<String> callback) {
        if ("url".equals(key))
            this.supplier = callback;
        return this;
    }

    /** Where the column shows (ViewDisplay); this stand-in shows every column. */
    public SsrGridColumn display(int display) {
        return this;
    }

    void outputHead(HtmlWriter html) {
        html.print(width > 0 ? "<th style=\"min-width:%dem\">" : "<th>", width);
        if (kind == Kind.CHECKBOX && allowCheckedAll)
            html.print("<input type=\"checkbox\" onclick=\"checkAll(this, '%s')\">", field);
        html.print("%s</th>", HtmlWriter.escape(title));
    }

    /** The HTML of an HTML column for the current row. */
    protected String html() {
        return supplier.get();
    }

    protected String text(DataSet ds) {
        String value = ds.fields(field).getText(ds.current());
        return HtmlWriter.escape(options.getOrDefault(value, value));
    }

    void outputCell(HtmlWriter html, DataSet ds) {
        html.print("<td>");
        switch (kind) {
        case IT -> html.print("%d", ds.recNo());
        case CHECKBOX -> {
            html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"%s", field, HtmlWriter.escape(supplier.get()),
                    readonly ? " disabled" : "");
            attributes.forEach((k, v) -> html.print(" data-%s=\"%s\"", HtmlWriter.escape(k), HtmlWriter.escape(v)));
            html.print(">");
        }
        case OPERA -> html.print("<a href=\"%s\">内容</a>", HtmlWriter.escape(supplier.get()));
        default -> {
            String text = kind == Kind.HTML ? html() : text(ds);
            String link = url.get();
            html.print(link.isEmpty() ? "%s" : "<a href=\"%2$s\">%1$s</a>", text, HtmlWriter.escape(link));
        }
        }
        html.print("</td>");
    }
}
