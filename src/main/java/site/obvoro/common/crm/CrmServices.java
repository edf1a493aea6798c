package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/** The CRM service functions that the forms call. */
public class CrmServices {

    public static class SvrCusCare {
        public static final ServiceSign append = new ServiceSign("SvrCusCare.append");
        public static final ServiceSign history = new ServiceSign("SvrCusCare.history");
        public static final ServiceSign modify = new ServiceSign("SvrCusCare.modify");
    }

    public static class SvrCusFollowUp {
        public static final ServiceSign append = new ServiceSign("SvrCusFollowUp.append");
        public static final ServiceSign delete = new ServiceSign("SvrCusFollowUp.delete");
        public static final ServiceSign download = new ServiceSign("SvrCusFollowUp.download");
        public static final ServiceSign modify = new ServiceSign("SvrCusFollowUp.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusFollowUp.search");
    }

    public static class TAppCusInfo {
        public static final ServiceSign DownloadSingle = new ServiceSign("TAppCusInfo.DownloadSingle");
    }
}
