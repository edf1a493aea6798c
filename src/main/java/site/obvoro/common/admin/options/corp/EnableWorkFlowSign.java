/*
 * Reads the corp-level EnableWorkFlowSign row through Options.isCorpOn; an unset value counts as
 * off.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 帐套参数：签核时需手写签名. */
public class EnableWorkFlowSign {

    public static boolean isOn(IHandle handle) {
        return Options.isCorpOn(handle, "EnableWorkFlowSign");
    }
}
