package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Session;

/** Runs a service call as the same user at the central server (here in this server, as the corp center.corp.no). */
public class CenterToken implements IHandle {
    private final Session session;

    public CenterToken(IHandle handle) {
        this.session = new Session(handle.getSession(), ServerConfig.getProperty("center.corp.no"));
    }

    @Override
    public Session getSession() {
        return session;
    }
}
