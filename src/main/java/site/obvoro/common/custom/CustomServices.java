package site.obvoro.common.custom;

import cn.cerc.mis.client.ServiceSign;

/** The customised service functions that the forms call. */
public class CustomServices {
    public static class Svr231229WorkFlowCus {
        public static final ServiceSign checkCus = new ServiceSign("Svr231229WorkFlowCus.checkCus");
    }
}
