// Part of the grid stand-in: the grid's first line, of the fields added to the grid itself.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public class MasterGridLine extends AbstractGridLine {
    private final DataGrid grid;

    public MasterGridLine(DataGrid grid) {
        super(null, grid);
        this.grid = grid;
    }

    @Override
    public List<AbstractField> getFields() {
        List<AbstractField> fields = new ArrayList<>();
        for (UIComponent child : grid.getComponents())
            if (child instanceof AbstractField field)
                fields.add(field);
        return fields;
    }
}
