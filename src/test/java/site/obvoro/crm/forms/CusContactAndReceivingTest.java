/*
 * Checks a customer's contacts and receiving addresses through the customer-info form URLs and
 * direct service calls. Contacts are CusContact rows numbered by It_, and the first one is
 * mirrored into cusinfo's Contact_ and Email_; addresses are seen only through the pages. The
 * pages keep a current customer between requests: registMoreContact and searchReceiving choose it,
 * and the later appendContact and address requests act on it without naming it. K001 and K002 are
 * inserted once for the whole class, so a test that needs a customer untouched by the others
 * inserts its own.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** The customer archive's contacts (TAppCusContact) and receiving addresses (MongoDB). */
class CusContactAndReceivingTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // K001 starts with its own main contact in cusinfo, which the first appended contact
        // replaces.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Contact_,Mobile_) values "
                + "('100001','K001','联系人测试有限公司','联系测试','老王','13900000000'),('100001','K002','收货测试有限公司','收货测试','','')");
    }

    private static List<Map<String, Object>> contacts() throws Exception {
        // Ordering by It_ makes get(0) the lowest-numbered contact.
        return query("select * from CusContact where CusCode_='K001' order by It_");
    }

    @Test
    void contactsAreAddedChangedAndDeleted() throws Exception {
        assertTrue(get("/forms/TFrmCusInfo.registMoreContact?cusCode=K001").contains("登记更多联络人员"));
        // An empty name is refused without storing anything, which the count of two below depends
        // on.
        assertTrue(post("/forms/TFrmCusInfo.appendContact", "opera", "append", "Contact_", "").contains("联系人姓名不允许为空！"));
        assertTrue(post("/forms/TFrmCusInfo.appendContact", "opera", "append", "Contact_", "小李", "Mobile_", "13800000001",
                "Birthday_", "1990-05-06", "ReminderType_", "1").contains("添加成功"));
        post("/forms/TFrmCusInfo.appendContact", "opera", "append", "Contact_", "小张", "Mobile_", "13800000002");
        assertEquals(2, contacts().size());
        Map<String, Object> main = query("select Contact_,Mobile_ from cusinfo where Code_='K001'").get(0);
        assertEquals("小李", main.get("Contact_"), "the first contact is the customer's main contact");

        String page = post("/forms/TFrmCusInfo.modifyContact", "opera", "modify", "cusCode", "K001", "it", "2",
                "Contact_", "小张改", "Mobile_", "13800000003");
        assertTrue(page.contains("修改成功！") && page.contains("小张改"), page);

        // Deleting It_ 1 shifts the remaining contact down to It_ 1, and cusinfo takes that
        // contact, now the first, as its main contact.
        page = get("/forms/TFrmCusInfo.deleteContact?cusCode=K001&it=1");
        assertTrue(page.contains("删除成功！") && !page.contains("小李"), page);
        assertEquals(1, contacts().size());
        assertEquals(1, contacts().get(0).get("It_"), "the contacts are numbered again");
        assertEquals("小张改", query("select Contact_ from cusinfo where Code_='K001'").get(0).get("Contact_"));
    }

    @Test
    void theFirstContactsNewEmailReachesTheCustomer() throws Exception {
        // A fresh customer, so that its first contact is the one appended here and not one left by
        // another test.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Contact_,Mobile_) values ('100001','K003','邮箱测试有限公司','邮箱测试','','')");
        get("/forms/TFrmCusInfo.registMoreContact?cusCode=K003");
        post("/forms/TFrmCusInfo.appendContact", "opera", "append", "Contact_", "小陈", "Mobile_", "13800000005", "Email_", "chen@old.cn");
        // It 1 is the contact mirrored into cusinfo, so its changed email reaches the customer
        // row.
        String page = post("/forms/TFrmCusInfo.modifyContact", "opera", "modify", "cusCode", "K003", "it", "1",
                "Contact_", "小陈", "Mobile_", "13800000005", "Email_", "chen@new.cn");
        assertTrue(page.contains("修改成功！"), page);
        assertEquals("chen@new.cn", query("select Email_ from cusinfo where Code_='K003'").get(0).get("Email_"));
    }

    @Test
    void contactServiceChecksReachTheCaller() throws Exception {
        // Each call leaves one required key blank or missing and expects the matching refusal.
        assertTrue(callService("TAppCusContact.append", "{\"head\":{\"CusCode\":\"\"},\"body\":[{\"It_\":1}]}").contains("客户代码不允许为空"));
        assertTrue(callService("TAppCusContact.modify", "{\"head\":{\"CusCode\":\"K001\",\"It_\":\"\"}}").contains("序不允许为空"));
        assertTrue(callService("TAppCusContact.delete", "{\"head\":{\"CusCode\":\"K001\"}}").contains("序不允许为空"));
        // Listing the corporation number in this system property makes a contact's mobile required
        // for it. The property is JVM-wide, so finally clears it for the other tests.
        System.setProperty("custom.langwang.csm.corps", "100001");
        try {
            String answer = callService("TAppCusContact.append",
                    "{\"head\":{\"CusCode\":\"K002\"},\"body\":[{\"It_\":1,\"Contact_\":\"无手机\",\"Mobile_\":\"\"}]}");
            assertTrue(answer.contains("手机号不允许为空！"), answer);
        } finally {
            System.clearProperty("custom.langwang.csm.corps");
        }
    }

    @Test
    void checkCusLetsTheChangeThroughOnlyWithoutAnOpenAudit() throws Exception {
        String record = "{\"head\":{\"cusCode\":\"K002\",\"Contact_\":\"新\"}}";
        // checkCus answers checkStatic true while K002 has no workflow_cus row, and refuses once a
        // row with Status_ 0 exists. The inserted row stays for the rest of the class.
        assertTrue(callService("Svr231229WorkFlowCus.checkCus", record).contains("\"checkStatic\":true"));
        execute("insert into workflow_cus (CorpNo_,CusCode_,Status_) values ('100001','K002',0)");
        assertTrue(callService("Svr231229WorkFlowCus.checkCus", record).contains("正在客审流程中"));
    }

    @Test
    void receivingAddressesAreKeptPerCustomer() throws Exception {
        // K002 starts without addresses, and this search also makes it the customer that the
        // following append posts use.
        assertTrue(get("/forms/TFrmCusInfo.searchReceiving?cusCode=K002").contains("当前客户暂时没有可用的收货地址"));
        get("/forms/TFrmCusInfo.appendReceiving");
        post("/forms/TFrmCusInfo.appendReceiving", "opera", "append", "Area1_", "广东省", "Area5_", "科技园1号",
                "contact_", "收货人甲", "mobile_", "13600000001");
        post("/forms/TFrmCusInfo.appendReceiving", "opera", "append", "Area1_", "浙江省", "Area5_", "文三路2号",
                "contact_", "收货人乙", "mobile_", "13600000002");
        String list = get("/forms/TFrmCusInfo.searchReceiving?cusCode=K002");
        // The list shows each address as Area1_ followed directly by Area5_.
        assertTrue(list.contains("广东省科技园1号") && list.contains("浙江省文三路2号"), list);

        // Indexes start at 1 in the order the addresses were added. Opening index 1 selects the
        // address that the following modify post replaces, even though that post names no index.
        assertTrue(get("/forms/TFrmCusInfo.modifyReceiving?index=1").contains("value=\"收货人甲\""));
        post("/forms/TFrmCusInfo.modifyReceiving", "opera", "modify", "Area1_", "广东省", "Area2_", "深圳市",
                "Area5_", "科技园3号", "contact_", "收货人丙", "mobile_", "13600000003");
        list = get("/forms/TFrmCusInfo.searchReceiving?cusCode=K002");
        // Area2_ is joined between province and street, and the old contact name is gone.
        assertTrue(list.contains("广东省深圳市科技园3号") && list.contains("收货人丙") && !list.contains("收货人甲"), list);

        list = get("/forms/TFrmCusInfo.deleteReceiving?index=2");
        assertFalse(get("/forms/TFrmCusInfo.searchReceiving?cusCode=K002").contains("文三路2号"));
        // K001 never had addresses added, so the addresses are kept per customer.
        assertTrue(get("/forms/TFrmCusInfo.searchReceiving?cusCode=K001").contains("当前客户暂时没有可用的收货地址"));
    }

    @Test
    void anAddressAddedAfterADeletedOneGetsItsOwnIndex() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','K004','角标测试有限公司','角标测试')");
        get("/forms/TFrmCusInfo.searchReceiving?cusCode=K004");
        // The three appends get indexes 1, 2 and 3.
        for (String name : new String[] { "甲", "乙", "丙" }) {
            post("/forms/TFrmCusInfo.appendReceiving", "opera", "append", "Area5_", "仓库" + name, "contact_", "收货人" + name);
        }
        get("/forms/TFrmCusInfo.deleteReceiving?index=1");
        post("/forms/TFrmCusInfo.appendReceiving", "opera", "append", "Area5_", "仓库丁", "contact_", "收货人丁");
        // After index 1 is deleted, the next append gets 4 rather than 3 or 1, and 丙 keeps 3.
        // Addresses are not renumbered the way contacts are.
        assertTrue(get("/forms/TFrmCusInfo.modifyReceiving?index=4").contains("value=\"收货人丁\""));
        assertTrue(get("/forms/TFrmCusInfo.modifyReceiving?index=3").contains("value=\"收货人丙\""));
    }
}
