/*
 * Groups ServiceSign constants by service class. Each constant's text is Class.method, and forms
 * pass it to call that remote method.
 */
package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的财务服务 */
public class FinanceServices {
    public static class SvrObjOption {
        public static final ServiceSign ownerModify = new ServiceSign("SvrObjOption.ownerModify");
        public static final ServiceSign searchCusOption = new ServiceSign("SvrObjOption.searchCusOption");
    }

    public static class TAppTranAR {
        public static final ServiceSign getARInfo2 = new ServiceSign("TAppTranAR.getARInfo2");
        public static final ServiceSign save = new ServiceSign("TAppTranAR.save");
        /**
         * update_status appears in both TAppTranAR and TAppTranFY; the enclosing class decides
         * which service is called.
         */
        public static final ServiceSign update_status = new ServiceSign("TAppTranAR.update_status");
    }

    public static class TAppTranFY {
        public static final ServiceSign append = new ServiceSign("TAppTranFY.append");
        public static final ServiceSign update_status = new ServiceSign("TAppTranFY.update_status");
    }
}
