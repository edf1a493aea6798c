/*
 * Drives the retail-member customer pages over HTTP against a host started once for the class,
 * checking both the returned HTML and the database rows behind it. Each test first makes customers
 * through the member append form. It then reads cusinfo, vipcard and related tables directly to
 * confirm what the page reported. Rows written by one test may still be there in another, so each
 * test uses its own short names and mobile numbers; reusing a mobile would trip the
 * duplicate-member check.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 会员档案管理 (TFrmCusInfo1, CrmServices.TAppCusInfo1) and the members' map (VipCardPosition). */
class CusInfo1Test extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
    }

    /**
     * Posts the member append form with a fixed price level of 2 and a discount of 0.95, and
     * builds the full name by adding a suffix to the short name. It answers the response page so
     * that callers can check its messages. An empty short name is sent as is, which lets one test
     * reach the empty-name refusal.
     */
    private static String append(String shortName, String mobile) throws Exception {
        return post("/forms/TFrmCusInfo1.append", "opera", "append", "ShortName_", shortName, "Name_", shortName + "店",
                "Mobile_", mobile, "OutUPLevel_", "2", "Discount_", "0.95");
    }

    /**
     * Takes the first corp 100001 row with that short name. get(0) throws when no row matches, so
     * callers use it only after an append or modify has succeeded.
     */
    private static Map<String, Object> cus(String shortName) throws Exception {
        return query("select * from cusinfo where CorpNo_='100001' and ShortName_='" + shortName + "'").get(0);
    }

    @Test
    void retailCustomersComeWithTheirMemberAndAreListedChangedAndExported() throws Exception {
        String page = append("会员门店甲", "13600001111");
        // The server assigns the code, so the test reads it back from the row before it can check
        // the page message against it.
        String code = (String) cus("会员门店甲").get("Code_");
        assertTrue(page.contains("客户代码：" + code), page);
        // Appending through this form leaves SalesMode_ at 1. It also makes exactly one vipcard
        // row, named after the short name and marked as default.
        assertEquals(1, cus("会员门店甲").get("SalesMode_"));
        assertEquals(List.of(Map.of("Name_", "会员门店甲", "Default_", true)),
                query("select Name_,Default_ from vipcard where CusCode_='" + code + "'"));
        // A second append with the same mobile is refused by the member check. The next assertion
        // shows that the customer row is not kept either.
        assertTrue(append("会员门店乙", "13600001111").contains("会员电话号码【13600001111】已存在"), "the member can't be made");
        assertTrue(query("select * from cusinfo where ShortName_='会员门店乙'").isEmpty(), "so neither is the customer");
        assertTrue(append("", "").contains("客户简称不能为空！"));

        // Modify takes the code in the query string and the new values as form fields. Because the
        // short name changes, later reads use the new name.
        page = post("/forms/TFrmCusInfo1.modify?code=" + code, "opera", "modify", "ShortName_", "会员门店甲改", "Name_", "会员门店甲店",
                "Contact_", "老王", "Mobile_", "13600001111", "OutUPLevel_", "4");
        assertTrue(page.contains("零售会员【" + code + "】资料修改成功！"), page);
        assertEquals(List.of("老王", 4), List.of(cus("会员门店甲改").get("Contact_"), cus("会员门店甲改").get("OutUPLevel_")));

        page = post("/forms/TFrmCusInfo1", "submit", "search", "searchText", "会员门店");
        assertTrue(page.contains("会员门店甲改") && page.contains("TFrmVipCard?cusCode=" + code), page);
        // The export link is cut out of the result page with a regex, and its escaped &amp; is
        // turned back into &, so the request reuses the search parameters the page carries.
        String export = page.replaceAll("(?s).*href=\"(TFrmCusInfo1\\.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        var lines = xlsLines(getBytes("/forms/" + export));
        // xlsLines gives one string per row, with cells joined by '|'. The expected row holds the
        // code, the new short name, the mobile, level 4 set by modify and the discount 0.95 set by
        // append.
        assertTrue(lines.contains(code + "|会员门店甲改|13600001111|4|admin|0.95|0|false|1"), lines.toString());
    }

    @Test
    void aSearchThatFindsNoMemberOffersToMakeTheCustomer() throws Exception {
        // The search text contains &, < and >. The page must HTML-escape them in the message and
        // URL-encode them as UTF-8, with spaces as +, in the link that offers to create the
        // customer on the plain customer form.
        String page = post("/forms/TFrmCusInfo1", "submit", "search", "searchText", "A&B <分店>");
        assertTrue(page.contains("找不到【A&amp;B &lt;分店&gt;】，请重新查询，或直接"
                + "<a href=\"TFrmCusInfo.append?text=A%26B+%3C%E5%88%86%E5%BA%97%3E\">建立此客户</a>！"), page);
    }

    @Test
    void aMemberMadeWithAnAddressIsOnTheMap() throws Exception {
        // Area4_ carries the select's placeholder value. The expected address leaves it out and
        // joins only the three real areas and the street.
        post("/forms/TFrmCusInfo1.append", "opera", "append", "ShortName_", "地址会员", "Name_", "地址会员店", "Mobile_", "13600007777",
                "Area1_", "浙江省", "Area2_", "杭州市", "Area3_", "西湖区", "Area4_", "请选择", "Area5_", "文三路1号");
        String json = get("/forms/TFrmCusInfo1.getPositionList");
        assertTrue(json.matches(".*\"longitude\":\"120.130203\",\"latitude\":\"30.259324\",\"code\":\"\\d+\",\"address\":\"浙江省杭州市西湖区文三路1号\",\"contact\":\"地址会员\".*"), json);
    }

    @Test
    void membersAreMadeEffectiveStoppedAndGivenSalesAndCategory() throws Exception {
        append("会员门店丙", "13600002222");
        String code = (String) cus("会员门店丙").get("Code_");
        // checkBoxName pairs a code with its current effective flag. Sending false with newStatus
        // 1 makes the customer effective, and sending true again is refused as a repeat.
        assertTrue(post("/forms/TFrmCusInfo1.updateStatus", "checkBoxName", code + "=false", "newStatus", "1").contains("执行生效操作成功！"));
        assertTrue(post("/forms/TFrmCusInfo1.updateStatus", "checkBoxName", code + "=true", "newStatus", "1").contains("不允许重复生效已生效的客户资料！"));
        // With no checkBoxName at all, the request is refused with a message instead of succeeding
        // with nothing done.
        assertTrue(post("/forms/TFrmCusInfo1.updateStatus", "newStatus", "1").contains("您未选中任何一个客户"));
        assertTrue(get("/forms/TFrmCusInfo1.stopOrEable?code=" + code + "&forbid=false").contains("该客户已成功停用！"));
        assertEquals(List.of(true, true), List.of(cus("会员门店丙").get("Final_"), cus("会员门店丙").get("Disable_")));

        assertTrue(get("/forms/TFrmCusInfo1.registResbusiness?cusCode=" + code).contains("该客户当前还没有责任业务！"));
        get("/forms/TFrmCusInfo1.appendSales?code=" + code);
        assertTrue(post("/forms/TFrmCusInfo1.appendSales", "opera", "appendSales", "Level_", "1", "SalesCode_", "100001001").contains("业务人员添加成功"));
        // Posting the same salesperson twice is refused, and the delete that follows removes the
        // single entry.
        assertTrue(post("/forms/TFrmCusInfo1.appendSales", "opera", "appendSales", "Level_", "1", "SalesCode_", "100001001").contains("您已添加过该业务人员"));
        assertTrue(get("/forms/TFrmCusInfo1.deleteSales?salesCode=100001001&cusCode=" + code).contains("责任业务100001001删除成功！"));

        // A category under parent 1001 is inserted directly so that moveCategory has a target; its
        // code starts with the parent code.
        execute("insert into objtype (CorpNo_,Code_,Name_) values ('100001','10019101','门店会员')");
        // Posting the ticked customer with categoryTag cus1 lists the categories under 1001. The
        // GET with moveTag=true then moves that ticked customer into 10019101.
        assertTrue(post("/forms/TFrmCusInfo1.moveCategory", "checkBoxName", code + "=true", "PCode", "1001", "categoryTag", "cus1").contains("门店会员"));
        get("/forms/TFrmCusInfo1.moveCategory?PCode=10019101&moveTag=true");
        assertEquals("10019101", cus("会员门店丙").get("ObjType_"));
    }

    @Test
    void importMakesMembersAndReportsRefusedRows() throws Exception {
        // The second data row sets the price setting to 1, and that is the row the import refuses.
        byte[] xls = sheet(new String[] { "客户简称", "客户全称", "手机", "取价设置" },
                new String[] { "导入会员甲", "导入会员甲店", "13600003333", "2" },
                new String[] { "批发价会员", "批发价会员店", "13600004444", "1" });
        String page = postFiles("/forms/TFrmCusInfo1.importExcel", new String[] { "importFile", "true" }, "file1", "vip.xls", xls);
        assertTrue(page.contains(",导入会员甲]导入成功！") && page.contains("会员简称 批发价会员 取价设置有误"), page);
        assertEquals(1, query("select * from vipcard where Phone_='13600003333'").size());
        // The fail export repeats the full import header and holds only the refused row. Columns
        // the sheet did not supply are left empty.
        assertEquals(List.of("客户简称|客户全称|主要联系人|手机|电话|省份|城市|县区|详细地址|取价设置|币别|主责业务|销货取上次交易价|备注",
                "批发价会员|批发价会员店||13600004444||||||1||||"), xlsLines(getBytes("/forms/TFrmCusInfo1.resultExport?type=fail")));
    }

    @Test
    void mapShowsTheMembersWithCoordinates() throws Exception {
        // The customer and two members are written directly so that only one member has
        // coordinates. SalesMode_ 1 matches what the member form writes.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesMode_) values ('100001','M900','地图门店','地图门店',1)");
        execute("insert into vipcard (CorpNo_,Code_,CusCode_,Name_,Phone_,Status_,Address_,Longitude_,Latitude_) values "
                + "('100001','MAP1','M900','有坐标','13600005555',1,'深圳南山','113.93','22.53'),"
                + "('100001','MAP2','M900','无坐标','13600006666',1,'深圳福田',null,null)");
        assertTrue(get("/forms/TFrmCusInfo1.hotmap").contains("使用中会员数量："));
        String json = get("/forms/TFrmCusInfo1.getPositionList");
        // Only the member with coordinates appears in the position list. The member whose
        // longitude and latitude are null is left out.
        assertTrue(json.contains("\"code\":\"MAP1\"") && json.contains("\"longitude\":\"113.93\"") && !json.contains("MAP2"), json);
    }
}
