// Stand-in for the summer framework's check failure (cn.cerc.mis.core.DataValidateException): its message
// reaches the user.
package cn.cerc.mis.core;

public class DataValidateException extends cn.cerc.db.core.ServiceException {

    public DataValidateException(String message) {
        super(message);
    }

    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }
}
