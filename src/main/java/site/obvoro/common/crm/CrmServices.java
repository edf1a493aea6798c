/*
 * Holds shared ServiceSign constants, one nested class per service. Each is built from a
 * "ServiceClass.method" string whose method part matches the field name letter for letter. The JVM
 * creates a nested class's signs the first time one of its fields is used, and every caller then
 * shares those instances. Any of them can be handed to ExportExcelQueue, which calls the sign with
 * the list's saved conditions.
 */
package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/** 表单所调用的 CRM 服务 */
public class CrmServices {

    /**
     * Only the string decides which method is called. Renaming a field changes nothing on the
     * service side, while editing the string does.
     */
    public static class SvrCusCare {
        public static final ServiceSign append = new ServiceSign("SvrCusCare.append");
        public static final ServiceSign history = new ServiceSign("SvrCusCare.history");
        public static final ServiceSign modify = new ServiceSign("SvrCusCare.modify");
    }

    /**
     * SvrCusFollowUp uses lowercase method names, unlike the capitalised Append, Download and
     * Modify in TAppCusInfo and TAppVipCard.
     */
    public static class SvrCusFollowUp {
        public static final ServiceSign append = new ServiceSign("SvrCusFollowUp.append");
        public static final ServiceSign delete = new ServiceSign("SvrCusFollowUp.delete");
        public static final ServiceSign download = new ServiceSign("SvrCusFollowUp.download");
        public static final ServiceSign modify = new ServiceSign("SvrCusFollowUp.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusFollowUp.search");
    }

    /**
     * TAppCusInfo mixes case and underscores, such as Append, createCorpNo, Search_CusBirthday and
     * update_CusInfo, and each string is kept exactly as written.
     */
    public static class TAppCusInfo {
        public static final ServiceSign Append = new ServiceSign("TAppCusInfo.Append");
        public static final ServiceSign AppendCusInfoByCusVineCorp = new ServiceSign("TAppCusInfo.AppendCusInfoByCusVineCorp");
        public static final ServiceSign createCorpNo = new ServiceSign("TAppCusInfo.createCorpNo");
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo.Download");
        public static final ServiceSign DownloadLevelCode = new ServiceSign("TAppCusInfo.DownloadLevelCode");
        public static final ServiceSign DownloadSingle = new ServiceSign("TAppCusInfo.DownloadSingle");
        public static final ServiceSign GetAreaList = new ServiceSign("TAppCusInfo.GetAreaList");
        public static final ServiceSign GetAreaSale = new ServiceSign("TAppCusInfo.GetAreaSale");
        public static final ServiceSign getAllCusCorps = new ServiceSign("TAppCusInfo.getAllCusCorps");
        public static final ServiceSign getOrdInfo = new ServiceSign("TAppCusInfo.getOrdInfo");
        public static final ServiceSign Modify = new ServiceSign("TAppCusInfo.Modify");
        public static final ServiceSign Search_CusBirthday = new ServiceSign("TAppCusInfo.Search_CusBirthday");
        /**
         * searchAllCusBirthDay and Search_CusBirthday are two separate method strings on the same
         * service.
         */
        public static final ServiceSign searchAllCusBirthDay = new ServiceSign("TAppCusInfo.searchAllCusBirthDay");
        public static final ServiceSign update_CusInfo = new ServiceSign("TAppCusInfo.update_CusInfo");
        public static final ServiceSign update_CusInfo_Disable = new ServiceSign("TAppCusInfo.update_CusInfo_Disable");
        public static final ServiceSign update_Sales = new ServiceSign("TAppCusInfo.update_Sales");
        public static final ServiceSign update_SalesArea = new ServiceSign("TAppCusInfo.update_SalesArea");
        public static final ServiceSign UpdateAllowAmount = new ServiceSign("TAppCusInfo.UpdateAllowAmount");
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppCusInfo.UpdateObjType");
    }

