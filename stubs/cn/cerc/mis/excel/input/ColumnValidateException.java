// Stand-in for the summer framework's refused import cell (cn.cerc.mis.excel.input.ColumnValidateException).
package cn.cerc.mis.excel.input;

public class ColumnValidateException extends Exception {

    public ColumnValidateException(String message) {
        super(message);
    }
}
