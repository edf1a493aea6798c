/*
 * Implements IHandle with a single Session, built once from the caller's session and a given corp
 * number. getSession returns that same object on every call.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Session;

/** 以同一用户在某帐套执行服务（该帐套的其它服务器；此处即本服务器） */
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
