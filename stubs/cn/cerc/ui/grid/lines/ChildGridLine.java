// Part of the grid stand-in: a further line of a grid's records, of the fields added to it.
package cn.cerc.ui.grid.lines;

import cn.cerc.ui.grid.DataGrid;

public class ChildGridLine extends AbstractGridLine {

    public ChildGridLine(DataGrid grid) {
        super(grid, grid);
    }
}
