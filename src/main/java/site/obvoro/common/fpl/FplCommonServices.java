/*
 * Holds the ServiceSign a form uses to call updateCusCode on SvrOwnerInfo by name.
 */
package site.obvoro.common.fpl;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的物流（FPL）服务 */
public class FplCommonServices {
    public static class SvrOwnerInfo {
        public static final ServiceSign updateCusCode = new ServiceSign("SvrOwnerInfo.updateCusCode");
    }
}