    /**
     * Append, Append1, Append2 and Append3 are four distinct method strings; the digit is part of
     * each method name.
     */
    public static class TAppVipCard {
        public static final ServiceSign Append = new ServiceSign("TAppVipCard.Append");
        public static final ServiceSign Append1 = new ServiceSign("TAppVipCard.Append1");
        public static final ServiceSign Append2 = new ServiceSign("TAppVipCard.Append2");
        public static final ServiceSign Append3 = new ServiceSign("TAppVipCard.Append3");
        public static final ServiceSign clearIntegral = new ServiceSign("TAppVipCard.clearIntegral");
        public static final ServiceSign Download = new ServiceSign("TAppVipCard.Download");
        public static final ServiceSign Download_VipCardD = new ServiceSign("TAppVipCard.Download_VipCardD");
        public static final ServiceSign Modify = new ServiceSign("TAppVipCard.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppVipCard.Search");
        public static final ServiceSign searchExchangeError = new ServiceSign("TAppVipCard.searchExchangeError");
        public static final ServiceSign searchVipBrithday = new ServiceSign("TAppVipCard.searchVipBrithday");
        public static final ServiceSign setDefaultVipCard = new ServiceSign("TAppVipCard.setDefaultVipCard");
    }

    /**
     * queryByDay and queryByDayErr are separate signs; the Err suffix belongs to the method
     * string.
     */
    public static class SvrAuthenticityStat {
        public static final ServiceSign queryByDay = new ServiceSign("SvrAuthenticityStat.queryByDay");
        public static final ServiceSign queryByDayErr = new ServiceSign("SvrAuthenticityStat.queryByDayErr");
        public static final ServiceSign queryByMonth = new ServiceSign("SvrAuthenticityStat.queryByMonth");
    }

    /**
     * getBarcodeDeatail and getUserAuthenticityDeatail keep the spelling used in their strings,
     * and calls go to exactly those method names.
     */
    public static class SvrUserAuthenticity {
        public static final ServiceSign getAuthenticityCount = new ServiceSign("SvrUserAuthenticity.getAuthenticityCount");
        public static final ServiceSign getBarcodeDeatail = new ServiceSign("SvrUserAuthenticity.getBarcodeDeatail");
        public static final ServiceSign getUserAuthenticityDeatail = new ServiceSign("SvrUserAuthenticity.getUserAuthenticityDeatail");
    }

    /**
     * getArea1VipCardReport and getArea2VipCardReport differ only by the digit inside the method
     * name.
     */
    public static class SvrVipCardAreaReport {
        public static final ServiceSign getArea1VipCardReport = new ServiceSign("SvrVipCardAreaReport.getArea1VipCardReport");
        public static final ServiceSign getArea2VipCardReport = new ServiceSign("SvrVipCardAreaReport.getArea2VipCardReport");
        public static final ServiceSign getVipCards = new ServiceSign("SvrVipCardAreaReport.getVipCards");
    }

    public static class SvrVipActivityInfo {
        public static final ServiceSign append = new ServiceSign("SvrVipActivityInfo.append");
        public static final ServiceSign audit = new ServiceSign("SvrVipActivityInfo.audit");
        public static final ServiceSign download = new ServiceSign("SvrVipActivityInfo.download");
        public static final ServiceSign modify = new ServiceSign("SvrVipActivityInfo.modify");
        public static final ServiceSign search = new ServiceSign("SvrVipActivityInfo.search");
    }

    public static class SvrTranKS {
        public static final ServiceSign search = new ServiceSign("SvrTranKS.search");
    }

    /**
     * update_status keeps its underscore in both the field name and the string.
     */
    public static class TAppTranPY {
        public static final ServiceSign append = new ServiceSign("TAppTranPY.append");
        public static final ServiceSign download = new ServiceSign("TAppTranPY.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranPY.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranPY.search");
        public static final ServiceSign update_status = new ServiceSign("TAppTranPY.update_status");
    }

    public static class TAppCusPY {
        public static final ServiceSign search = new ServiceSign("TAppCusPY.search");
        public static final ServiceSign synSupPY = new ServiceSign("TAppCusPY.synSupPY");
    }

    public static class TAppCollateCus {
        public static final ServiceSign append = new ServiceSign("TAppCollateCus.append");
        public static final ServiceSign delete = new ServiceSign("TAppCollateCus.delete");
        public static final ServiceSign getPartInfo = new ServiceSign("TAppCollateCus.getPartInfo");
    }

