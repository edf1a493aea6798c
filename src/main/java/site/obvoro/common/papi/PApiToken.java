package site.obvoro.common.papi;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;

/** Runs a service call at the public API server (here in this server), as the same user and corp. */
public class PApiToken implements IHandle {
    private final Session session;

    public PApiToken(IHandle handle) {
        this.session = new Session(handle.getSession(), handle.getCorpNo());
    }

    @Override
    public Session getSession() {
        return session;
    }
}
