// Stand-in for the summer framework's field (cn.cerc.ui.fields.AbstractField): in a form a labelled input named
// after its field, in a grid a cell of the current row.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public abstract class AbstractField extends UIComponent {
    private final String name;
    private final String field;
    private boolean readonly;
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

    public String getField() {
        return field;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    /** The short title of phone views; pages here show the full title. */
    public AbstractField setShortName(String shortName) {
        return this;
    }

    public AbstractField setMark(UIComponent mark) {
        this.mark = mark;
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

    /** Reads the field's value from a submitted form; a value that isn't sent leaves the row as it is. */
    public void readValue(String param, boolean submitted) {
        if (param != null)
            current().setValue(field, param);
    }

    protected String getText() {
        return HtmlWriter.escape(getString());
    }

    public void outputCell(HtmlWriter html) {
        html.print("<td>");
        if (urlBuilder != null) {
            UrlRecord url = new UrlRecord();
            urlBuilder.accept(current(), url);
            html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), getText());
        } else
            html.print(getText());
        html.print("</td>");
    }

    protected void outputInput(HtmlWriter html) {
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", field, field, getText(),
                readonly ? " readonly" : "");
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div><label for=\"%s\">%s</label>", field, HtmlWriter.escape(name));
        outputInput(html);
        if (mark != null)
            mark.output(html);
        html.println("</div>");
    }
}
