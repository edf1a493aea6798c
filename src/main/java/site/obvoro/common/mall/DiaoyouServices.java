/*
 * Names the mall services that forms call, grouped by service class. Each constant is a
 * ServiceSign whose text is Class.method. Renaming a Java constant leaves the call unchanged, but
 * editing its string changes which service method runs.
 */
package site.obvoro.common.mall;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的钓友商城服务（由 stubs/ 中的商城替身提供） */
public class DiaoyouServices {

    public static class ApiIntegral {
        public static final ServiceSign getUserAuthenticityCount = new ServiceSign("ApiIntegral.getUserAuthenticityCount");
        public static final ServiceSign getUserVerifyHistory = new ServiceSign("ApiIntegral.getUserVerifyHistory");
    }

    public static class ApiUserMessagePush {
        public static final ServiceSign activity = new ServiceSign("ApiUserMessagePush.activity");
    }

    public static class SvrCollect {
        public static final ServiceSign list = new ServiceSign("SvrCollect.list");
        public static final ServiceSign loadIntegral = new ServiceSign("SvrCollect.loadIntegral");
    }

    public static class SvrIntegral {
        public static final ServiceSign append = new ServiceSign("SvrIntegral.append");
        public static final ServiceSign recycleIncome = new ServiceSign("SvrIntegral.recycleIncome");
    }

    public static class SvrLoginHistory {
        /**
         * list also appears under SvrCollect; only the enclosing class tells the two calls apart.
         */
        public static final ServiceSign list = new ServiceSign("SvrLoginHistory.list");
        public static final ServiceSign search = new ServiceSign("SvrLoginHistory.search");
    }

    /**
     * SvrMaterial holds five signs. Forms reach each one as DiaoyouServices.SvrMaterial plus the
     * constant name, and the string has to match the method the service registers.
     */
    public static class SvrMaterial {
        public static final ServiceSign audit = new ServiceSign("SvrMaterial.audit");
        public static final ServiceSign auditList = new ServiceSign("SvrMaterial.auditList");
        public static final ServiceSign detail = new ServiceSign("SvrMaterial.detail");
        public static final ServiceSign getShopMaterials = new ServiceSign("SvrMaterial.getShopMaterials");
        public static final ServiceSign listUserMaterials = new ServiceSign("SvrMaterial.listUserMaterials");
    }
}
