/*
 * Names supply-chain services that forms call. Each nested class stands for one service, and each
 * constant's text is Class.method.
 */
package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的供应链服务 */
public class ScmServices {
    public static class ApiSupInfo {
        public static final ServiceSign getSupInfoBySupCorpNo = new ServiceSign("ApiSupInfo.getSupInfoBySupCorpNo");
    }

    public static class TAppSCMBrand {
        public static final ServiceSign Search_Brand = new ServiceSign("TAppSCMBrand.Search_Brand");
    }

    public static class TAppSupInfo {
        /**
         * UpdateObjType also appears under TAppPartStock; the enclosing class picks which service
         * runs.
         */
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppSupInfo.UpdateObjType");
    }
}
