/*
 * Reads the corp-level AvailableStockOption row through Options.isCorpOn; an unset value counts as
 * off.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 帐套参数：库存显示为可用库存. */
public class AvailableStockOption {

    public static boolean isOn(IHandle handle) {
        return Options.isCorpOn(handle, "AvailableStockOption");
    }
}
