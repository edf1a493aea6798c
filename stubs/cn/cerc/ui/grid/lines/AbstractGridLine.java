// Stand-in for the summer framework's grid line (cn.cerc.ui.grid.lines.AbstractGridLine): a table row of fields
// written for each record of its grid; a cell may span several columns.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.grid.DataGrid;

public abstract class AbstractGridLine extends UIComponent implements IFieldOwner {
    private final DataGrid grid;
    private final Map<Integer, Cell> cells = new HashMap<>();

    public static class Cell {
        private int colSpan = 1;

        public Cell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }
    }

    protected AbstractGridLine(UIComponent owner, DataGrid grid) {
        super(owner);
        this.grid = grid;
    }

    @Override
    public DataRow current() {
        return grid.current();
    }

    /** The line's fields, in order. */
    public List<AbstractField> getFields() {
        List<AbstractField> fields = new ArrayList<>();
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field)
                fields.add(field);
        return fields;
    }

    /** The cell of the field at that index. */
    public Cell getCell(int index) {
        return cells.computeIfAbsent(index, k -> new Cell());
    }

    /** A row of the cells; the grid's first line is the row "tr{recNo}". */
    public void outputRow(HtmlWriter html) {
        html.print(this == grid.getMasterLine() ? "<tr id=\"tr%d\">" : "<tr>", grid.getDataSet().recNo());
        List<AbstractField> fields = getFields();
        for (int i = 0; i < fields.size(); i++)
            fields.get(i).outputCell(html, cells.containsKey(i) ? cells.get(i).colSpan : 1);
        html.println("</tr>");
    }
}
