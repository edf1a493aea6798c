// Stand-in for the summer framework's grid (cn.cerc.ui.ssr.grid.VuiGrid): a <table> with a row per record; its
// columns show in the order of columns(), by title.
package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class VuiGrid extends UIComponent {
    private final List<SsrGridColumn> blocks = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();
    private DataSet dataSet;

    public VuiGrid(UIComponent owner) {
        super(owner);
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** The template's id, which is the id of the table. */
    public VuiGrid templateId(String templateId) {
        setId(templateId);
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    public <T extends SsrGridColumn> T addBlock(T block) {
        blocks.add(block);
        columns.add(block.title());
        return block;
    }

    /** The columns added. */
    public List<SsrGridColumn> template() {
        return blocks;
    }

    /** The titles of the columns shown, in order. */
    public List<String> columns() {
        return columns;
    }

    /** A user's saved layout of the columns; this stand-in keeps none, so the columns stay as added. */
    public VuiGrid loadConfig(IForm form) {
        return this;
    }

    private List<SsrGridColumn> shown() {
        List<SsrGridColumn> list = new ArrayList<>();
        for (String title : columns)
            blocks.stream().filter(b -> b.title().equals(title)).findFirst().ifPresent(list::add);
        return list;
    }

    @Override
    public void output(HtmlWriter html) {
        List<SsrGridColumn> shown = shown();
        html.print("<table class=\"grid\"%s><tr>", attributes());
        shown.forEach(column -> column.outputHead(html));
        html.println("</tr>");
        while (dataSet.fetch()) {
            html.print("<tr>");
            shown.forEach(column -> column.outputCell(html, dataSet));
            html.println("</tr>");
        }
        html.println("</table>");
    }
}
