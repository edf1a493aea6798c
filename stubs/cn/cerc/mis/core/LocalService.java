// Stand-in for the summer framework's in-process service call (cn.cerc.mis.core.LocalService): fill dataIn(),
// exec(), then read dataOut() or message().
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

public class LocalService {
    private final IHandle handle;
    private final String service;
    private final DataSet dataIn = new DataSet();
    private ServiceSign result;

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public boolean exec() {
        result = new ServiceSign(service).callLocal(handle, dataIn);
        return !result.isFail();
    }

    public DataSet dataOut() {
        return result.dataOut();
    }

    public String message() {
        return result.message();
    }
}
