package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;

/** Runs a service call as the same user in a corp (another server of the corp; here in this server). */
public class RemoteToken implements IHandle {
    private final Session session;

    public RemoteToken(IHandle handle, String corpNo) {
        this.session = new Session(handle.getSession(), corpNo);
    }

    @Override
    public Session getSession() {
        return session;
    }
}
