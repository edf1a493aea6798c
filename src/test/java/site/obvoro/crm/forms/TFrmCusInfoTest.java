/*
 * Drives the customer pages end to end through the host: appending customers from the form,
 * searching, area choices, name checks, duplicate handling, editing, putting customers in force,
 * stopping and enabling them, opening a corp for one, the customer card and the customer picker.
 * Each test appends customers under its own names and finds them again by full name, because all
 * tests share one database and codes are assigned on save. Some requests carry no customer code
 * and rely on what the same session opened just before.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

class TFrmCusInfoTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
    }

    /** Fills the append form as a user does and saves it; answers the page that comes back. */
    private static String append(String shortName, String name, String... fields) throws Exception {
        get("/forms/TFrmCusInfo.append");
        // Puts opera, ShortName_ and Name_ first and the caller's fields after them, so
        // append("a", "b", "Area1_", "x") posts eight values as four name-value pairs.
        String[] all = new String[fields.length + 6];
        System.arraycopy(new String[] { "opera", "append", "ShortName_", shortName, "Name_", name }, 0, all, 0, 6);
        System.arraycopy(fields, 0, all, 6, fields.length);
        return post("/forms/TFrmCusInfo.append", all);
    }

    private static Map<String, Object> customer(String name) throws Exception {
        // Answers the first cusinfo row of corp 100001 whose full name matches.
        return query("select * from cusinfo where CorpNo_='100001' and Name_='" + name + "'").get(0);
    }

    private static String list(String searchText, String fnl, String disable) throws Exception {
        // fnl and disable are sent as given; the tests pass 1 in fnl to list customers in force
        // and 1 in disable to list stopped ones.
        return post("/forms/TFrmCusInfo", "submit", "search", "searchText", searchText, "fnl", fnl, "disable", disable,
                "MaxRecord_", "500");
    }

    @Test
    void appendSavesTheCustomerGeocodedAndListsIt() throws Exception {
        String modify = append("滨江商行", "杭州滨江商行有限公司", "Area1_", "浙江省", "Area5_", "江南大道1号", "Mobile_", "13500000001");
        assertTrue(modify.contains("修改客户资料") && modify.contains("value=\"滨江商行\""), modify);
        Map<String, Object> row = customer("杭州滨江商行有限公司");
        // The saved address is the province followed by the street, with no separator.
        assertEquals("浙江省江南大道1号", row.get("Address_"));
        assertNotNull(row.get("Longitude_"));
        assertNotNull(row.get("Latitude_"));

        String listed = list("滨江", "", "0");
        assertTrue(listed.contains("滨江商行") && listed.contains("TFrmCusInfo.modify?code=" + row.get("Code_")), listed);
        // A plain first visit, with no search posted, does not list the new customer.
        assertFalse(get("/forms/TFrmCusInfo").contains("滨江商行"), "the first visit shows the top customers only");
    }

    @Test
    void aSearchThatFindsNoCustomerOffersToMakeIt() throws Exception {
        String page = list("X&Y <分店>", "", "0");
        // The typed text is HTML-escaped in the message and form-encoded in the create link, where
        // & becomes %26 and the space becomes +.
        assertTrue(page.contains("找不到【X&amp;Y &lt;分店&gt;】，请重新查询，或直接"
                + "<a href=\"TFrmCusInfo.append?text=X%26Y+%3C%E5%88%86%E5%BA%97%3E\">建立此客户</a>！"), page);
    }

    @Test
    void areaListsStartWithNoAreaWhichSavesNoneAndAProvinceGivesItsCities() throws Exception {
        assertTrue(get("/forms/TFrmCusInfo.append").contains("<option value=\"请选择\">请选择</option><option value=\"北京市\">"));
        append("未选区", "未选区有限公司", "Area1_", "请选择", "Area2_", "请选择");
        Map<String, Object> row = customer("未选区有限公司");
        // Choosing the placeholder 请选择 saves an empty area, not the placeholder text.
        assertEquals("", row.get("Area1_"));
        assertEquals("", row.get("Area2_"));
        // A province's cities come back with the placeholder first.
        assertTrue(callService("BaseArea.getAreas", "{\"head\":{\"Parent_\":\"广东省\"}}")
                .contains("[{\"Name_\":\"请选择\"},{\"Name_\":\"广州市\"},{\"Name_\":\"深圳市\"}]"));
    }

    @Test
    void appendChecksTheNames() throws Exception {
        assertTrue(append("", "无简称有限公司").contains("客户简称不能为空！"));
        assertTrue(append("无全称", "").contains("客户全称不能为空！"));
        assertTrue(query("select * from cusinfo where ShortName_='无全称'").isEmpty());
    }

    @Test
    void aNameAlreadyTakenIsShownAsTyped() throws Exception {
        append("A&B <门市>", "A&B <门市>有限公司");
        String page = append("A&B <门市>乙", "A&B <门市>有限公司");
        // The name is compared as typed, and the message shows it escaped.
        assertTrue(page.contains("客户全称【A&amp;B &lt;门市&gt;有限公司】已存在"), page);
    }

    @Test
    void modifySavesTheChangeAndStopOrEableSwitchesIt() throws Exception {
        append("修改前", "修改测试有限公司", "Area1_", "广东省");
        String code = (String) customer("修改测试有限公司").get("Code_");
        String page = get("/forms/TFrmCusInfo.modify?code=" + code);
        // Opening a customer whose province is set offers that province's cities.
        assertTrue(page.contains("<option value=\"广州市\">"), "the province's cities are offered");
        page = post("/forms/TFrmCusInfo.modify", "opera", "modify", "code", code, "ShortName_", "修改后",
                "Name_", "修改测试有限公司", "Area1_", "广东省", "Area2_", "深圳市", "Contact_", "王五", "OutUPLevel_", "2");
        assertTrue(page.contains("资料修改成功") && page.contains("value=\"修改后\""), page);
        Map<String, Object> row = customer("修改测试有限公司");
        assertEquals("深圳市", row.get("Area2_"));
        assertEquals("王五", row.get("Contact_"));
        // A modify with an empty short name is refused, as an append is.
        assertTrue(post("/forms/TFrmCusInfo.modify", "opera", "modify", "code", code, "ShortName_", "").contains("客户简称不能为空！"));

        // forbid=false stops the customer and forbid=true enables it again, so the second call
        // restores it.
        page = get("/forms/TFrmCusInfo.stopOrEable?code=" + code + "&forbid=false");
        assertTrue(page.contains("该客户已成功停用！") && page.contains("使用状态：已停用"), page);
        assertTrue(get("/forms/TFrmCusInfo.stopOrEable?code=" + code + "&forbid=true").contains("该客户已成功启用！"));
    }

    @Test
    void updateStatusAndBatchStopOrEnableWorkOnTheTickedCustomers() throws Exception {
        append("批次一", "批次一有限公司");
        append("批次二", "批次二有限公司");
        String one = (String) customer("批次一有限公司").get("Code_");
        String two = (String) customer("批次二有限公司").get("Code_");
        assertTrue(post("/forms/TFrmCusInfo.updateStatus", "newStatus", "1").contains("您未选中任何一个客户"));
        // Each ticked customer is sent as code=flag; with flag false, both are put in force.
        String page = post("/forms/TFrmCusInfo.updateStatus", "newStatus", "1", "checkBoxName", one + "=false",
                "checkBoxName", two + "=false");
        assertTrue(page.contains("执行生效操作成功！"), page);
        assertEquals(true, customer("批次一有限公司").get("Final_"));
        // fnl 1 lists customers in force, which now includes 批次二.
        assertTrue(list("批次", "1", "0").contains("批次二"));
        // Sent with flag true and newStatus 1, the same customer is refused as already in force;
        // with newStatus 0, the next post undoes it.
        assertTrue(post("/forms/TFrmCusInfo.updateStatus", "newStatus", "1", "checkBoxName", one + "=true")
                .contains("不允许重复生效已生效的客户资料！"));
        assertTrue(post("/forms/TFrmCusInfo.updateStatus", "newStatus", "0", "checkBoxName", one + "=true")
                .contains("执行撤销操作成功！"));

        assertTrue(post("/forms/TFrmCusInfo.batchStopOrEnable", "opera", "1").contains("请先勾选客户，再执行此操作！"));
        assertTrue(post("/forms/TFrmCusInfo.batchStopOrEnable", "opera", "1", "checkBoxName", two + "=true")
                .contains("批次停用完成！"));
        // opera 1 stops the ticked customers, so 批次二 leaves the default list and shows only with
        // disable 1.
        assertEquals(true, customer("批次二有限公司").get("Disable_"));
        assertFalse(list("批次", "", "0").contains("批次二"));
        assertTrue(list("批次", "", "1").contains("批次二"));
    }

    @Test
    void repeatCusListsTheSameNameInTheAreaAndAddsOnConfirm() throws Exception {
        append("重名", "重名一有限公司", "Area1_", "福建省");
        String first = (String) customer("重名一有限公司").get("Code_");
        String page = append("重名", "重名二有限公司", "Area1_", "福建省");
        // A second customer with the same short name in the same province is held for
        // confirmation, the page links to the first customer's card, and nothing is saved yet.
        assertTrue(page.contains("重复客户确认") && page.contains("href=\"CusInfo?code=" + first + "&amp;"), page);
        assertTrue(query("select * from cusinfo where Name_='重名二有限公司'").isEmpty());
        // Confirming saves the customer held by the append above and opens it for editing, so the
        // two requests must run in this order.
        page = get("/forms/TFrmCusInfo.repeatCus?shortName=%E9%87%8D%E5%90%8D&opera=true");
        assertTrue(page.contains("修改客户资料"), page);
        assertEquals("重名", customer("重名二有限公司").get("ShortName_"));
    }

    @Test
    void createCorpNoGivesTheCustomerItsCorp() throws Exception {
        append("开帐套", "开帐套有限公司");
        String code = (String) customer("开帐套有限公司").get("Code_");
        get("/forms/TFrmCusInfo.createCorpNo?code=" + code);
        Map<String, Object> row = customer("开帐套有限公司");
        // Opening a corp stores a new corp number on the customer and adds that corp to ourinfo; a
        // second request is refused.
        assertFalse(((String) row.get("VineCorp_")).isEmpty());
        assertFalse(query("select * from ourinfo where CorpNo_='" + row.get("VineCorp_") + "'").isEmpty());
        assertTrue(get("/forms/TFrmCusInfo.createCorpNo?code=" + code).contains("不允许重复建立"));
        String card = get("/forms/CusInfo?code=" + code);
        assertTrue(card.contains("开通帐套：是") && card.contains("帐套编号：" + row.get("VineCorp_")), card);
    }

    @Test
    void cusInfoShowsTheMonthsTradeAndReceivables() throws Exception {
        append("对账", "对账有限公司");
        String code = (String) customer("对账有限公司").get("Code_");
        String today = java.time.LocalDate.now().toString();
        // Both rows are dated today, so they fall in the month shown: the BC row counts as the
        // month's sale and the AG row as its return, while the tranar row gives the receivable.
        execute("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,TOriAmount_,Status_) values "
                + "('100001','BC','BC001','" + today + "','" + code + "',300,1),('100001','AG','AG001','" + today + "','" + code + "',50,1)");
        execute("insert into tranar (CorpNo_,TBNo_,TBDate_,CusCode_,Amount_) values ('100001','BC001','" + today + "','" + code + "',300)");
        String card = get("/forms/CusInfo?code=" + code);
        // Counts and amounts print as decimals, so one sale shows as 1.0.
        assertTrue(card.contains("本月销售：笔数 1.0，金额 300.0") && card.contains("本月退货：笔数 1.0， 金额 50.0")
                && card.contains("应收账款：300.0"), card);
        assertTrue(get("/forms/CusInfo?code=nobody").contains("查不到此客户"));
    }

    @Test
    void cusInfoGoesBackOnlyToAPageOfThisSite() throws Exception {
        append("返回", "返回有限公司");
        String code = (String) customer("返回有限公司").get("Code_");
        // A relative url is kept as the back link; the full outside address below is dropped and
        // the card still renders.
        assertTrue(get("/forms/CusInfo?code=" + code + "&url=TFrmCusInfo.repeatCus").contains("<a href=\"TFrmCusInfo.repeatCus\">返回上一级</a>"));
        String card = get("/forms/CusInfo?code=" + code + "&url=https://www.example.com/");
        assertTrue(card.contains("客户简称：返回") && !card.contains("example.com"), card);
    }

    @Test
    void selectCusInfoPicksForThePageThatAsked() throws Exception {
        append("可选", "可选客户有限公司", "Area1_", "江苏省");
        String code = (String) customer("可选客户有限公司").get("Code_");
        // The customer is put in force and the credit-limit step is opened before the search, and
        // the pick link then leads to creditApplyAppendHead for that step.
        post("/forms/TFrmCusInfo.updateStatus", "newStatus", "1", "checkBoxName", code + "=false");
        get("/forms/TFrmCusCreditLimit.creditApplyAppendStep1");
        String page = post("/forms/SelectCusInfo", "submit", "search", "SearchText_", "可选", "MaxRecord_", "500");
        assertTrue(page.contains("<a href=\"TFrmCusCreditLimit.creditApplyAppendHead?code=" + code + "\">选择</a>"), page);
    }
}
