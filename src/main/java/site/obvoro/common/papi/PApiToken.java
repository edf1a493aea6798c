package site.obvoro.common.papi;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.RemoteToken;

/** Runs a service call at the public API server as the same user and corp (here in this server). */
public class PApiToken extends RemoteToken {

    public PApiToken(IHandle handle) {
        super(handle, handle.getCorpNo());
    }
}
