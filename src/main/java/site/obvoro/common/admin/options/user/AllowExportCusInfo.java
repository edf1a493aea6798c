/*
 * Reads AllowExportCusInfo for the session's user code via Options.isUserOn; an unset value counts
 * as off.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 用户参数：允许查看与导出客户资料的地址与备注. */
public class AllowExportCusInfo {

    public static boolean isOn(IHandle handle) {
        return Options.isUserOn(handle, "AllowExportCusInfo");
    }
}
