// Stand-in for the summer framework's service call (cn.cerc.mis.client.ServiceSign): "Service.function" is
// run on the Spring bean of that service, under the session of the handle or token that calls it; the result
// comes back in a new ServiceSign.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

public class ServiceSign {
    private static final Logger log = LoggerFactory.getLogger(ServiceSign.class);
    private final String id;
    private DataSet dataOut;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return call(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return call(handle, dataIn);
    }

    /** Runs in this server, under the corp of the token. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    public ServiceSign call(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        int dot = id.lastIndexOf('.');
        Object bean = Application.getBean(id.substring(0, dot));
        try {
            if (!(bean instanceof CustomService service))
                throw new DataValidateException("服务不存在：" + id);
            service.init(handle.getSession(), dataIn);
            Object ok = service.getClass().getMethod(id.substring(dot + 1)).invoke(service);
            result.dataOut = service.dataOut();
            if (Boolean.FALSE.equals(ok))
                result.dataOut.setState(0);
        } catch (NoSuchMethodException e) {
            result.dataOut = new DataSet().setState(0).setMessage("服务不存在：" + id);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (!(cause instanceof DataValidateException))
                log.error(id, cause);
            result.dataOut = new DataSet().setState(0).setMessage(cause.getMessage());
        } catch (Exception e) {
            result.dataOut = new DataSet().setState(0).setMessage(e.getMessage());
        }
        return result;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public boolean isFail() {
        return dataOut.state() <= 0;
    }

    public String message() {
        return dataOut.message();
    }
}
