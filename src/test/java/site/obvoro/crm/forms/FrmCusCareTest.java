/*
 * Tests the customer care call log: recording a call, refusing bad input, editing a record,
 * listing with filters, the phone layout and the service checks. Two customers of corp 100001 and
 * one of corp 200002 are inserted once. Records are made through the append helper, which opens
 * the form for a customer and mobile before posting, so the post carries neither. Each test uses
 * its own mobile to find its rows.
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

class FrmCusCareTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','C001','上海关怀贸易有限公司','关怀贸易'),"
                + "('100001','C002','北京其它有限公司','其它公司'),('200002','R001','远程客户有限公司','远程客户')");
    }

    /**
     * Opens the form for the customer and mobile, then posts opera=call followed by the given
     * fields. The array is two longer than fields to hold that leading pair, and fields must be
     * given as name, value pairs.
     */
    private static String append(String cusCode, String mobile, String... fields) throws Exception {
        get("/forms/FrmCusCare.append?cusCode=" + cusCode + "&mobile=" + mobile);
        String[] all = new String[fields.length + 2];
        all[0] = "opera";
        all[1] = "call";
        System.arraycopy(fields, 0, all, 2, fields.length);
        return post("/forms/FrmCusCare.append", all);
    }

    /** The search form as a browser posts it, every field sent. */
    private static String list(String searchText, String cusCode, String mobile) throws Exception {
        // Both date bounds are set to today, so only records made on the day of the run are
        // listed.
        String today = java.time.LocalDate.now().toString();
        return post("/forms/FrmCusCare", "submit", "search", "SearchText_", searchText, "Date_From", today,
                "Date_To", today, "CusCode_", cusCode, "Mobile_", mobile);
    }

    @Test
    void appendSavesTheCallAndTheListShowsIt() throws Exception {
        assertTrue(get("/forms/FrmCusCare.append?cusCode=C001&mobile=13900000001").contains("value=\"关怀贸易\""));
        String page = append("C001", "13900000001", "Matter1_", "true", "Matter3_", "true", "Remark_", "询问报价");
        assertTrue(page.contains("存档成功！"), page);
        List<Map<String, Object>> rows = query("select * from CusCare where Mobile_='13900000001'");
        assertEquals(1, rows.size());
        // Ticking Matter1_ and Matter3_ stores their labels joined by a full-width comma. With no
        // TalkLength_ posted, the stored length is 59.
        assertEquals("售前，退货", rows.get(0).get("Matter_"));
        assertEquals(59, rows.get(0).get("TalkLength_"));

        String listed = list("", "", "13900000001");
        assertTrue(listed.contains("关怀贸易") && listed.contains("询问报价") && listed.contains("售前，退货"), listed);
    }

    @Test
    void appendWithoutAMatterIsRefused() throws Exception {
        String page = append("C001", "13900000002", "Remark_", "无事项");
        // With no matter ticked, the call is refused and nothing is stored for that mobile.
        assertTrue(page.contains("请选择通话事项！"), page);
        assertTrue(query("select * from CusCare where Mobile_='13900000002'").isEmpty());
    }

    @Test
    void appendForACustomerOfAnotherCorpTakesItsName() throws Exception {
        // With subCorpNo, the form looks up the customer in that corp and shows its full name. A
        // code that belongs only to the current corp is then not found.
        assertTrue(get("/forms/FrmCusCare.append?cusCode=R001&mobile=13900000003&subCorpNo=200002").contains("value=\"远程客户有限公司\""));
        String refused = get("/forms/FrmCusCare.append?cusCode=C001&mobile=13900000003&subCorpNo=200002");
        assertTrue(refused.contains("客户不存在：C001"), refused);
    }

    @Test
    void modifyChangesTheRecord() throws Exception {
        append("C002", "13900000004", "Matter1_", "true", "Remark_", "初次");
        String code = (String) query("select Code_ from CusCare where Mobile_='13900000004'").get(0).get("Code_");
        assertTrue(get("/forms/FrmCusCare.modify?code=" + code).contains("value=\"初次\""));
        // The modify post acts on the record opened by the GET before it. A TalkLength_ of 0 is
        // refused.
        String page = post("/forms/FrmCusCare.modify", "opera", "modify", "Matter2_", "true", "Remark_", "改为售后", "TalkLength_", "120");
        assertTrue(page.contains("存档成功！"), page);
        assertTrue(post("/forms/FrmCusCare.modify", "opera", "modify", "Matter2_", "true", "TalkLength_", "0").contains("通话时长不允许为零"));

        String listed = list("", "C002", "");
        // The listed row shows the new length and only the Matter2_ label.
        assertTrue(listed.contains("改为售后") && listed.contains("<td>120</td>") && listed.contains("<td>售后</td>"), listed);
    }

    @Test
    void searchTextKeepsMatchingRowsAndThePhoneShowsCards() throws Exception {
        append("C001", "13900000005", "Matter2_", "true", "Remark_", "手机卡片");
        append("C002", "13900000006", "Matter2_", "true", "Remark_", "不应出现");
        // SearchText_ filters by customer name, so the C001 call is kept and the C002 call is
        // dropped.
        String listed = list("关怀", "", "");
        assertTrue(listed.contains("13900000005"));
        assertFalse(listed.contains("13900000006"));
        // A mobile User-Agent switches the list to cards that show the phone number.
        String phone = get("/forms/FrmCusCare", "User-Agent", "Mozilla/5.0 (iPhone; Mobile)");
        assertTrue(phone.contains("class=\"card\"") && phone.contains("手机号码：13900000005"), phone);
    }

    @Test
    void serviceChecksReachTheCaller() throws Exception {
        // Each refusal must come back in the response: empty customer code, empty mobile, zero
        // length, empty record code and unknown record.
        assertTrue(callService("SvrCusCare.append", "{\"head\":{\"CusCode_\":\"\",\"Mobile_\":\"1\",\"TalkLength_\":5}}").contains("客户代码不能为空！"));
        assertTrue(callService("SvrCusCare.append", "{\"head\":{\"CusCode_\":\"C001\",\"Mobile_\":\"\",\"TalkLength_\":5}}").contains("客户电话不能为空！"));
        assertTrue(callService("SvrCusCare.append", "{\"head\":{\"CusCode_\":\"C001\",\"Mobile_\":\"1\",\"TalkLength_\":0}}").contains("通话时长不允许为零"));
        assertTrue(callService("SvrCusCare.modify", "{\"head\":{\"Code_\":\"\",\"TalkLength_\":5}}").contains("通话记录代码不能为空！"));
        assertTrue(callService("SvrCusCare.modify", "{\"head\":{\"Code_\":\"nothere\",\"TalkLength_\":5}}").contains("记录不存在，无法修改！"));
    }
}