    public static class TAppCusArea {
        public static final ServiceSign Append = new ServiceSign("TAppCusArea.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppCusArea.Delete");
        public static final ServiceSign DownloadAreaDetail = new ServiceSign("TAppCusArea.DownloadAreaDetail");
        public static final ServiceSign SaveAreaByCus = new ServiceSign("TAppCusArea.SaveAreaByCus");
        public static final ServiceSign Search_Detail_AG = new ServiceSign("TAppCusArea.Search_Detail_AG");
        public static final ServiceSign Search_Detail_OD = new ServiceSign("TAppCusArea.Search_Detail_OD");
    }

    public static class TAppCusContact {
        public static final ServiceSign append = new ServiceSign("TAppCusContact.append");
        public static final ServiceSign delete = new ServiceSign("TAppCusContact.delete");
        public static final ServiceSign download_1 = new ServiceSign("TAppCusContact.download_1");
        public static final ServiceSign modify = new ServiceSign("TAppCusContact.modify");
    }

    /**
     * TAppCusInfo1 repeats six method names from TAppCusInfo, such as Modify and UpdateObjType.
     * The nested class chosen decides which service prefix the call carries.
     */
    public static class TAppCusInfo1 {
        public static final ServiceSign Append = new ServiceSign("TAppCusInfo1.Append");
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo1.Download");
        public static final ServiceSign Modify = new ServiceSign("TAppCusInfo1.Modify");
        public static final ServiceSign update_CusInfo = new ServiceSign("TAppCusInfo1.update_CusInfo");
        public static final ServiceSign update_CusInfo_Disable = new ServiceSign("TAppCusInfo1.update_CusInfo_Disable");
        public static final ServiceSign UpdateObjType = new ServiceSign("TAppCusInfo1.UpdateObjType");
    }

    public static class TAppCusShareBrand {
        public static final ServiceSign getAccredit = new ServiceSign("TAppCusShareBrand.getAccredit");
        public static final ServiceSign getClassAccredit = new ServiceSign("TAppCusShareBrand.getClassAccredit");
        public static final ServiceSign moveClass = new ServiceSign("TAppCusShareBrand.moveClass");
        public static final ServiceSign setAccredit = new ServiceSign("TAppCusShareBrand.setAccredit");
        public static final ServiceSign setClassAccredit = new ServiceSign("TAppCusShareBrand.setClassAccredit");
    }

    /**
     * SvrCreditChangeRecord, SvrCreditLimitApply and SvrCusCreditLimit each have their own search
     * sign, and the class chosen picks the service.
     */
    public static class SvrCreditChangeRecord {
        public static final ServiceSign detail = new ServiceSign("SvrCreditChangeRecord.detail");
        public static final ServiceSign search = new ServiceSign("SvrCreditChangeRecord.search");
    }

    public static class SvrCreditLimitApply {
        public static final ServiceSign deleteBody = new ServiceSign("SvrCreditLimitApply.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrCreditLimitApply.download");
        public static final ServiceSign save = new ServiceSign("SvrCreditLimitApply.save");
        public static final ServiceSign search = new ServiceSign("SvrCreditLimitApply.search");
        /**
         * updateFlowH_B keeps the underscore in its method string.
         */
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrCreditLimitApply.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCreditLimitApply.updateStatus");
    }

    /**
     * SvrCusCreditLimit.updateFinal shares its method name with SvrApplyLink.updateFinal in
     * AdminServices, but the two signs carry different service prefixes.
     */
    public static class SvrCusCreditLimit {
        public static final ServiceSign append = new ServiceSign("SvrCusCreditLimit.append");
        public static final ServiceSign download = new ServiceSign("SvrCusCreditLimit.download");
        public static final ServiceSign modify = new ServiceSign("SvrCusCreditLimit.modify");
        public static final ServiceSign search = new ServiceSign("SvrCusCreditLimit.search");
        public static final ServiceSign updateFinal = new ServiceSign("SvrCusCreditLimit.updateFinal");
    }
}
