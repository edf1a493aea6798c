/*
 * Passes the handle and its own corp number to RemoteToken, so this constructor cannot target any
 * other account set.
 */
package site.obvoro.common.papi;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.RemoteToken;

/** 以同一用户与帐套在公共 API 服务器上执行服务（此处即本服务器） */
public class PApiToken extends RemoteToken {

    public PApiToken(IHandle handle) {
        super(handle, handle.getCorpNo());
    }
}
