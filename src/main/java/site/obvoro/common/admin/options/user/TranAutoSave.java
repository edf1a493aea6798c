/*
 * Reads the user's TranAutoSave value as seconds. Unset gives 0, "30" gives 30, and a non-numeric
 * value makes Integer.parseInt throw NumberFormatException.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 用户参数：单据编辑时自动保存的间隔秒数（0 或不设为不自动保存）. */
public class TranAutoSave {

    public static int getSecond(IHandle handle) {
        String value = Options.getValue(handle, handle.getUserCode(), "TranAutoSave");
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
