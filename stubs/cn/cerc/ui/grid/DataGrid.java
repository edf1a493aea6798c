// Stand-in for the summer framework's grid (cn.cerc.ui.grid.DataGrid): a <table> with a row per record and a
// column per field.
package cn.cerc.ui.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;

public class DataGrid extends UIComponent implements IFieldOwner {
    private DataSet dataSet;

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

    @Override
    public DataRow current() {
        return dataSet.current();
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<table class=\"grid\"%s><tr>", attributes());
        for (UIComponent child : getComponents())
            if (child instanceof AbstractField field)
                html.print(field.getWidth() > 0 ? "<th style=\"min-width:%dem\">%s</th>" : "<th>%2$s</th>",
                        field.getWidth(), HtmlWriter.escape(field.getName()));
        html.println("</tr>");
        while (dataSet.fetch()) {
            html.print("<tr>");
            for (UIComponent child : getComponents())
                if (child instanceof AbstractField field)
                    field.outputCell(html);
            html.println("</tr>");
        }
        html.println("</table>");
    }
}
