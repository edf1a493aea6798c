package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/** The admin (central) service functions that the forms call. */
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

    public static class TAppVineOptions {
        public static final ServiceSign saveOption = new ServiceSign("TAppVineOptions.saveOption");
    }

    public static class TAppTBOptions {
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }
}
