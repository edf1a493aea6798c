/*
 * Reads ShowAllCus for the session's user code via Options.isUserOn; an unset value counts as off.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 用户参数：可查看全部客户（否则只看自己主责的客户）. */
public class ShowAllCus {

    public static boolean isOn(IHandle handle) {
        return Options.isUserOn(handle, "ShowAllCus");
    }
}
