/*
 * Drives the member-card pages of a running host over HTTP and checks both the HTML they return
 * and the rows they leave in the database. One retail customer, V100, is inserted before all
 * tests. Each test registers its own member through register, using a mobile number no other test
 * uses. Many requests carry no card code and act on the card the previous request opened, so the
 * order of get and post calls within a test matters. card reads a stored row back for the
 * assertions.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 客户会员维护 (TFrmVipCard, TAppVipCard), member birthdays, the member picker and the member card. */
class VipCardTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // Retail customer V100 under corp 100001 with discount 0.9; register opens its card page,
        // and the list and member card pages show its name.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesMode_,Discount_) values ('100001','V100','零售门市','零售门市',1,0.9)");
    }

    /** Registers a member of the retail customer V100 through the page, and answers its card number. */
    private static String register(String name, String mobile, String... more) throws Exception {
        get("/forms/TFrmVipCard?cusCode=V100");
        // Fields sent with every registration: the caller's name and mobile, then fixed values for
        // sex, level, status, offer type, points rate and exchange threshold. The offer test
        // checks that disAcountType 0, IntegralRate_ 1 and Exchange_ 100 are stored as sent.
        String[] fields = {"opera", "modify", "Name_", name, "Phone_", mobile, "Sex_", "1", "Level_", "0", "Status_", "1",
                "disAcountType", "0", "IntegralRate_", "1", "Exchange_", "100"};
        // Appends the caller's extra pairs after the defaults, keeping the flat name, value, name,
        // value layout that post takes.
        String[] all = java.util.stream.Stream.concat(java.util.Arrays.stream(fields), java.util.Arrays.stream(more)).toArray(String[]::new);
        String page = post("/forms/TFrmVipCard.append", all);
        // Registration must report success; otherwise the assertion fails with the whole page as
        // its message.
        assertTrue(page.contains("增加会员卡资料成功！"), page);
        // Finds the new card by mobile. Status_<2 leaves out replaced cards, which get Status_ 2
        // (see the replacement test), so an old card with the same mobile is not picked.
        return (String) query("select Code_ from vipcard where Phone_='" + mobile + "' and Status_<2").get(0).get("Code_");
    }

    /**
     * Reads the full vipcard row for a code; get(0) throws IndexOutOfBoundsException when there is
     * no such card, which fails the test.
     */
    private static Map<String, Object> card(String code) throws Exception {
        return query("select * from vipcard where Code_='" + code + "'").get(0);
    }

    @Test
    void membersAreRegisteredGeocodedListedChangedAndExported() throws Exception {
        // Sends province, city, district and street but no Area4_, plus a birthday.
        String code = register("李四", "13900002222", "Area1_", "广东省", "Area2_", "深圳市", "Area3_", "南山区", "Area5_", "科技园1号",
                "BirthDay_", "1990-05-01");
        Map<String, Object> row = card(code);
        // Address_ is Area1_, Area2_, Area3_ and Area5_ joined with no separator. The next check
        // covers the district's coordinates, the name's initials as PYCode_, and the owning
        // customer.
        assertEquals("广东省深圳市南山区科技园1号", row.get("Address_"));
        // 南山区 in the geocoding's table
        assertEquals(List.of("113.930478", "22.533191", "LS", "V100"), List.of(row.get("Longitude_"), row.get("Latitude_"), row.get("PYCode_"),
                row.get("CusCode_")));
        // Reusing the mobile of the card just made is refused even under a different name.
        String page = post("/forms/TFrmVipCard.append", "opera", "modify", "Name_", "重复", "Phone_", "13900002222", "disAcountType", "0");
        assertTrue(page.contains("会员电话号码【13900002222】已存在，不允许重复建立资料"), page);
        // A three-digit mobile fails the number format check.
        assertTrue(post("/forms/TFrmVipCard.append", "opera", "modify", "Name_", "短号", "Phone_", "139").contains("请输入正确的手机号码！"));

        // Searching by LS, the stored PYCode_, finds the member and shows its customer's name.
        page = post("/forms/TFrmVipCard", "submit", "search", "SearchText_", "LS");
        assertTrue(page.contains("李四") && page.contains("零售门市"), page);
        // Cuts the export link out of the result page, with (?s) so the match spans lines, and
        // turns &amp; back into & so the query string can be requested.
        String export = page.replaceAll("(?s).*href=\"(TFrmVipCard\\.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        // The export, read back as lines with fields joined by |, must hold the member's row:
        // code, mobile, name, customer, then four numeric fields.
        assertTrue(xlsLines(getBytes("/forms/" + export)).contains(code + "|13900002222|李四|零售门市|1|0|1|0|"));

        // Blanks Area1_ to Area4_ and does not send Area5_.
        page = post("/forms/TFrmVipCard.modify?code=" + code, "opera", "modify", "Name_", "李四海", "Phone_", "13900002222",
                "Area1_", "", "Area2_", "", "Area3_", "", "Area4_", "", "Remark_", "老客户");
        assertTrue(page.contains("会员资料修改成功！"), page);
        // After the change Address_ holds only the kept street, and PYCode_ follows the new name,
        // going from LS to LSH.
        assertEquals(List.of("李四海", "LSH", "老客户", "科技园1号"), List.of(card(code).get("Name_"), card(code).get("PYCode_"), card(code).get("Remark_"),
                card(code).get("Address_")));
        // setDefault takes no code; it marks the card last opened, here by the modify request, as
        // the default retail member.
        assertTrue(get("/forms/TFrmVipCard.setDefault").contains("成功设置为默认零售会员！"));
        // The default is stored in option BEDefaultVipCard as the card code.
        assertEquals(code, query("select Value_ from options where Code_='BEDefaultVipCard'").get(0).get("Value_"));
        assertTrue(get("/forms/TFrmVipCard.appendDef").contains("登记会员卡"), "the default retail customer opens the register page");
    }

    @Test
    void aCardKeepsItsMakerForItsPageAndTheListFilter() throws Exception {
        String code = register("郑一", "13900009999");
        // The modify page names the maker, user 100001001 shown as admin, as a link to that user's
        // page.
        assertTrue(get("/forms/TFrmVipCard.modify?code=" + code).contains("建档人员：<a href=\"UserInfo?code=100001001\">admin</a>"));
        // Filtering the list by that maker keeps the card; another user code in the next request
        // hides it.
        assertTrue(post("/forms/TFrmVipCard", "submit", "search", "SearchText_", "郑一", "AppUser_", "100001001").contains("13900009999"));
        assertTrue(!post("/forms/TFrmVipCard", "submit", "search", "SearchText_", "郑一", "AppUser_", "100001002").contains("13900009999"));
    }

    @Test
    void pointsAreAdjustedListedAndClearedOnce() throws Exception {
        String code = register("王五", "13900003333");
        // Adds 150 points with a remark; the message shows the amount as a decimal, 150.0.
        String page = post("/forms/TFrmVipCard.vipIntegralAdjustment?code=" + code, "opera", "save", "Values_", "150", "Remark_", "开卡赠送");
        assertTrue(page.contains("新增调整积分【150.0】"), page);
        // These adjustments name no card and act on the one opened above; an adjustment of zero is
        // refused.
        assertTrue(post("/forms/TFrmVipCard.vipIntegralAdjustment", "opera", "save", "Values_", "0").contains("调整积分不能为零！"));
        post("/forms/TFrmVipCard.vipIntegralAdjustment", "opera", "save", "Values_", "-20");
        // 150 added, then 20 taken away: 150 - 20 = 130.
        assertEquals(130, card(code).get("Values_"));
        page = get("/forms/TFrmVipCard.showIntegralDetail?code=" + code);
        // The detail lists the adjustment by its remark and by its kind.
        assertTrue(page.contains("开卡赠送") && page.contains("积分调整"), page);

        // The rate is written straight to the table: at rate 20 with Exchange_ 100 the exchange
        // check lists the card, and at rate 1 it does not.
        execute("update vipcard set IntegralRate_=20 where Code_='" + code + "'");
        assertTrue(get("/forms/TFrmVipCard.checkExchangeError").contains("王五"), "20 points a yuan over 100 is too many");
        // UseValues_ 30 is set as well, so the clearing below has used points to reset.
        execute("update vipcard set IntegralRate_=1,UseValues_=30 where Code_='" + code + "'");
        assertTrue(!get("/forms/TFrmVipCard.checkExchangeError").contains("王五"));
        // clearIntegral takes no card or customer and clears the usable cards, this one included.
        assertTrue(get("/forms/TFrmVipCard.clearIntegral").contains("所有可用会员卡积分已经全部清零！"));
        assertEquals(List.of(0, 0), List.of(card(code).get("Values_"), card(code).get("UseValues_")));
        // Exactly one detail row with the yearly clearing remark is written for the card.
        assertEquals(1, query("select * from VipCardD where CardNo_='" + code + "' and Remark_='会员卡年度积分清零'").size());
    }

    @Test
    void clearingRecordsTheRemainingPoints() throws Exception {
        String code = register("冯二", "13900001212");
        post("/forms/TFrmVipCard.vipIntegralAdjustment?code=" + code, "opera", "save", "Values_", "150", "Remark_", "开卡赠送");
        // 150 points with 30 used leave 120.
        execute("update vipcard set UseValues_=30 where Code_='" + code + "'");
        assertTrue(get("/forms/TFrmVipCard.clearIntegral").contains("所有可用会员卡积分已经全部清零！"));
        // The clearing row records the remainder as a deduction: -(150 - 30) = -120.
        assertEquals(-120.0, ((Number) query("select Value_ from VipCardD where CardNo_='" + code + "' and Remark_='会员卡年度积分清零'")
                .get(0).get("Value_")).doubleValue());
    }

    @Test
    void depositsGivePointsOrMakeReceiptAndGiftBills() throws Exception {
        String code = register("赵六", "13900004444");
        get("/forms/TFrmVipCard.deposit?code=" + code);
        // Opening the deposit page first binds the card; a zero amount is refused even when points
        // are given.
        assertTrue(post("/forms/TFrmVipCard.deposit", "opera", "save", "Amount_", "0", "Values_", "1").contains("充值金额必须大于零！"));
        String page = post("/forms/TFrmVipCard.deposit", "opera", "save", "Amount_", "200", "FreeAmount_", "20", "Values_", "200");
        assertTrue(page.contains("已成功充值金额【200.0】，兑换调整积分【200.0】"), page);
        // Values_ rises by the 200 points posted.
        assertEquals(200, card(code).get("Values_"));
        // The detail amount includes the free part: 200 + 20 = 220.
        assertEquals(220.0, ((Number) query("select Amount_ from VipCardD where CardNo_='" + code + "'").get(0).get("Amount_")).doubleValue());

        get("/forms/TFrmVipCard.deposit?code=" + code);
        // The same kind of deposit, but AmountToARRB_ asks for a receipt bill, which needs a
        // default bank account.
        String[] toReceipt = {"opera", "save", "Amount_", "300", "FreeAmount_", "30", "Values_", "300", "AmountToARRB_", "true"};
        // With no bank rows yet, the deposit is refused.
        assertTrue(post("/forms/TFrmVipCard.deposit", toReceipt).contains("没有设置默认的银行帐户！"));
        // Two accounts, only B01 flagged Default_ 1, so the receipt must take B01.
        execute("insert into bankinfo (CorpNo_,Code_,Name_,Default_) values ('100001','B00','农业银行',0),('100001','B01','工商银行',1)");
        assertTrue(post("/forms/TFrmVipCard.deposit", toReceipt).contains("充值金额成功，并生成单据"));
        // Points stay at 200; the deposit turned into bills adds none of its 300.
        assertEquals(200, card(code).get("Values_"));
        // V100's receivable rows sum to -(300 + 30) = -330: the receipt plus the gift bill.
        assertEquals(-330.0, ((Number) query("select sum(Amount_) as A from tranar where CusCode_='V100'").get(0).get("A")).doubleValue());
        // The receipt head carries the card number and the default bank's name.
        assertEquals("工商银行", query("select BankName_ from tranarh where CardNo_='" + code + "'").get(0).get("BankName_"));
        // the receipt and the gift bill reach the card's receivable for the month
        page = get("/forms/VipInfo?code=" + code);
        // 300 received and -30 adjusted give the closing balance -330.
        assertTrue(page.contains("本期入账：300.0") && page.contains("本期调整：-30.0") && page.contains("期末余额：-330.0"), page);
        // Removes these bills and banks so later tests meet no default bank and no V100
        // receivables.
        execute("delete from tranar where CusCode_='V100'");
        execute("delete from bankinfo where Code_ in ('B00','B01')");
    }

    @Test
    void aReplacedCardHandsItsPointsToTheNewOne() throws Exception {
        String code = register("孙七", "13900005555");
        // Gives the card 80 points; this request also makes it the card the replace page works on.
        post("/forms/TFrmVipCard.vipIntegralAdjustment?code=" + code, "opera", "save", "Values_", "80");
        get("/forms/TFrmVipCard.replace");
        // The replacement posts the full card form with Level_ 2.
        String page = post("/forms/TFrmVipCard.replace", "opera", "replace", "Name_", "孙七", "Phone_", "13900005555", "Level_", "2",
                "Status_", "1", "disAcountType", "0", "IntegralRate_", "1", "Exchange_", "100");
        // The new card points back to the old one through OldCode_.
        String newCode = (String) query("select Code_ from vipcard where OldCode_='" + code + "'").get(0).get("Code_");
        // The page reports both codes and already shows the new code as a field value.
        assertTrue(page.contains("原会员卡【" + code + "】已成功更换为【" + newCode + "】") && page.contains("value=\"" + newCode + "\""), page);
        // The old card ends with Status_ 2 and no points.
        assertEquals(List.of(2, 0), List.of(card(code).get("Status_"), card(code).get("Values_")));
        // The new card is active, holds the 80 points, and takes the posted level 2.
        assertEquals(List.of(1, 80, 2), List.of(card(newCode).get("Status_"), card(newCode).get("Values_"), card(newCode).get("Level_")));
    }

    @Test
    void aReplacedCardKeepsTheOldCardsArea() throws Exception {
        String code = register("卫四", "13900001414", "Area1_", "广东省", "Area2_", "深圳市", "Area3_", "南山区", "Area5_", "科技园2号");
        get("/forms/TFrmVipCard.modify?code=" + code);
        // Opening modify for the card makes the replace page preselect the card's province, city
        // and district.
        String page = get("/forms/TFrmVipCard.replace");
        assertTrue(page.contains("<option value=\"广东省\" selected>") && page.contains("<option value=\"深圳市\" selected>")
                && page.contains("<option value=\"南山区\" selected>"), page);
        // Only the street is posted; Area1_ to Area3_ are not.
        post("/forms/TFrmVipCard.replace", "opera", "replace", "Name_", "卫四", "Phone_", "13900001414", "Status_", "1",
                "disAcountType", "0", "IntegralRate_", "1", "Exchange_", "100", "Area5_", "科技园2号");
        String newCode = (String) query("select Code_ from vipcard where OldCode_='" + code + "'").get(0).get("Code_");
        // The new card still gets the old card's three area levels.
        assertEquals(List.of("广东省", "深圳市", "南山区"), List.of(card(newCode).get("Area1_"), card(newCode).get("Area2_"), card(newCode).get("Area3_")));
    }

    @Test
    void theOfferTickedOnThePageIsSavedAndKeptByAReplacedCard() throws Exception {
        String code = register("钱十", "13900008888");
        // register's values are stored as sent: offer type 0, points rate 1, exchange 100.
        assertEquals(List.of(0, 1, 100), List.of(card(code).get("DisAcountType_"), card(code).get("IntegralRate_"), card(code).get("Exchange_")));
        // The page loads the modify script, whose chkRadType writes the ticked offer into the
        // hidden disAcountType field.
        assertTrue(get("/forms/TFrmVipCard.append").contains("<script src=\"/js/base/TFrmVipCard_modify-2.js\">") && get("/js/base/TFrmVipCard_modify-2.js")
                .contains("function chkRadType(type) {\n    document.getElementById('disAcountType').value = type;"));
        get("/forms/TFrmVipCard.modify?code=" + code);
        // RadType2 is sent empty and disAcountType 1 with Discount_ 0.88, so the hidden field
        // alone decides the offer.
        post("/forms/TFrmVipCard.replace", "opera", "replace", "Name_", "钱十", "Phone_", "13900008888", "Status_", "1", "RadType2", "",
                "IntegralRate_", "1", "Exchange_", "100", "Discount_", "0.88", "disAcountType", "1");
        String newCode = (String) query("select Code_ from vipcard where OldCode_='" + code + "'").get(0).get("Code_");
        // The new card stores the discount 0.88.
        assertEquals(0.88, ((Number) card(newCode).get("Discount_")).doubleValue());
        assertTrue(get("/forms/TFrmVipCard.replace").contains("name=\"Discount_\" value=\"0.88\""), "the next replace offers the card's discount");
    }

    @Test
    void brandsAreSharedWithAMembersLinkCard() throws Exception {
        // Link card VL01 for V100; setShareBrand lists the corp's brands for it.
        execute("insert into linkcard (CorpNo_,CardNo_,CusCode_) values ('100001','VL01','V100')");
        // insert ignore skips the row if the brand already exists instead of failing on the
        // duplicate.
        execute("insert ignore into brand (CorpNo_,Brand_) values ('100001','鱼王')");
        assertTrue(get("/forms/TFrmVipCard.setShareBrand?cardNo=VL01").contains("value=\"鱼王\">"));
        // saveBrandInfo returns a bare message, not a page, and acts on the link card opened
        // above.
        assertEquals("【鱼王】 授权成功！", post("/forms/TFrmVipCard.saveBrandInfo", "brand", "鱼王", "accredit", "true"));
        // Reopened without cardNo, the page shows the brand ticked for the same link card.
        assertTrue(get("/forms/TFrmVipCard.setShareBrand").contains("value=\"鱼王\" checked"));
    }

    @Test
    void theShareBrandPageShowsTheCardNumberAsText() throws Exception {
        // The card number contains &, is sent as %26, and must come back escaped as &amp; in the
        // page text.
        execute("insert into linkcard (CorpNo_,CardNo_,CusCode_) values ('100001','VL&02','V100')");
        assertTrue(get("/forms/TFrmVipCard.setShareBrand?cardNo=VL%2602").contains("互联卡号：VL&amp;02"));
    }

    @Test
    void birthdaysPickerAndMemberCard() throws Exception {
        String code = register("周八", "13900006666");
        // Sets the birthday three days ahead using the database clock, inside the birthday page's
        // default window.
        execute("update vipcard set BirthDay_=date_add(curdate(), interval 3 day) where Code_='" + code + "'");
        assertTrue(get("/forms/TFrmVipBirthday").contains("周八"));
        // A 20-day range exceeds the page's 10-day limit.
        String later = java.time.LocalDate.now().plusDays(20).toString();
        assertTrue(post("/forms/TFrmVipBirthday", "submit", "search", "BeginDate_", java.time.LocalDate.now().toString(), "EndDate_", later)
                .contains("只能查询10天以内的生日信息！"));

        // Given a target form and a search, the picker links each match to that target with the
        // card number.
        String page = post("/forms/SelectVipCard?cusCode=V100&selectTarget=FrmPick.member&proirPage=TFrmVipCard&selectTitle=pick",
                "submit", "search", "SearchText_", "周八");
        assertTrue(page.contains("FrmPick.member?cardNo=" + code), page);
        // An empty cusCode is refused with the cache error message.
        assertTrue(get("/forms/SelectVipCard?cusCode=").contains("缓存出错，客户代码不允许为空！"));
        page = get("/forms/VipInfo?code=" + code);
        // The member card page shows the name, the retail customer as name(code), and a closing
        // balance line.
        assertTrue(page.contains("会员名称：周八") && page.contains("零售客户：零售门市(V100)") && page.contains("期末余额"), page);
    }

    @Test
    void birthdaysFromLateDecemberIntoJanuary() throws Exception {
        register("褚三", "13900001313", "BirthDay_", "1990-01-02");
        try {
            // A 7-day range running across the year end finds a birthday from 1990, so matching
            // goes by month and day.
            String page = post("/forms/TFrmVipBirthday", "submit", "search", "BeginDate_", "2026-12-28", "EndDate_", "2027-01-03");
            assertTrue(page.contains("褚三"), page);
        } finally {
            // the page keeps the last search: back to its default, the next 10 days
            post("/forms/TFrmVipBirthday", "submit", "search", "BeginDate_", java.time.LocalDate.now().toString(),
                    "EndDate_", java.time.LocalDate.now().plusDays(10).toString());
        }
    }

    @Test
    void diaoyouShopsShowMallPointsAndLastLogin() throws Exception {
        String code = register("吴九", "13900007777");
        // A mall shop on platform diaoyou for corp 100001 turns on the mall columns.
        execute("insert into mall_shop (CorpNo_,Platform_) values ('100001','diaoyou')");
        // Mall points 888 for the member's mobile under user DY09.
        execute("insert into mall_integral (shop_no_,Mobile_,user_code_,integral_balance_) values ('100001','13900007777','DY09',888)");
        // A login record with the client's IP for the same mobile.
        execute("insert into mall_user_client (Mobile_,ClientIP_,Country_,Region_,City_,Isp_,LoginTime_) values "
                + "('13900007777','10.1.1.9','中国','广东','深圳','电信',now())");
        try {
            // The list links the balance 888 to the mall points page for DY09 and the mobile,
            // opening in a new window.
            assertTrue(post("/forms/TFrmVipCard", "submit", "search", "SearchText_", "吴九").contains("FrmDiaoyouIntergral?code=DY09&mobile=13900007777' target='_blank'>888"));
            // The modify page shows the IP of the last login.
            assertTrue(get("/forms/TFrmVipCard.modify?code=" + code).contains("10.1.1.9"));
        } finally {
            // Clears mall_shop as a whole, then the points and logins of this mobile, so other
            // tests see no diaoyou shop.
            execute("delete from mall_shop");
            execute("delete from mall_integral where shop_no_='100001' and Mobile_='13900007777'");
            execute("delete from mall_user_client where Mobile_='13900007777'");
        }
    }
}
