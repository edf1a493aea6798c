/*
 * Names product-side services that forms call, grouped by service class. Each ServiceSign holds
 * Class.method text that selects the remote method.
 */
package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的商品（PDM）服务 */
public class PdmServices {

    public static class SvrImage {
        public static final ServiceSign append = new ServiceSign("SvrImage.append");
        public static final ServiceSign delete = new ServiceSign("SvrImage.delete");
    }

    public static class SvrCusSales {
        public static final ServiceSign append = new ServiceSign("SvrCusSales.append");
        public static final ServiceSign delete = new ServiceSign("SvrCusSales.delete");
        /**
         * download sits beside append and delete in SvrCusSales; forms pick the call by constant,
         * and the string decides the method.
         */
        public static final ServiceSign download = new ServiceSign("SvrCusSales.download");
    }

    public static class ApiCusPart {
        public static final ServiceSign appendPart_Sup = new ServiceSign("ApiCusPart.appendPart_Sup");
    }

    public static class TAppBankInfo {
        public static final ServiceSign getDefBank = new ServiceSign("TAppBankInfo.getDefBank");
    }

    public static class TAppObjType {
        /**
         * Append, Delete and GetTypeList keep capitalised names. Each string must keep the exact
         * spelling of the service's method, whatever the Java constant is called.
         */
        public static final ServiceSign Append = new ServiceSign("TAppObjType.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppObjType.Delete");
        public static final ServiceSign GetTypeList = new ServiceSign("TAppObjType.GetTypeList");
    }
}
