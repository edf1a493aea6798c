package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/** The trade service functions that the forms call. */
public class TradeServices {
    public static class TAppCheckVipAR {
        public static final ServiceSign getVipAR = new ServiceSign("TAppCheckVipAR.getVipAR");
    }

    public static class TAppTranOD {
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
    }

    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
    }
}
