package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;

/** Runs a service call at the central server as the same user and corp (here in this server). */
public class CenterToken extends RemoteToken {

    public CenterToken(IHandle handle) {
        super(handle, handle.getCorpNo());
    }
}
