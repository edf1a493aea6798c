// Stand-in for the summer framework's service failure (cn.cerc.db.core.ServiceException), the base of the refusals
// that a service throws.
package cn.cerc.db.core;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
