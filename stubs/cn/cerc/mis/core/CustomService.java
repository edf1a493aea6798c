// Stand-in for the summer framework's service base (cn.cerc.mis.core.CustomService): a function is a public
// method that reads dataIn() and fills dataOut(); ServiceSign says which forms it may take.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;

public abstract class CustomService implements IHandle {
    private Session session;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public void init(Session session, DataSet dataIn) {
        this.session = session;
        this.dataIn = dataIn;
        this.dataOut = new DataSet();
    }

    @Override
    public Session getSession() {
        return session;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    /** The call fails with the message. */
    public boolean fail(String message) {
        dataOut.setState(0).setMessage(message);
        return false;
    }

    public IStatus success() {
        return new IStatus() {
            public int getState() {
                return 1;
            }

            public String getMessage() {
                return dataOut.message();
            }
        };
    }
}
