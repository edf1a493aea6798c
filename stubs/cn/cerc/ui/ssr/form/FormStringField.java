// Stand-in for the summer framework's form block (cn.cerc.ui.ssr.form.FormStringField): a labelled input (or two,
// for a range), a <select> where it has options, a checkbox for a yes/no field, or the search box with its button.
package cn.cerc.ui.ssr.form;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;

public class FormStringField {
    enum Kind {
        /** a text input, or a choice where it has options */
        TEXT,
        /** a text input (its map holds values of the template, such as an icon) */
        INPUT,
        /** a choice among its options */
        SELECT, SEARCH, CHECKBOX, HIDDEN
    }

    private final String title;
    private String[] fields;
    private final Kind kind;
    private final Map<String, String> options = new LinkedHashMap<>();
    private String dialog;
    private String placeholder;
    private String pattern;
    private boolean required;
    private boolean readonly;
    private boolean autofocus;
    private boolean button;

    FormStringField(String title, Kind kind, String... fields) {
        this.title = title;
        this.kind = kind;
        this.fields = fields;
    }

    String title() {
        return title;
    }

    String[] fields() {
        return fields;
    }

    Kind kind() {
        return kind;
    }

    public FormStringField field(String field) {
        fields[0] = field;
        return this;
    }

    /** Puts the search button beside the block. */
    public FormStringField searchButton() {
        this.button = true;
        return this;
    }

    /** Adds the field of how many records to load, beside the search box. */
    public FormStringField maxRecord(String field) {
        fields = new String[] { fields[0], field };
        return this;
    }

    /** The picker that fills the field (a script function). */
    public FormStringField dialog(String... dialog) {
        this.dialog = String.join(",", dialog);
        return this;
    }

    public FormStringField placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public FormStringField required(boolean required) {
        this.required = required;
        return this;
    }

    public FormStringField patten(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public FormStringField pattern(String pattern) {
        return patten(pattern);
    }

    public FormStringField readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public FormStringField autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    /** An option (value, text): a block with options is a choice among them. */
    public FormStringField toMap(String value, String text) {
        options.put(value, text);
        return this;
    }

    public FormStringField toMap(Map<String, String> items) {
        options.putAll(items);
        return this;
    }

    /** An option whose value is its text. */
    public FormStringField toList(String item) {
        return toMap(item, item);
    }

    /** Where the block shows (ViewDisplay); this stand-in shows every block. */
    public FormStringField display(int display) {
        return this;
    }

    void output(HtmlWriter html, DataRow row, String submitName, String submitValue) {
        if (kind == Kind.HIDDEN) {
            html.println("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", fields[0], fields[0],
                    HtmlWriter.escape(row.getString(fields[0])));
            return;
        }
        html.print("<div><label>%s</label>", HtmlWriter.escape(title));
        for (String field : fields) {
            String value = row.getString(field);
            if (kind == Kind.CHECKBOX) {
                html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s%s>", field, field,
                        row.getBoolean(field) ? " checked" : "", readonly ? " disabled" : "");
            } else if (kind == Kind.SELECT || kind == Kind.TEXT && !options.isEmpty()) {
                html.print("<select id=\"%s\" name=\"%s\"%s>", field, field, readonly ? " disabled" : "");
                if (!options.containsKey(value))
                    html.print("<option value=\"%s\" selected>%s</option>", HtmlWriter.escape(value), HtmlWriter.escape(value));
                options.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(k),
                        k.equals(value) ? " selected" : "", HtmlWriter.escape(v)));
                html.print("</select>");
            } else {
                html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"", field, field, HtmlWriter.escape(value));
                if (placeholder != null)
                    html.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
                if (pattern != null)
                    html.print(" pattern=\"%s\"", HtmlWriter.escape(pattern));
                if (dialog != null)
                    html.print(" data-dialog=\"%s\"", HtmlWriter.escape(dialog));
                html.print("%s%s%s>", required ? " required" : "", readonly ? " readonly" : "", autofocus ? " autofocus" : "");
            }
        }
        if (kind == Kind.SEARCH || button)
            html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">查询</button>", submitName, submitValue);
        html.println("</div>");
    }
}
