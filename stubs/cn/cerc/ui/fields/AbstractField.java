// Stand-in for the summer framework's field (cn.cerc.ui.fields.AbstractField): in a form a labelled input named
// after its field, in a grid a cell of the current row.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public abstract class AbstractField extends UIComponent {
    private String name;
    private String field;
    private boolean readonly;
    private boolean editable;
    private boolean hidden;
    private String placeholder;
    private String dialog;
    private int width;
    private String align;
    private String pattern;
    private String onclick;
    private boolean showStar;
    private boolean required;
    private boolean autofocus;
    private String htmType = "text";
    private String oninput;
    private final Editor editor = new Editor();
    private BiConsumer<DataRow, HtmlWriter> textBuilder;
    private UIComponent mark;
    private BiConsumer<DataRow, UrlRecord> urlBuilder;

    public AbstractField(UIComponent owner, String name, String field) {
        super(owner);
        this.name = name;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    /** The input must be filled. */
    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    /** The input's type (text, radio ...). */
    public AbstractField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

    /** The script that runs as the input is typed in. */
    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    public boolean getBoolean() {
        return current().getBoolean(field);
    }

    public double getDouble() {
        return current().getDouble(field);
    }

    /** The input has the focus when the page opens. */
    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    /** The cell's input in a grid row. */
    public Editor getEditor() {
        return editor;
    }

    /** The input of a field that a grid row can change: the script it runs when changed. */
    public static class Editor {
        private String onUpdate;

        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }
    }

    public String getField() {
        return field;
    }

    public boolean isReadonly() {
        return readonly;
    }

    /** In a grid, a field set not read only is an input in each row. */
    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        this.editable = !readonly;
        return this;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** The picker that fills the field (a script function), with the fields it fills besides. */
    public AbstractField setDialog(String dialog, String... params) {
        this.dialog = params.length == 0 ? dialog : dialog + "," + String.join(",", params);
        return this;
    }

    /** How the cell's text aligns (left, center, right). */
    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    /** The pattern (a regular expression) that the input's value must match. */
    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /** The script that runs when the input is clicked. */
    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** Marks the field as one to fill (a star by its title). */
    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    /** The cell's HTML, written by the builder for the row instead of the field's text. */
    public AbstractField createText(BiConsumer<DataRow, HtmlWriter> textBuilder) {
        this.textBuilder = textBuilder;
        return this;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setValue(Object value) {
        current().setValue(field, value);
        return this;
    }

    /** The short title of phone views; pages here show the full title. */
    public AbstractField setShortName(String shortName) {
        return this;
    }

    /** A note shown by the field (taken from wherever it was put). */
    public AbstractField setMark(UIComponent mark) {
        this.mark = mark;
        mark.setOwner(null);
        return this;
    }

    public AbstractField createUrl(BiConsumer<DataRow, UrlRecord> urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    public DataRow current() {
        return ((IFieldOwner) getOwner()).current();
    }

    public String getString() {
        return current().getString(field);
    }

    public int getInt() {
        return current().getInt(field);
    }

    /** Reads the field's value from a submitted form; a value that isn't sent leaves the row as it is. */
    public void readValue(String param, boolean submitted) {
        if (param != null)
            current().setValue(field, param);
    }

    /** The field's text: the builder's, where one is set, else its value. */
    protected String getText() {
        if (textBuilder == null)
            return HtmlWriter.escape(getString());
        HtmlWriter text = new HtmlWriter();
        textBuilder.accept(current(), text);
        return text.toString();
    }

    public void outputCell(HtmlWriter html) {
        outputCell(html, 1);
    }

    /**
     * The field's cell of the current row, spanning that many columns; a text that the page writes stands in a span of
     * the cell named (role) by the field, for page scripts to find.
     */
    public void outputCell(HtmlWriter html, int colSpan) {
        html.print("<td%s%s%s>", colSpan > 1 ? " colspan=\"" + colSpan + "\"" : "",
                align == null ? "" : " style=\"text-align:" + HtmlWriter.escape(align) + "\"",
                textBuilder != null && !editable ? " role=\"" + field + "\"" : "");
        if (editable) {
            HtmlWriter text = new HtmlWriter();
            if (textBuilder != null)
                textBuilder.accept(current(), text);
            outputCellInput(html, field + current().dataSet().recNo(),
                    textBuilder != null ? HtmlWriter.escape(text.toString()) : getText());
        } else if (textBuilder != null) {
            html.print("<span>");
            textBuilder.accept(current(), html);
            html.print("</span>");
        } else if (urlBuilder != null) {
            UrlRecord url = new UrlRecord();
            urlBuilder.accept(current(), url);
            html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()),
                    url.getText() != null ? HtmlWriter.escape(url.getText()) : getText());
        } else // the character references that a service writes into a value (&nbsp;) stay; its tags stay text
            html.print(getText().replaceAll("&amp;(#?\\w+;)", "&$1"));
        html.print("</td>");
    }

    /** The readonly, placeholder and dialog attributes that are set. */
    protected String inputAttributes() {
        return (readonly ? " readonly" : "")
                + (pattern == null ? "" : " pattern=\"" + HtmlWriter.escape(pattern) + "\"")
                + (onclick == null ? "" : " onclick=\"" + HtmlWriter.escape(onclick) + "\"")
                + (oninput == null ? "" : " oninput=\"" + HtmlWriter.escape(oninput) + "\"")
                + (editor.onUpdate == null ? "" : " onchange=\"" + HtmlWriter.escape(editor.onUpdate) + "\"")
                + (required ? " required" : "") + (autofocus ? " autofocus" : "")
                + (placeholder == null ? "" : " placeholder=\"" + HtmlWriter.escape(placeholder) + "\"")
                + (dialog == null ? "" : " data-dialog=\"" + HtmlWriter.escape(dialog) + "\"");
    }

    /** The input of a grid cell: its id is the field's with the row's number. */
    protected void outputCellInput(HtmlWriter html, String id, String value) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", id, field, value, inputAttributes());
    }

    protected void outputInput(HtmlWriter html) {
        html.print("<input type=\"" + htmType + "\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", field, field, getText(),
                inputAttributes());
    }

    @Override
    public void output(HtmlWriter html) {
        if (hidden) {
            html.println("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", field, field, getText());
            return;
        }
        // the title is the page's HTML (a page may make it a link)
        html.print("<div><label for=\"%s\">%s%s</label>", field, showStar ? "*" : "", name);
        outputInput(html);
        if (mark != null)
            mark.output(html);
        html.println("</div>");
    }
}
