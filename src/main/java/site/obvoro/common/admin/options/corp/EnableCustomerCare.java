/*
 * Reads the corp-level EnableCustomerCare row through Options.isCorpOn; an unset value counts as
 * off.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 帐套参数：启用客户关怀. */
public class EnableCustomerCare {

    public static boolean isOn(IHandle handle) {
        return Options.isCorpOn(handle, "EnableCustomerCare");
    }
}
