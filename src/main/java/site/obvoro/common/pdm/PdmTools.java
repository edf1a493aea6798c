package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Product (PDM) settings of the corp. */
public class PdmTools {

    /** Users see only the categories granted to them (table UserAccredit): corp option EnableUserAccredit. */
    public static boolean enableUserAccredit(IHandle handle) {
        return Options.isCorpOn(handle, "EnableUserAccredit");
    }
}
