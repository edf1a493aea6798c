// Stand-in for the summer framework's service call (cn.cerc.mis.client.ServiceSign): "Service.function" is
// run on the Spring bean of that service, under the session of the handle or token that calls it; the result
// comes back in a new ServiceSign.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IStatus;

public class ServiceSign {
    private static final Logger log = LoggerFactory.getLogger(ServiceSign.class);
    private final String id;
    private DataSet dataOut;
    private IHandle handle;
    private DataSet dataIn;

    /** Where the data in of calls are kept for their exports: by user and key. */
    private enum ExportBuffer {
        exportDataIn
    }

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Prints the signs of the service class's functions, as a registry holds them (a tool of development). */
    public static void buildSourceCode(Class<?> serviceClass) {
        String name = serviceClass.getSimpleName();
        System.out.printf("    public static class %s {%n", name);
        Arrays.stream(serviceClass.getDeclaredMethods()).filter(m -> java.lang.reflect.Modifier.isPublic(m.getModifiers())
                && !java.lang.reflect.Modifier.isStatic(m.getModifiers())).map(Method::getName).sorted().distinct()
                .forEach(f -> System.out.printf("        public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n", f, name, f));
        System.out.println("    }");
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
    public ServiceSign callRemote(IHandle token) {
        return callLocal(token);
    }

    /** Runs in this server, under the corp of the token. */
    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callLocal(token, headIn);
    }

    /** Runs in this server, under the corp of the token. */
    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        return callLocal(token, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        return call(handle, dataIn);
    }

    /**
     * A function takes, in the order written, the caller's handle (IHandle), the head in (DataRow), or the data in
     * and the data out (DataSet, DataSet); it answers a boolean (false fails), an IStatus, a DataSet (the data out),
     * or nothing. A thrown exception fails the call with its message.
     */
    public ServiceSign call(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.handle = handle;
        result.dataIn = dataIn;
        int dot = id.lastIndexOf('.');
        Object bean = Application.getBean(id.substring(0, dot));
        Method method = bean == null ? null : Arrays.stream(bean.getClass().getMethods())
                .filter(m -> m.getName().equals(id.substring(dot + 1))).findFirst().orElse(null);
        if (method == null) {
            result.dataOut = new DataSet().setState(0).setMessage("服务不存在：" + id);
            return result;
        }
        for (DataValidate check : method.getAnnotationsByType(DataValidate.class))
            if (!dataIn.head().hasValue(check.value())) {
                result.dataOut = new DataSet().setState(0).setMessage(check.message().replace("%", check.name()));
                return result;
            }
        DataSet dataOut = new DataSet();
        if (bean instanceof CustomService service) {
            service.init(handle.getSession(), dataIn);
            dataOut = service.dataOut();
        }
        Object[] args = new Object[method.getParameterCount()];
        boolean dataInGiven = false;
        for (int i = 0; i < args.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            if (type == DataSet.class) {
                args[i] = dataInGiven ? dataOut : dataIn;
                dataInGiven = true;
            } else
                args[i] = type == DataRow.class ? dataIn.head() : handle;
        }
        try {
            Object answer = method.invoke(bean, args);
            if (answer instanceof DataSet)
                dataOut = (DataSet) answer;
            else if (Boolean.FALSE.equals(answer))
                dataOut.setState(0);
            else if (answer instanceof IStatus status) {
                dataOut.setState(status.getState());
                dataOut.setMessage(status.getMessage());
            }
            result.dataOut = dataOut;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (!(cause instanceof Exception) || cause instanceof RuntimeException)
                log.error(id, cause);
            result.dataOut = new DataSet().setState(0).setMessage(cause.getMessage());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** Keeps this call's data in for an export of the same list, and answers its key. */
    public String getExportKey() {
        String key = Utils.getStrRandom(12);
        try (MemoryBuffer buff = new MemoryBuffer(ExportBuffer.exportDataIn, handle.getUserCode(), key)) {
            buff.setValue("dataIn", dataIn.json());
        }
        return key;
    }

    /** The data in kept under that key for the user, or null. */
    public static DataSet exportDataIn(IHandle handle, String key) {
        try (MemoryBuffer buff = new MemoryBuffer(ExportBuffer.exportDataIn, handle.getUserCode(), key)) {
            return buff.hasValue("dataIn") ? new DataSet().setJson(buff.getString("dataIn")) : null;
        }
    }

    /** The data out, or the failure's message as an exception. */
    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return dataOut;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return getDataOutElseThrow().head();
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        getDataOutElseThrow();
        return this;
    }

    public boolean isOk() {
        return !isFail();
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
