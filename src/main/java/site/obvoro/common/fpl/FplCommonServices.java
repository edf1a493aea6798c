package site.obvoro.common.fpl;

import cn.cerc.mis.client.ServiceSign;

/** The logistics (FPL) service functions that the forms call. */
public class FplCommonServices {
    public static class SvrOwnerInfo {
        public static final ServiceSign updateCusCode = new ServiceSign("SvrOwnerInfo.updateCusCode");
    }
}
