// Stand-in for the summer framework's search-form block (cn.cerc.ui.ssr.form.FormStringField): a labelled input
// (or two, for a range), or the search box with its button.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;

public class FormStringField {
    private final String title;
    private String[] fields;
    private final boolean searchButton;
    private String dialog;
    private String placeholder;
    private String pattern;
    private boolean required;

    FormStringField(String title, boolean searchButton, String... fields) {
        this.title = title;
        this.searchButton = searchButton;
        this.fields = fields;
    }

    String[] fields() {
        return fields;
    }

    public FormStringField field(String field) {
        fields[0] = field;
        return this;
    }

    /** Adds the field of how many records to load, beside the search box. */
    public FormStringField maxRecord(String field) {
        fields = new String[] { fields[0], field };
        return this;
    }

    FormStringField dialog(String dialog) {
        this.dialog = dialog;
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

    /** Where the block shows (ViewDisplay); this stand-in shows every block. */
    public FormStringField display(int display) {
        return this;
    }

    void output(HtmlWriter html, DataRow row, String submitName, String submitValue) {
        html.print("<div><label>%s</label>", HtmlWriter.escape(title));
        for (String field : fields) {
            html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"", field, field,
                    HtmlWriter.escape(row.getString(field)));
            if (placeholder != null)
                html.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
            if (pattern != null)
                html.print(" pattern=\"%s\"", HtmlWriter.escape(pattern));
            if (dialog != null)
                html.print(" data-dialog=\"%s\"", HtmlWriter.escape(dialog));
            html.print(required ? " required>" : ">");
        }
        if (searchButton)
            html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">查询</button>", submitName, submitValue);
        html.println("</div>");
    }
}
