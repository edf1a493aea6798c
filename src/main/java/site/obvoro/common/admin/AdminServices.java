/*
 * Holds shared ServiceSign constants, one nested class per service. Each is built from a
 * "ServiceClass.method" string whose method part matches the field name letter for letter, e.g.
 * TAppLinkCard.Download next to TAppLinkCard.delete. Only the string decides which method is
 * called, so renaming a field alone changes nothing on the service side. The JVM creates a nested
 * class's signs the first time one of its fields is used, and every caller then shares those
 * instances.
 */
package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的管理（中心）服务 */
public class AdminServices {
    public static class SvrCusApply {
        public static final ServiceSign apply = new ServiceSign("SvrCusApply.apply");
    }

    public static class SvrCusChannel {
        public static final ServiceSign appendCusChannel = new ServiceSign("SvrCusChannel.appendCusChannel");
        public static final ServiceSign cancelCusChannel = new ServiceSign("SvrCusChannel.cancelCusChannel");
        public static final ServiceSign modify = new ServiceSign("SvrCusChannel.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusChannel.search");
        public static final ServiceSign searchChannel = new ServiceSign("SvrCusChannel.searchChannel");
    }

    public static class TAppOurInfo {
        public static final ServiceSign queryByMobileAndName = new ServiceSign("TAppOurInfo.queryByMobileAndName");
    }

    public static class TAppUserInfo {
        public static final ServiceSign getUserInfoByMobile = new ServiceSign("TAppUserInfo.getUserInfoByMobile");
        public static final ServiceSign listUsers = new ServiceSign("TAppUserInfo.listUsers");
    }

    public static class SvrApplyLink {
        public static final ServiceSign cancelApply = new ServiceSign("SvrApplyLink.cancelApply");
        public static final ServiceSign createApply = new ServiceSign("SvrApplyLink.createApply");
        public static final ServiceSign getLinkStatus = new ServiceSign("SvrApplyLink.getLinkStatus");
        public static final ServiceSign searchLinkCus = new ServiceSign("SvrApplyLink.searchLinkCus");
        public static final ServiceSign updateFinal = new ServiceSign("SvrApplyLink.updateFinal");
    }

    public static class SvrUserInfoManage {
        public static final ServiceSign getUserByUserCodes = new ServiceSign("SvrUserInfoManage.getUserByUserCodes");
    }

    /**
     * Method names here mix a leading capital with lowercase, and each is kept exactly as written;
     * Download and downloadCusNotLogin differ in case.
     */
    public static class TAppLinkCard {
        public static final ServiceSign delete = new ServiceSign("TAppLinkCard.delete");
        public static final ServiceSign Download = new ServiceSign("TAppLinkCard.Download");
        public static final ServiceSign downloadCusNotLogin = new ServiceSign("TAppLinkCard.downloadCusNotLogin");
        public static final ServiceSign downloadCusUseClient = new ServiceSign("TAppLinkCard.downloadCusUseClient");
        public static final ServiceSign GetAreaList = new ServiceSign("TAppLinkCard.GetAreaList");
        public static final ServiceSign getdeInfo = new ServiceSign("TAppLinkCard.getdeInfo");
        public static final ServiceSign Modify = new ServiceSign("TAppLinkCard.Modify");
        public static final ServiceSign SetCusLink = new ServiceSign("TAppLinkCard.SetCusLink");
        public static final ServiceSign SupLinkActive = new ServiceSign("TAppLinkCard.SupLinkActive");
        public static final ServiceSign UpdateCusArea = new ServiceSign("TAppLinkCard.UpdateCusArea");
    }

    /**
     * Points at saveOption of the TAppVineOptions service, which writes one corp-level row in
     * options and refuses a CorpNo_ other than the caller's.
     */
    public static class TAppVineOptions {
        public static final ServiceSign saveOption = new ServiceSign("TAppVineOptions.saveOption");
    }

    public static class TAppTBOptions {
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }
}
