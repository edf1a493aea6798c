/*
 * Holds the ServiceSign a form uses to call checkCus on Svr231229WorkFlowCus by name.
 */
package site.obvoro.common.custom;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的定制服务 */
public class CustomServices {
    public static class Svr231229WorkFlowCus {
        public static final ServiceSign checkCus = new ServiceSign("Svr231229WorkFlowCus.checkCus");
    }
}
