/*
 * Seeds barcodes, verification records, an error record, a member card and mall user checks,
 * mostly for corp 100001 with a few rows for corp 100002. It then checks the daily verification
 * statistics with their drill-down pages, and the per-user statistics down to a single barcode's
 * checks. The reports leave out the other corp's rows, which reuse barcode AUB01. All timestamps
 * are fixed, so the date filters can be given exactly.
 */
package site.obvoro.crm.membership;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 防伪验证统计 (FrmAuthenticityStat, SvrAuthenticityStat) and 商品防伪码验证统计 (TFrmUserAuthenticity, SvrUserAuthenticity, the mall's ApiIntegral). */
class AuthenticityTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // AUB01 exists under both corps with different parts; only the 100001 row should appear.
        execute("insert into partbarcode (CorpNo_,Barcode_,PartCode_,Desc_,Spec_,Unit_) values "
                + "('100002','AUB01','AUX01','别家鱼竿','',''),('100001','AUB01','AUP01','防伪鱼竿','3.6米','支'),('100001','AUB02','AUP02','防伪鱼线','2.0号','卷')");
        // Corp 100001 has AUB01 checked twice on one day and AUB02 once the day before. Corp
        // 100002's check of AUB01 (No_ 3) falls on the same day as the two.
        execute("insert into t_part_barcode_verify (CorpNo_,Barcode_,No_,AppDate_) values ('100001','AUB01',1,'2025-03-14 09:10:00'),"
                + "('100001','AUB01',2,'2025-03-14 21:30:00'),('100001','AUB02',1,'2025-03-13 08:00:00'),('100002','AUB01',3,'2025-03-14 10:00:00')");
        // One failed check of an unknown code, on the later day.
        execute("insert into t_part_barcode_verify_err (CorpNo_,Barcode_,Remark_,AppDate_) values ('100001','AUB99','防伪码不存在','2025-03-14 23:00:00')");
        // A card whose mobile matches the mall user, which gives that user a member name.
        execute("insert into vipcard (CorpNo_,Code_,Phone_,Name_) values ('100001','AUV01','13900000901','张钓友')");
        execute("insert into mall_user_verify (corp_no_,user_code_,user_name_,mobile_,order_sn_,integral_,create_time_) values "
                + "('100001','AUU01','钓友一号','13900000901','AUB01',5,'2025-03-14 09:10:00'),"
                + "('100001','AUU01','钓友一号','13900000901','AUB02',3,'2025-03-13 08:00:00')");
    }

    @Test
    void dailyCountsLeadToTheDaysChecks() throws Exception {
        // The range covers both days; the later day counts 2 checks and 1 error, and each count
        // links to its detail page.
        String page = post("/forms/FrmAuthenticityStat", "date_from_", "2025-03-01", "date_to_", "2025-03-14", "opear", "search");
        assertTrue(page.contains("<td>2025-03-14</td><td><a href=\"FrmAuthenticityStat.detail?date=2025-03-14\">2</a></td>"
                + "<td><a href=\"FrmAuthenticityStat.errDetail?date=2025-03-14\">1</a></td>"), page);
        // The earlier day counts AUB02's single check.
        assertTrue(page.contains("FrmAuthenticityStat.detail?date=2025-03-13\">1</a>"), page);
        page = get("/forms/FrmAuthenticityStat.detail?date=2025-03-14");
        // The day's detail shows check No_ 2 with its time, and not No_ 3 from the other corp.
        assertTrue(page.contains("<td>2025-03-14 21:30:00</td><td>AUB01</td><td>2</td>") && !page.contains("<td>3</td>"), page);
        page = get("/forms/FrmAuthenticityStat.errDetail?date=2025-03-14");
        // The error detail shows the unknown code and its reason.
        assertTrue(page.contains("<td>AUB99</td><td>防伪码不存在</td>"), page);
    }

    @Test
    void dateRulesReachThePage() throws Exception {
        String page = post("/forms/FrmAuthenticityStat", "date_from_", "", "date_to_", "2025-03-14", "opear", "search");
        // A missing start date is shown in the page's message block rather than failing the
        // request.
        assertTrue(page.contains("<div class=\"message\">起始日期不允许为空！</div>"), page);
        page = post("/forms/FrmAuthenticityStat", "date_from_", "2025-03-01", "date_to_", "", "opear", "search");
        assertTrue(page.contains("截止日期不允许为空！"), page);
        // The detail page without a date is refused.
        assertTrue(get("/forms/FrmAuthenticityStat.detail").contains("查询日期不允许为空！"));
    }

    @Test
    void userCountsLeadToTheUsersCodesAndTheirChecks() throws Exception {
        String page = get("/forms/TFrmUserAuthenticity");
        // Each user row shows the mall name, the member name found by mobile, the mobile, and the
        // count 2 linking to the detail.
        assertTrue(page.contains("<td>钓友一号</td><td>张钓友</td><td>13900000901</td>"
                + "<td><a href=\"TFrmUserAuthenticity.getUserDetail?userCode=AUU01\">2</a></td>"), page);
        page = get("/forms/TFrmUserAuthenticity.getUserDetail?userCode=AUU01");
        // The user detail links each barcode and shows the part description with its spec and the
        // member name, but not the other corp's part.
        assertTrue(page.contains("<a href=\"TFrmUserAuthenticity.getBarcodeDeatail?barcode=AUB01&amp;userCode=AUU01\">AUB01</a>")
                && page.contains("防伪鱼线 2.0号") && page.contains("会员名称：张钓友") && !page.contains("别家"), page);
        page = get("/forms/TFrmUserAuthenticity.getBarcodeDeatail?barcode=AUB01&userCode=AUU01");
        // A barcode's page shows its part and its checks; No_ 3 belongs to the other corp and is
        // absent.
        assertTrue(page.contains("品名：防伪鱼竿") && page.contains("<td>AUB01</td><td>2</td><td>2025-03-14 21:30:00</td>"), page);
        assertFalse(page.contains("<td>3</td>"), page);
        // An unknown user and an unknown barcode each get their own message.
        assertTrue(get("/forms/TFrmUserAuthenticity.getUserDetail?userCode=AUU99").contains("AUU99 会员没有验证信息"));
        assertTrue(get("/forms/TFrmUserAuthenticity.getBarcodeDeatail?barcode=AUB98").contains("AUB98 商品防伪码不存在"));
    }

    @Test
    void aUserWhoseMobileHasNoMemberCardStillShows() throws Exception {
        // A user whose mobile matches no card.
        execute("insert into mall_user_verify (corp_no_,user_code_,user_name_,mobile_,order_sn_,integral_,create_time_) values "
                + "('100001','AUU02','钓友二号','13900000902','AUB02',3,'2025-03-13 09:00:00')");
        try {
            String page = get("/forms/TFrmUserAuthenticity");
            // With no card, the member name column shows the mobile.
            assertTrue(page.contains("<td>钓友二号</td><td>13900000902</td><td>13900000902</td>")
                    && page.contains("<td>钓友一号</td><td>张钓友</td>"), page);
        } finally {
            // Removes the extra user so the shared data is as setUp left it.
            execute("delete from mall_user_verify where user_code_='AUU02'");
        }
    }
}
