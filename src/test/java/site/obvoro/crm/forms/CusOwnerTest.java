/*
 * Checks a customer's owner options and its binding to a login user, through both the customer
 * pages and direct service calls. Two users are inserted once: one in corp 100001 that can be
 * bound, and one in corp 100002 that stands outside the current corp. Each test makes its own
 * customer through the append page and works with the code read back from the database.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** A customer's owner options (SvrObjOption and the option beans) and its binding to a login user (SvrOwnerInfo). */
class CusOwnerTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // Only the corp 100001 user can be bound. Its mobile is the one the binding test expects
        // to succeed, while the corp 100002 user holds the mobile that is expected to be refused.
        execute("insert into userinfo (CorpNo_,Code_,Name_,Mobile_,RoleCode_) values ('100001','100001071','货主甲','13700007001',1),"
                + "('100002','100002071','外司货主','13700007002',1)");
    }

    /** Saves a new customer as the append page does; answers its code. */
    private static String append(String shortName, String name, String mobile) throws Exception {
        get("/forms/TFrmCusInfo.append");
        // The post does not return the new code, so it is read back using the full name, which is
        // unique to each test.
        post("/forms/TFrmCusInfo.append", "opera", "append", "ShortName_", shortName, "Name_", name, "Mobile_", mobile);
        return (String) query("select Code_ from cusinfo where CorpNo_='100001' and Name_='" + name + "'").get(0).get("Code_");
    }

    @Test
    void optionsAreListedChangedAndShown() throws Exception {
        String code = append("参数货主", "参数货主有限公司", "13700007000");
        String page = get("/forms/TFrmCusInfo.ownerDetail?objCode=" + code);
        // The detail page shows each option with its current value and a modify link. The & in
        // that link appears HTML-escaped as &amp;.
        assertTrue(page.contains("运费付款方式") && page.contains("现付") && page.contains("托运需返回签收回单")
                && page.contains("TFrmCusInfo.ownerModify?obj_code_=" + code + "&amp;code_=FreightPayMode"), page);

        // Before any change, FreightPayMode shows value 0 as selected.
        assertTrue(get("/forms/TFrmCusInfo.ownerModify?obj_code_=" + code + "&code_=FreightPayMode")
                .contains("<option value=\"0\" selected>现付</option>"));
        // The post names the customer and the option by their codes and sets value 2. The reply
        // page shows the new value selected.
        page = post("/forms/TFrmCusInfo.ownerModify", "obj_code_", code, "code_", "FreightPayMode", "value_", "2",
                "opera", "ownerModify");
        assertTrue(page.contains("修改成功") && page.contains("<option value=\"2\" selected>月结</option>"), page);
        get("/forms/TFrmCusInfo.ownerModify?obj_code_=" + code + "&code_=ReturnReceipt");
        // Each option change first opens its modify page with a GET, then posts, as the page flow
        // does.
        post("/forms/TFrmCusInfo.ownerModify", "obj_code_", code, "code_", "ReturnReceipt", "value_", "true", "opera", "ownerModify");

        page = get("/forms/TFrmCusInfo.ownerDetail?objCode=" + code);
        // After both changes, the old default label is gone and the receipt option shows as yes.
        // FreightPayMode is stored as the string 2.
        assertTrue(page.contains("月结") && page.contains(">是") && !page.contains("现付"), page);
        assertEquals("2", query("select value_ from obj_option_value where obj_code_='" + code + "' and code_='FreightPayMode'")
                .get(0).get("value_"));
    }

    @Test
    void customerIsBoundToTheUserOfItsMobile() throws Exception {
        String code = append("绑定货主", "绑定货主有限公司", "13700007001");
        // Binding finds the user by the given mobile, here the corp 100001 user, and writes an
        // owner_info row linking that user to the customer.
        String page = get("/forms/TFrmCusInfo.bindCusUser?code=" + code + "&mobile=13700007001");
        assertTrue(page.contains("客户成功绑定到用户 100001071"), page);
        assertEquals(code, query("select cus_code_ from owner_info where CorpNo_='100001' and owner_user_code_='100001071'")
                .get(0).get("cus_code_"));

        // This mobile belongs only to a corp 100002 user. The page reports that no user exists for
        // it, and no owner_info row is written.
        page = get("/forms/TFrmCusInfo.bindCusUser?code=" + code + "&mobile=13700007002");
        assertTrue(page.contains("13700007002 客户手机号还没有创建用户"), page);
        assertTrue(query("select * from owner_info where owner_user_code_='100002071'").isEmpty());
    }

    @Test
    void servicesRefuseBadInput() throws Exception {
        String code = append("拒绝货主", "拒绝货主有限公司", "13700007003");
        // Each service is called with a JSON head carrying a bad value. The refusal message must
        // come back in the response.
        assertTrue(callService("SvrObjOption.searchCusOption", "{\"head\":{\"obj_code_\":\"\"}}").contains("客户代码不允许为空！"));
        assertTrue(callService("SvrObjOption.searchCusOption", "{\"head\":{\"obj_code_\":\"NONE\"}}").contains("客户 NONE 不存在！"));
        assertTrue(callService("SvrObjOption.ownerModify", "{\"head\":{\"obj_code_\":\"" + code + "\",\"code_\":\"\"}}")
                .contains("参数代码不允许为空！"));
        assertTrue(callService("SvrObjOption.ownerModify", "{\"head\":{\"obj_code_\":\"" + code + "\",\"code_\":\"NoSuch\",\"value_\":\"1\"}}")
                .contains("参数 NoSuch 不存在！"));
        assertTrue(callService("TAppUserInfo.getUserInfoByMobile", "{\"head\":{\"Mobile_\":\"\"}}").contains("手机号不允许为空！"));
        assertTrue(callService("SvrOwnerInfo.updateCusCode", "{\"head\":{\"cus_code_\":\"" + code + "\",\"owner_user_code_\":\"\"}}")
                .contains("货主用户代码不允许为空！"));
        assertTrue(callService("SvrOwnerInfo.updateCusCode", "{\"head\":{\"cus_code_\":\"NONE\",\"owner_user_code_\":\"100001071\"}}")
                .contains("客户 NONE 不存在！"));
        // User 100002071 exists, but in corp 100002, so the service reports it as missing.
        assertTrue(callService("SvrOwnerInfo.updateCusCode", "{\"head\":{\"cus_code_\":\"" + code + "\",\"owner_user_code_\":\"100002071\"}}")
                .contains("用户 100002071 不存在！"));
    }
}
