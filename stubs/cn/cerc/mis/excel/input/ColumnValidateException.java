// Stand-in for the summer framework's refused import cell (cn.cerc.mis.excel.input.ColumnValidateException): the
// row and column (from 0) of the cell, and why.
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {
    private final int row;
    private final int col;

    public ColumnValidateException(int row, int col, String message) {
        super(message);
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }
}
