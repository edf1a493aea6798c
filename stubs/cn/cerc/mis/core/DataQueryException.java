// Stand-in for the summer framework's failed look-up (cn.cerc.mis.core.DataQueryException).
package cn.cerc.mis.core;

public class DataQueryException extends Exception {

    public DataQueryException(String format, Object... args) {
        super(String.format(format, args));
    }
}
