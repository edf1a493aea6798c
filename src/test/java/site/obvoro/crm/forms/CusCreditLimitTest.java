/*
 * Exercises customer credit limits through the TFrmCusCreditLimit pages, the credit services and
 * the change-record page. Records in cuscreditlimit are appended with Status_ 0, can be edited,
 * and are made effective or revoked through updateFinal. cusinfo.AllowAmount_ follows the
 * effective records whose effect date has come: a Type_ 1 (调整) sets a base and a Type_ 0 (增减) adds
 * to it. The helpers append through the form and press the page's buttons, and the dates are taken
 * from the current day so the effect-date rules hold whenever the tests run. Each test works on
 * its own customer because one customer's records accumulate.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** Customers' credit limits (TFrmCusCreditLimit, SvrCusCreditLimit) and the change record (FrmCreditChangeRecord). */
class CusCreditLimitTest extends TestHost {
    private static final String TODAY = LocalDate.now().toString();
    /**
     * LATER lies three days ahead, so a record effective then stays pending (Status_ 2) and does
     * not count yet. END is the end date that 增减 records require and 调整 records must leave empty.
     */
    private static final String LATER = LocalDate.now().plusDays(3).toString();
    private static final String END = LocalDate.now().plusDays(30).toString();

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','L101','额度甲有限公司','额度甲'),"
                + "('100001','L102','额度乙有限公司','额度乙'),('100001','L103','额度丙有限公司','额度丙')");
    }

    private static double allowAmount(String cusCode) throws Exception {
        // Reads cusinfo.AllowAmount_, the amount that the effective records produce.
        return ((Number) query("select AllowAmount_ from cusinfo where Code_='" + cusCode + "'").get(0).get("AllowAmount_")).doubleValue();
    }

    private static Map<String, Object> lastRecord(String cusCode) throws Exception {
        // The highest UID_ is taken as the record just appended, which the append helper returns.
        return query("select * from cuscreditlimit where CusCode_='" + cusCode + "' order by UID_ desc").get(0);
    }

    /** 新增额度 as its 保存 posts it; answers the record's UID_ (the page goes on to modifyCusCredit). */
    private static String append(String cusCode, String type, String effectDate, String endDate, String amount) throws Exception {
        String page = post("/forms/TFrmCusCreditLimit.appendCusCredit", "CusCode_", cusCode, "Type_", type,
                "EffectDate_", effectDate, "EndDate_", endDate, "AllowAmount_", amount, "Remark_", "备注" + amount, "opera", "append");
        // After saving, the form answers with the 修改额度 page showing the amount; updateFinal then
        // acts on that page.
        assertTrue(page.contains("修改额度") && page.contains("value=\"" + amount + "\""), page);
        return lastRecord(cusCode).get("UID_").toString();
    }

    /** The 生效 (Final_ false) or 撤销 (Final_ true) button of modifyCusCredit. */
    private static String updateFinal(String uid, boolean fnl) throws Exception {
        get("/forms/TFrmCusCreditLimit.modifyCusCredit?uid=" + uid);
        // The record's page is opened before the post, as if the button were pressed on it; opera
        // is "1" for 生效 and "0" for 撤销.
        return post("/forms/TFrmCusCreditLimit.updateFinal", "UID_", uid, "Final_", String.valueOf(fnl), "opera", fnl ? "0" : "1");
    }

    @Test
    void recordsAreAddedChangedMadeEffectiveListedAndExported() throws Exception {
        String uid = append("L101", "0", TODAY, END, "5000");
        String page = post("/forms/TFrmCusCreditLimit.modifyCusCredit", "UID_", uid, "Final_", "false", "AllowAmount_", "6000",
                "Remark_", "加到六千", "opera", "modify");
        // The edit keeps the record pending, so the page still offers 生效.
        assertTrue(page.contains("保存成功！") && page.contains(">生效</button>"), page);
        assertEquals(6000.0, ((Number) lastRecord("L101").get("AllowAmount_")).doubleValue());

        page = updateFinal(uid, false);
        assertTrue(page.contains("该客户授信额度已生效!") && !page.contains(">生效</button>"), page);
        // Once the record is made effective with today's date, the 6000 reaches cusinfo.
        assertEquals(6000.0, allowAmount("L101"));
        page = get("/forms/TFrmCusCreditLimit.setCredit?cusCode=L101");
        // The record list shows amount, state and type for each record, with a link to add
        // another.
        assertTrue(page.contains("<td>6000</td><td>已生效</td><td>增减</td>") && page.contains("appendCusCredit?cusCode=L101"), page);

        page = post("/forms/TFrmCusCreditLimit", "submit", "search", "SearchText_", "额度甲", "Code_", "", "Disable_", "false");
        // The search links the customer's amount to its record list, and the search text leaves
        // 额度乙 out.
        assertTrue(page.contains("setCredit?cusCode=L101\">6000</a>") && !page.contains("额度乙"), page);
        assertTrue(get("/forms/TFrmCusCreditLimit.detail?code=L101").contains("id=\"code\" name=\"code\" value=\"L101\""));
        page = post("/forms/TFrmCusCreditLimit.update", "code", "L101", "AllowAmount_", "7,500", "Credit_", "3", "Remark_", "老客户");
        // update parses "7,500" with its grouping comma as 7500.0 and names credit level 3 as 三星.
        assertTrue(page.contains("客户【额度甲】授信额度已修改为【7500.0】!信用等级为【三星】!") && page.contains("老客户"), page);
        assertEquals(7500.0, allowAmount("L101"));

        page = post("/forms/TFrmCusCreditLimit", "submit", "search", "SearchText_", "额度甲", "Code_", "", "Disable_", "false");
        // The export link is cut out of the search page and its HTML-escaped ampersands are
        // restored.
        String export = page.replaceAll("(?s).*href=\"(TFrmCusCreditLimit.export[^\"]+)\".*", "$1").replace("&amp;", "&");
        List<String> lines = xlsLines(getBytes("/forms/" + export));
        // The columns are code, short name, allowed 7500, available 7500, receivables 0, star
        // level 3 and remark.
        assertEquals(List.of("客户代码|客户简称|授信额度|可用额度|应收账款|信用星级|备注", "L101|额度甲|7500|7500|0|3|老客户"), lines);
    }

    @Test
    void pendingRevokedAndAdjustedRecordsSetTheAllowedAmount() throws Exception {
        String add = append("L102", "0", TODAY, END, "1000");
        updateFinal(add, false);
        String adjust = append("L102", "1", TODAY, "", "20000");
        updateFinal(adjust, false);
        // Trace: the 调整 sets 20000 and the effective 增减 of 1000 adds to it, so 20000 + 1000 =
        // 21000.
        assertEquals(21000.0, allowAmount("L102"), "增减 records add to the latest 调整");

        String pending = append("L102", "0", LATER, END, "700");
        String page = updateFinal(pending, false);
        assertTrue(page.contains("该客户授信额度待生效!") && page.contains(">撤销</button>"), page);
        // Status_ 2 marks a record made effective before its effect date, and the page offers 撤销
        // for it.
        assertEquals(2, lastRecord("L102").get("Status_"));
        assertEquals(21000.0, allowAmount("L102"), "a later effect date does not count yet");
        page = updateFinal(pending, true);
        assertTrue(page.contains("该客户授信额度已撤销！") && page.contains(">生效</button>"), page);
        // Revoking returns the record to Status_ 0, the state of a freshly appended record.
        assertEquals(0, lastRecord("L102").get("Status_"));

        page = updateFinal(adjust, true);
        assertTrue(page.contains("该客户授信额度已撤销！"), page);
        // 21000 drops to 1000 because, with the 调整 revoked, only the effective 增减 remains.
        assertEquals(1000.0, allowAmount("L102"), "revoking takes the amount back");
        get("/forms/TFrmCusCreditLimit.setCredit?cusCode=L102");
        page = post("/forms/TFrmCusCreditLimit.setCredit", "submit", "search", "Status_", "1", "Type_", "", "Date_From", "", "Date_To", "");
        // Status_ 1 filters to effective records, which lists the 增减 but no longer the revoked 调整.
        assertTrue(page.contains("modifyCusCredit?uid=" + add) && !page.contains("modifyCusCredit?uid=" + adjust), page);
    }

    @Test
    void aRecordMadeEffectiveKeepsItsOwnEffectDate() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','L105','额度戊有限公司','额度戊')");
        String later = append("L105", "0", LATER, END, "300");
        // another record's page opened in a second tab, then 生效 pressed on the first record's page
        append("L105", "0", TODAY, END, "100");
        // The post names the later-dated record directly after another record's page was opened.
        // The answer shows that the effect date is read from the posted UID_: LATER, hence pending
        // with Status_ 2 and no amount yet.
        String page = post("/forms/TFrmCusCreditLimit.updateFinal", "UID_", later, "Final_", "false", "opera", "1");
        assertTrue(page.contains("该客户授信额度待生效!"), page);
        assertEquals(2, query("select Status_ from cuscreditlimit where UID_=" + later).get(0).get("Status_"));
        assertEquals(0.0, allowAmount("L105"));
    }

    @Test
    void refusals() throws Exception {
        // Each case gives type, end date, amount and the expected refusal: a 调整 with an end date,
        // a 增减 without one, and a negative 调整.
        String[][] cases = {{"1", END, "100", "失效日期必须为空！"}, {"0", "", "100", "失效日期不允许空！"},
                {"1", "", "-5", "变更类型为调整时,信用额度不允许小于0！"}};
        for (String[] c : cases)
            assertTrue(post("/forms/TFrmCusCreditLimit.appendCusCredit", "CusCode_", "L103", "Type_", c[0], "EffectDate_", TODAY,
                    "EndDate_", c[1], "AllowAmount_", c[2], "opera", "append").contains(c[3]), c[3]);
        assertTrue(post("/forms/TFrmCusCreditLimit.appendCusCredit", "CusCode_", "L103", "Type_", "0", "EffectDate_", "",
                "EndDate_", END, "AllowAmount_", "1", "opera", "append").contains("生效日期不允许空！"));

        String first = append("L103", "0", TODAY, END, "100");
        String second = append("L103", "0", LATER, END, "200");
        // Moving the second record onto TODAY collides with the first, since a customer may have
        // only one record per effect date.
        assertTrue(callService("SvrCusCreditLimit.modify", "{\"head\":{\"UID_\":\"" + second + "\",\"EffectDate_\":\"" + TODAY + "\"}}")
                .contains("客户 L103 生效日期 " + TODAY + " 已存在授信额度，不允许修改！"));
        assertTrue(callService("SvrCusCreditLimit.download", "{\"head\":{\"UID_\":\"999999\"}}").contains("客户授信额度记录不存在！"));
        // With only this permission granted, updateFinal refuses. The property is JVM-wide, so
        // finally clears it.
        System.setProperty("user.permissions", "acc.data.input.insert");
        try {
            assertTrue(callService("SvrCusCreditLimit.updateFinal", "{\"head\":{\"UID_\":\"" + first + "\",\"Final_\":true,\"EffectDate_\":\""
                    + TODAY + "\"}}").contains("您没有授信额度生效权限，不允许生效！"));
        } finally {
            System.clearProperty("user.permissions");
        }
        assertEquals(0, lastRecord("L103").get("Status_"));

        assertTrue(post("/forms/TFrmCusCreditLimit.update", "code", "", "Credit_", "1").contains("客户代码为空，无法修改授信额度！"));
        assertTrue(callService("TAppCusInfo.UpdateAllowAmount", "{\"head\":{\"Code_\":\"NONE\",\"Credit_\":1}}").contains("客户不存在：NONE"));
        // Star levels go up to five, so Credit_ 6 is refused.
        assertTrue(callService("TAppCusInfo.UpdateAllowAmount", "{\"head\":{\"Code_\":\"L103\",\"Credit_\":6}}")
                .contains("信用星级只能是未评级或一星至五星！"));
        assertTrue(callService("SvrCreditChangeRecord.detail", "{\"head\":{}}").contains("日期不允许为空！"));
        // A search that gives only an end date is refused for the missing start.
        assertTrue(callService("SvrCreditChangeRecord.search", "{\"head\":{\"dateTo\":\"" + TODAY + "\"}}").contains("起始日期不允许为空！"));
    }

    @Test
    void changeRecordSumsTheUsersChangesByDay() throws Exception {
        String yesterday = LocalDate.now().minusDays(1).toString();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','L104','变更丁有限公司','变更丁')");
        // Trace: yesterday's effective 300 row is by AppUser_ 100001001 and counts, while today's
        // 900 row is by 100001002 and does not. The two appends below add 400 and 5000 today.
        execute("insert into cuscreditlimit (CorpNo_,CusCode_,Type_,Status_,Final_,EffectDate_,AllowAmount_,Remark_,AppUser_,AppDate_) values "
                + "('100001','L104',0,1,1,'" + yesterday + "',300,'昨天','100001001','" + yesterday + " 09:00:00'),"
                + "('100001','L104',1,0,0,'" + TODAY + "',900,'别人录的','100001002',now())");
        append("L104", "0", TODAY, END, "400");
        append("L104", "1", LATER, "", "5000");

        String page = post("/forms/FrmCreditChangeRecord", "submit", "search", "SearchText_", "变更丁", "dateFrom", yesterday, "dateTo", TODAY);
        // So yesterday shows 300 over one record, today shows 400 + 5000 = 5400 over two, and the
        // total is 300 + 5400 = 5700.0.
        assertTrue(page.contains("<td>" + yesterday + "</td><td style=\"text-align:center\">300</td><td style=\"text-align:center\">1</td>")
                && page.contains("<td>" + TODAY + "</td><td style=\"text-align:center\">5400</td><td style=\"text-align:center\">2</td>")
                && page.contains("总金额：<strong>5700.0</strong>"), page);

        page = post("/forms/FrmCreditChangeRecord.detail", "submit", "search", "date", TODAY, "SearchText_", "变更丁");
        // The detail groups by entry day, so the 调整 dated LATER still appears under today, while
        // the other user's row and yesterday's row are left out.
        assertTrue(page.contains("变更丁 增减（未生效），生效日期 " + TODAY + "：备注400")
                && page.contains("变更丁 调整（未生效），生效日期 " + LATER + "：备注5000") && page.contains("admin")
                && !page.contains("别人录的") && !page.contains("昨天"), page);
    }
}
