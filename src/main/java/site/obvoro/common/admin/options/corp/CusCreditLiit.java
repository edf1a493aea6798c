/*
 * Reads the corp-level option stored under the key CusCreditLiit via Options.isCorpOn; an unset
 * value counts as off.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 帐套参数：客户信用额度管控（超出信用额度时不允许开单）. */
public class CusCreditLiit {

    public static boolean isOn(IHandle handle) {
        return Options.isCorpOn(handle, "CusCreditLiit");
    }
}
