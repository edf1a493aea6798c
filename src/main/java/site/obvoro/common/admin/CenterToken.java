/*
 * A RemoteToken whose target corp is the handle's own corp number.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;

/** 以同一用户与帐套在中心服务器上执行服务（此处即本服务器） */
public class CenterToken extends RemoteToken {

    public CenterToken(IHandle handle) {
        super(handle, handle.getCorpNo());
    }
}
