/*
 * Reads two display switches of the caller's account set through Options.isCorpOn, each by its own
 * option key.
 */
package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 帐套对商品清单显示内容的设置 */
public class CorpConfig {

    /** 显示商品图片 */
    public static boolean showPartImage(IHandle handle) {
        return Options.isCorpOn(handle, "ShowPartImage");
    }

    /** 显示商品默认储位 */
    public static boolean showPartDefaultCW(IHandle handle) {
        return Options.isCorpOn(handle, "ShowPartDefaultCW");
    }
}
