/*
 * Exercises the downstream-merchant pages: listing and exporting link cards, making customers from
 * them and moving their area. It also covers activating, relinking, sharing and unlinking cards,
 * monthly order counts, and sharing brands and product classes. It ends with exports sorted by
 * last mall login. Several actions name no card and act on the one that the last detail or
 * selection request opened in the session.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 下游商家管理 (TFrmVineLinkReg, AdminServices.TAppLinkCard). */
class VineLinkRegTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // Two downstream corps with manager phones; the customer made from LK300001 gets the first
        // phone as its mobile, and the login export matches on it.
        execute("insert into ourinfo (CorpNo_,ShortName_,Name_,ManagerPhone_) values ('300001','下游渔具店','下游渔具店有限公司','13500001111'),"
                + "('300002','下游钓具行','下游钓具行有限公司','13500002222')");
        // LK300001 is in force with area 华东 and no password; LK300002 is not yet in force and
        // needs password 8888 to activate.
        execute("insert into linkcard (CorpNo_,CardNo_,CusCode_,CusArea_,Final_,SupPassword_,AppDate_) values "
                + "('100001','LK300001','300001','华东',1,'',now()),('100001','LK300002','300002','',0,'8888',now())");
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','L900','钓具行客户','钓具行客户'),('100001','L901','另一客户','另一客户')");
    }

    private static Map<String, Object> card(String cardNo) throws Exception {
        return query("select * from linkcard where CardNo_='" + cardNo + "'").get(0);
    }

    @Test
    void merchantsAreListedAndBecomeCustomers() throws Exception {
        // Final_ true leaves out LK300002, which is not yet in force.
        String page = post("/forms/TFrmVineLinkReg", "submit", "search", "SearchText_", "下游", "Final_", "true", "CusArea_", "*");
        assertTrue(page.contains("LK300001") && page.contains("下游渔具店") && !page.contains("LK300002"), page);
        String export = page.replaceAll("(?s).*href=\"(TFrmVineLinkReg\\.export\\?[^\"]*)\".*", "$1").replace("&amp;", "&");
        // The downstream customer column is empty because no customer has been made from the card
        // yet.
        assertEquals(List.of("互联卡号|下游帐套|帐套简称|下游客户|所属区域|已生效", "LK300001|300001|下游渔具店||华东|true"), xlsLines(getBytes("/forms/" + export)));

        // Each ticked card is sent as corp=area=card.
        page = post("/forms/TFrmVineLinkReg.appendCusInfo", "checkBoxName", "300001=华东=LK300001");
        assertTrue(page.contains("下游商家【300001，】已成功建立客户资料！"), page);
        Map<String, Object> cus = query("select * from cusinfo where VineCorp_='300001'").get(0);
        // The new customer takes the corp's short name, the manager phone as its mobile, the
        // card's area as its sales area and the card number, and the card records the customer's
        // code back.
        assertEquals(List.of("下游渔具店", "13500001111", "华东", "LK300001"), List.of(cus.get("ShortName_"), cus.get("Mobile_"), cus.get("SalesArea_"), cus.get("CardNo_")));
        assertEquals(cus.get("Code_"), card("LK300001").get("DownCusCode_"));
        assertTrue(post("/forms/TFrmVineLinkReg.appendCusInfo", "checkBoxName", "300001=华东=LK300001").contains("已有客户资料"));
        assertTrue(post("/forms/TFrmVineLinkReg.appendCusInfo").contains("请先选择您要建立客户资料的互联卡！"));

        // The first post only selects the card; the save posts below act on it.
        post("/forms/TFrmVineLinkReg.moveCusArea", "checkBoxName", "300001=华东=LK300001");
        assertTrue(post("/forms/TFrmVineLinkReg.moveCusArea", "opera", "save", "NewCusArea_", "*").contains("请先选择一个客户所处区域！"));
        // Gives 华南 to another card before LK300001 is moved there.
        execute("update linkcard set CusArea_='华南' where CardNo_='LK300002'");
        assertTrue(post("/forms/TFrmVineLinkReg.moveCusArea", "opera", "save", "NewCusArea_", "华南").contains("所属区域移动到 华南"));
        assertEquals("华南", card("LK300001").get("CusArea_"));
    }

    @Test
    void cardsAreActivatedLinkedSharedCountedAndUnlinked() throws Exception {
        // Index 5 holds the password, so the next step swaps 1234 for 8888 without rebuilding the
        // array.
        String[] active = {"opera", "active", "CardNo_", "LK300002", "SupPassword_", "1234", "DownCusCode_", "L901"};
        assertTrue(post("/forms/TFrmVineLinkReg.activeCard", active).contains("激活密码错误"));
        active[5] = "8888";
        assertTrue(post("/forms/TFrmVineLinkReg.activeCard", active).contains("此互联卡 LK300002 已成功激活"));
        assertTrue(post("/forms/TFrmVineLinkReg.activeCard", active).contains("不允许重复激活"));
        // Activation puts the card in force and links it to L901.
        assertEquals(List.of(true, "L901"), List.of(card("LK300002").get("Final_"), card("LK300002").get("DownCusCode_")));

        // The detail page opens LK300002 for the setCusInfo, share, getdeInfo and delLinkCard
        // requests that follow.
        String page = get("/forms/TFrmVineLinkReg.detail?cardNo=LK300002");
        assertTrue(page.contains("value=\"下游钓具行\"") && page.contains("已互联"), page);
        assertTrue(post("/forms/TFrmVineLinkReg.setCusInfo", "opera", "save", "DownCusCode_", "L900").contains("此卡已成功设置互联客户！"));
        // Relinking to L900 writes corp 300002 on L900 and clears it from L901.
        assertEquals(List.of(Map.of("Code_", "L900", "VineCorp_", "300002"), Map.of("Code_", "L901", "VineCorp_", "")),
                query("select Code_,VineCorp_ from cusinfo where Code_ in ('L900','L901') order by Code_"));
        page = post("/forms/TFrmVineLinkReg.share", "opera", "save", "CusDownload_", "true", "SupDownload_", "false", "CardDownload_", "true");
        assertTrue(page.contains("资料分享设置成功！"), page);
        assertEquals(List.of(true, false, true), List.of(card("LK300002").get("CusDownload_"), card("LK300002").get("SupDownload_"),
                card("LK300002").get("CardDownload_")));

        // L900, now linked, has two orders in force and one draft today; OD-LK4 belongs to L901
        // and is not counted.
        execute("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_) values ('100001','OD','OD-LK1',curdate(),'L900',1),"
                + "('100001','OD','OD-LK2',curdate(),'L900',0),('100001','OD','OD-LK3',curdate(),'L900',1),('100001','OD','OD-LK4',curdate(),'L901',1)");
        String ym = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMM"));
        // Tags become |, so adjacent cells read as M||2||1 for the month M, the in-force count and
        // the draft count.
        assertTrue(get("/forms/TFrmVineLinkReg.getdeInfo").replaceAll("<[^>]*>", "|").contains(ym + "||2||1"), "2 in force, 1 draft");

        assertTrue(get("/forms/TFrmVineLinkReg.delLinkCard").contains("已成功解除互联卡 LK300002 的对接关系"));
        // Unlinking deletes the card and clears the corp from its customer.
        assertTrue(query("select * from linkcard where CardNo_='LK300002'").isEmpty());
        assertEquals("", query("select VineCorp_ from cusinfo where Code_='L900'").get(0).get("VineCorp_"));
    }

    @Test
    void cardsShowTheirTypePasswordEndDateAndCustomer() throws Exception {
        // A card of type 2 with a password, an end date and L901 as its customer.
        execute("insert into linkcard (CorpNo_,CardNo_,CusCode_,DownCusCode_,CardType_,CusPassword_,AccEndDate_,Final_) values "
                + "('100001','LK300009','300009','L901',2,'5566','2027-03-31',1)");
        // Searched with an iPhone user agent, the list shows the card type as a label.
        assertTrue(get("/forms/TFrmVineLinkReg?submit=search&SearchText_=LK300009", "User-Agent", "iPhone").contains("红卡（受控）"));
        String page = get("/forms/TFrmVineLinkReg.detail?cardNo=LK300009");
        assertTrue(page.contains("value=\"5566\"") && page.contains("value=\"2027-03-31\""), page);
        // setCusInfo shows the customer of the card the detail page opened, so L901 appears by
        // name.
        assertTrue(get("/forms/TFrmVineLinkReg.setCusInfo").contains("value=\"另一客户\""));
    }

    @Test
    void brandsAndClassesAreSharedWithMerchants() throws Exception {
        // insert ignore leaves an existing brand row in place instead of failing.
        execute("insert ignore into brand (CorpNo_,Brand_) values ('100001','钓王')");
        get("/forms/TFrmVineLinkReg.detail?cardNo=LK300001");
        assertTrue(get("/forms/TFrmVineLinkReg.setShareBrand?cardNo=LK300001").contains("value=\"钓王\">"));
        execute("insert into PartInfo (CorpNo_,Code_,Class1_) values ('100001','LKP1','钓竿类'),('100001','LKP2','浮漂类')");
        // saveClassInfo answers plain text naming the class.
        assertEquals("【钓竿类】 授权成功！", post("/forms/TFrmVineLinkReg.saveClassInfo", "class1", "钓竿类", "accredit", "true"));
        post("/forms/TFrmVineLinkReg.saveClassInfo", "class1", "浮漂类", "accredit", "true");
        assertTrue(get("/forms/TFrmVineLinkReg.setShareClass").contains("value=\"钓竿类\" checked"));
        // After the move, 浮漂类 comes before 钓竿类 by It_.
        assertTrue(get("/forms/TFrmVineLinkReg.moveClass?tarClass=钓竿类&srcClass=浮漂类").contains("移动成功！"));
        assertEquals(List.of("浮漂类", "钓竿类"), query("select Class1_ from cus_share_class where Class1_ in ('钓竿类','浮漂类') order by It_")
                .stream().map(r -> r.get("Class1_")).toList());
    }

    @Test
    void aClassMovesUpByItsLinkOnThePage() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Class1_) values ('100001','LKP3','鱼线类'),('100001','LKP4','鱼钩类')");
        post("/forms/TFrmVineLinkReg.saveClassInfo", "class1", "鱼线类", "accredit", "true");
        post("/forms/TFrmVineLinkReg.saveClassInfo", "class1", "鱼钩类", "accredit", "true");
        String page = get("/forms/TFrmVineLinkReg.setShareClass");
        // Pulls the href of the 上移 link whose srcClass is 鱼钩类, URL-encoded in UTF-8 as the page
        // writes it.
        String up = page.replaceAll("(?s).*<a class='upDown' href='([^']+srcClass=" + URLEncoder.encode("鱼钩类", StandardCharsets.UTF_8)
                + ")'>上移</a>.*", "$1");
        assertTrue(get("/forms/" + up).contains("移动成功！"), page);
        // Moving up 鱼钩类, which was shared after 鱼线类, puts it first.
        assertEquals(List.of("鱼钩类", "鱼线类"), query("select Class1_ from cus_share_class where Class1_ in ('鱼线类','鱼钩类') order by It_")
                .stream().map(r -> r.get("Class1_")).toList());
    }

    @Test
    void exportsTellMerchantsByTheirLastMallLogin() throws Exception {
        // A mall login from the first merchant's manager phone.
        execute("insert into mall_user_client (Mobile_,ClientIP_,Country_,Region_,City_,Isp_,LoginTime_) values "
                + "('13500001111','10.2.2.2','中国','广东','深圳','电信','2026-12-01 10:00:00')");
        try {
            assertTrue(get("/forms/TFrmVineLinkReg").contains("TFrmVineLinkReg.exportCusNotLogin"));
            String used = String.join("\n", xlsLines(getBytes("/forms/TFrmVineLinkReg.exportCusUseClient")));
            // The row joins the card with its last login time, IP, region, city and network
            // provider; the country is not among the cells.
            assertTrue(used.contains("LK300001|300001|下游渔具店|13500001111|2026-12-01 10:00:00|10.2.2.2|广东|深圳|电信"), used);
            String notLogin = String.join("\n", xlsLines(getBytes("/forms/TFrmVineLinkReg.exportCusNotLogin")));
            // The never-logged-in export keeps its header but leaves out LK300001, which has a
            // login.
            assertTrue(notLogin.startsWith("互联卡号|下游帐套|帐套简称|负责人手机") && !notLogin.contains("LK300001"), notLogin);
        } finally {
            // Removed in finally so the login does not reach the other tests.
            execute("delete from mall_user_client where Mobile_='13500001111'");
        }
    }
}
