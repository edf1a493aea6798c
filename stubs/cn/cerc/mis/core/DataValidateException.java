// Stand-in for the summer framework's check failure (cn.cerc.mis.core.DataValidateException): its message
// reaches the user.
package cn.cerc.mis.core;

public class DataValidateException extends cn.cerc.db.core.ServiceException {

    public DataValidateException(String message) {
        super(message);
    }

    /** Stops when the value is the one named (numbers by their value). */
    public static void stopRun(String message, Object stopValue, Object value) throws DataValidateException {
        stopRun(message, stopValue instanceof Number a && value instanceof Number b ? a.doubleValue() == b.doubleValue()
                : java.util.Objects.equals(stopValue, value));
    }

    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }
}
