package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

/** The supply-chain service functions that the forms call. */
public class ScmServices {
    public static class TAppSupInfo {
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppSupInfo.UpdateObjType");
    }
}
