// Stand-in for the summer framework's failed service call (cn.cerc.mis.client.ServiceExecuteException).
package cn.cerc.mis.client;

public class ServiceExecuteException extends cn.cerc.db.core.ServiceException {

    public ServiceExecuteException(String message) {
        super(message);
    }
}
