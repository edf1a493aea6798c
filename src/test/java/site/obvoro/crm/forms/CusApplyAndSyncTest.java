/*
 * Checks the customer access application and the sending of customers to another corp through
 * TFrmCusInfo pages and SvrCusApply, against a started host. The seed gives ourinfo of corp 100009
 * a row with A202's name and phone, and the apply page reports A202 as already connected, while
 * A201 goes through upload and submission.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** The customer archive's access application (SvrCusApply) and its sending of customers to a cloud warehouse. */
class CusApplyAndSyncTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Mobile_) values "
                + "('100001','A201','申请接入有限公司','申请接入','13100000001'),('100001','A202','已接入有限公司','已接入','13100000002'),"
                + "('100001','Y201','云仓甲有限公司','云仓甲','13100000003'),('100001','Y202','云仓乙有限公司','云仓乙','13100000004')");
        execute("insert into ourinfo (CorpNo_,ShortName_,Name_,ManagerPhone_) values ('100009','已接入','已接入有限公司','13100000002')");
    }

    @Test
    void applyTakesThePapersAndIsSubmitted() throws Exception {
        String page = get("/forms/TFrmCusInfo.apply?code=A201");
        assertTrue(page.contains("TFrmCusInfo.updateApplyStatus"), page);
        // Submitting is refused until the documents are uploaded. A .txt file is rejected as not
        // an image, after which a jpg and a png fill the two file fields.
        assertTrue(get("/forms/TFrmCusInfo.updateApplyStatus").contains("请先上传证件与合同！"));
        assertTrue(postFiles("/forms/TFrmCusInfo.uploadsImg", new String[0], "idFile", "id.txt", new byte[] { 1 })
                .contains("上传失败,请确认上传的文件存在并且类型是图片!"));
        postFiles("/forms/TFrmCusInfo.uploadsImg", new String[0], "idFile", "id.jpg", new byte[] { 1 });
        postFiles("/forms/TFrmCusInfo.uploadsImg", new String[0], "contractFile", "contract.png", new byte[] { 2 });
        page = get("/forms/TFrmCusInfo.updateApplyStatus");
        assertTrue(page.contains("提交成功"), page);
        // A successful submit stores apply_status_ 1, and reopening the page then reports the
        // application as pending.
        assertEquals(1, query("select apply_status_ from cus_apply where apply_cus_code_='A201'").get(0).get("apply_status_"));
        assertTrue(get("/forms/TFrmCusInfo.apply?code=A201").contains("已提交申请,请耐心等候"));
        assertTrue(get("/forms/TFrmCusInfo.apply?code=A202").contains("已接入有限公司 该客户已接入"));
        assertTrue(callService("SvrCusApply.apply", "{\"head\":{\"apply_corp_\":\"100001\"}}").contains("客户代码不允许为空！"));
    }

    @Test
    void tickedCustomersArriveInTheCloudWarehouse() throws Exception {
        // The CsmVerify option is set before the list is loaded, and the list then offers the sync
        // action.
        execute("insert into options (CorpNo_,UserCode_,Code_,Value_) values ('100001','','CsmVerify','1')");
        String list = post("/forms/TFrmCusInfo", "submit", "search", "searchText", "云仓", "disable", "0", "MaxRecord_", "500");
        assertTrue(list.contains("TFrmCusInfo.syncToCSM"), list);
        // Of the two customers matched by the search, only the ticked Y201 is copied into corp
        // 300001; Y202 stays absent there.
        String page = post("/forms/TFrmCusInfo.syncToCSM", "csmCorpNo", "300001", "checkBoxName", "Y201=false");
        assertTrue(page.contains("同步队列发送成功！"), page);
        assertEquals("云仓甲有限公司", query("select Name_ from cusinfo where CorpNo_='300001' and Code_='Y201'").get(0).get("Name_"));
        assertTrue(query("select * from cusinfo where CorpNo_='300001' and Code_='Y202'").isEmpty());
    }
}
