/*
 * Reads the EnableUserAccredit switch of the caller's account set through Options.isCorpOn.
 */
package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 帐套的商品（PDM）设置 */
public class PdmTools {

    /** 用户只能看到授权给他的类别（表 UserAccredit）：帐套参数 EnableUserAccredit */
    public static boolean enableUserAccredit(IHandle handle) {
        return Options.isCorpOn(handle, "EnableUserAccredit");
    }
}
