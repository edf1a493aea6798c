/*
 * Names sales-side services that forms call, grouped by service class. Each ServiceSign's
 * Class.method text picks the remote method.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的销售服务 */
public class TradeServices {
    public static class TAppCheckVipAR {
        public static final ServiceSign getVipAR = new ServiceSign("TAppCheckVipAR.getVipAR");
    }

    public static class TAppTranOD {
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
    }

    public static class SvrMyWorkFlow {
        /**
         * SvrMyWorkFlow holds three signs; forms choose among them by constant, and the strings
         * select the methods.
         */
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
    }
}
