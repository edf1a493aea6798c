// Stand-in for the summer framework's grid (cn.cerc.ui.grid.DataGrid): a <table> with a row per record and a
// column per field; where lines are added (phone), each record is a block of those lines instead.
package cn.cerc.ui.grid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.grid.lines.ChildGridLine;
import cn.cerc.ui.grid.lines.MasterGridLine;

public class DataGrid extends UIComponent implements IFieldOwner {
    private DataSet dataSet;
    private final List<GridLine> lines = new ArrayList<>();
    private final MasterGridLine masterLine = new MasterGridLine(this);
    private final List<AbstractGridLine> gridLines = new ArrayList<>(List.of(masterLine));
    private Consumer<RowLine> beforeOutput;

    /** A line of a record's block: its fields side by side (as a table where asked). */
    public static class GridLine {
        private final List<AbstractField> items = new ArrayList<>();
        private boolean table;

        /** Adds the fields to the line; a field that was not made (null) is left out. */
        public GridLine addItem(AbstractField... fields) {
            Stream.of(fields).filter(Objects::nonNull).forEach(items::add);
            return this;
        }

        public GridLine setTable(boolean table) {
            this.table = table;
            return this;
        }
    }

    /** The line (or card) of the record about to be written: it may be hidden. */
    public class RowLine {
        private boolean visible = true;
        private AbstractGridLine line;

        /** The codes of the line's fields (none for a card). */
        public java.util.List<String> getFields() {
            return line == null ? java.util.List.of() : line.getFields().stream().map(AbstractField::getField).toList();
        }

        public DataSet dataSet() {
            return dataSet;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /** The grid's paging: at most pageSize rows are shown (0: all). */
    public class Pages {
        private int pageSize;

        public Pages setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }
    }

    private final Pages pages = new Pages();

    public Pages getPages() {
        return pages;
    }

    private boolean nextRow() {
        return (pages.pageSize == 0 || dataSet.recNo() < pages.pageSize) && dataSet.fetch();
    }

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public MasterGridLine getMasterLine() {
        return masterLine;
    }

    /** The grid's line of that index (0 is the master line), made where it is the next one. */
    public AbstractGridLine getLine(int index) {
        if (index == gridLines.size())
            gridLines.add(new ChildGridLine(this));
        return gridLines.get(index);
    }

    public GridLine addLine() {
        GridLine line = new GridLine();
        lines.add(line);
        return line;
    }

    /**
     * Runs before a record's further lines (after the first) are written, each one left out where it is set invisible;
     * where the grid is written as cards (lines added), before each card, left out where set invisible.
     */
    public void setBeforeOutput(Consumer<RowLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
    }

    @Override
    public DataRow current() {
        return dataSet.current();
    }

    private boolean visible(AbstractGridLine gridLine) {
        if (beforeOutput == null)
            return true;
        RowLine line = new RowLine();
        line.line = gridLine;
        beforeOutput.accept(line);
        return line.visible;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!lines.isEmpty()) {
            html.println("<div class=\"grid\"%s>", attributes());
            while (nextRow()) {
                html.print("<div class=\"card\">");
                for (GridLine line : lines) {
                    html.print(line.table ? "<table><tr>" : "<div>");
                    for (AbstractField field : line.items) {
                        html.print(line.table ? "<th>%s</th>" : "<span>%s</span>", HtmlWriter.escape(field.getName()));
                        field.outputCell(html);
                    }
                    html.print(line.table ? "</tr></table>" : "</div>");
                }
                html.println("</div>");
            }
            html.println("</div>");
            return;
        }
        html.print("<table class=\"grid\"%s><tr>", attributes());
        for (AbstractField field : masterLine.getFields())
            html.print(field.getWidth() > 0 ? "<th style=\"min-width:%dem\">%s</th>" : "<th>%2$s</th>",
                        field.getWidth(), HtmlWriter.escape(field.getName()));
        html.println("</tr>");
        while (nextRow()) {
            for (AbstractGridLine line : gridLines)
                if (line == masterLine || visible(line))
                    line.outputRow(html);
        }
        html.println("</table>");
    }
}
