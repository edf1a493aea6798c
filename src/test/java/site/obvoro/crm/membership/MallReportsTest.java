/*
 * Seeds two mall users with balances, a points log for the first and two equipment entries for the
 * second. It then checks the points statistics, the mall points page, and the equipment list with
 * its audit. Log dates use the current year, so the date ranges built from YEAR cover them.
 * Several requests carry no user code and rely on the one sent just before. The audit raises
 * MRU2's balance, and tearDown deletes the balances the class added.
 */
package site.obvoro.crm.membership;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 钓友积分统计 (FrmVipIntegral), the mall's points page (FrmDiaoyouIntergral) and 会员装备统计 (FrmVipMaterial). */
class MallReportsTest extends TestHost {
    private static final int YEAR = LocalDate.now().getYear();

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // Values go by column position: user code, name, mobile.
        execute("insert into mall_user values ('MRU1','MR张三','13711110001'),('MRU2','MR李四','13711110002')");
        execute("insert into mall_integral (shop_no_,Mobile_,user_code_,integral_balance_) values "
                + "('100001','13711110001','MRU1',70),('100001','13711110002','MRU2',5)");
        // MRU1 earns 100 (category 0) and then spends 30 (category 1), both in January.
        execute("insert into mall_integral_log (shop_no_,user_code_,category_,integral_,order_sn_,remark_,create_time_) values "
                + "('100001','MRU1',0,100,'MRO1','签到','" + YEAR + "-01-05 09:00:00'),('100001','MRU1',1,30,'MRO2','兑换','" + YEAR + "-01-20 10:00:00')");
        // MRU2's first item is self-registered, not final, and has no part code; the second is
        // final, tied to part MRP1, with 10 points.
        execute("insert into mall_material (shop_no_,user_code_,category_,part_code_,desc_,spec_,price_,self_,final_,integral_,remark_) values "
                + "('100001','MRU2','钓竿类','','MR鱼竿','3.6米',199,1,0,0,'自己登记'),('100001','MRU2','渔轮类','MRP1','MR渔轮','2000型',88,0,1,10,'下单登记')");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Deletes the balances, including MRU2's as changed by the audit.
        execute("delete from mall_integral where user_code_ like 'MRU%'");
    }

    @Test
    void pointsPageAndList() throws Exception {
        String page = post("/forms/FrmVipIntegral", "submit", "search", "SearchText_", "MR张");
        // MRU1's row: earned 100, used 30, balance 70 = 100 - 30; the search MR张 leaves out MR李四.
        assertTrue(page.contains("<td>MR张三</td><td>13711110001</td><td>100</td><td>30</td><td>70</td>")
                && page.contains("FrmVipIntegral.list?userCode=MRU1") && !page.contains("MR李四"), page);
        page = get("/forms/FrmVipIntegral.list?userCode=MRU1");
        assertTrue(page.contains("MRO1") && page.contains("MRO2"), page);
        // With no userCode, the list keeps MRU1 from the request before and filters to category 1,
        // the spending.
        page = post("/forms/FrmVipIntegral.list", "submit", "search", "category_", "1");
        assertTrue(page.contains("MRO2") && !page.contains("MRO1"), page);
    }

    @Test
    void mallPointsPage() throws Exception {
        String page = post("/forms/FrmDiaoyouIntergral", "code", "MRU1", "mobile", "13711110001", "submit", "search",
                "TBDate_From", YEAR + "-01-01", "TBDate_To", YEAR + "-12-31");
        // The spending shows as -30 alongside the earning order MRO1 and the balance 70.
        assertTrue(page.contains("用户名：MR张三") && page.contains("可用积分：70") && page.contains("-30") && page.contains("MRO1"), page);
        // Sending no code keeps MRU1; the narrower range holds only MRO2's later entry.
        page = post("/forms/FrmDiaoyouIntergral", "submit", "search", "TBDate_From", YEAR + "-01-10", "TBDate_To", YEAR + "-01-31");
        assertTrue(page.contains("MRO2") && !page.contains("MRO1"), page);
    }

    @Test
    void equipmentListAuditListAndAudit() throws Exception {
        String page = post("/forms/FrmVipMaterial", "submit", "search", "SearchText_", "MR李");
        // MR李四 has 2 equipment items.
        assertTrue(page.contains("<td>MR李四</td><td>13711110002</td><td>2</td>") && page.contains("FrmVipMaterial.list?userCode=MRU2"), page);
        page = get("/forms/FrmVipMaterial.list?userCode=MRU2");
        // An item with a part code links to that part's page.
        assertTrue(page.contains("MR鱼竿") && page.contains("PartInfo?code=MRP1"), page);
        // self_ true keeps only the self-registered item.
        page = post("/forms/FrmVipMaterial.list", "submit", "search", "self_", "true");
        assertTrue(page.contains("MR鱼竿") && !page.contains("MR渔轮"), page);

        // UID_ of the self-registered item, used in the audit links.
        Object id = query("select UID_ from mall_material where desc_='MR鱼竿'").get(0).get("UID_");
        page = get("/forms/FrmVipMaterial.auditList");
        // The audit list shows only items not yet final, so MR渔轮 is absent.
        assertTrue(page.contains("FrmVipMaterial.audit?userCode=MRU2&materialId=" + id) && !page.contains("MR渔轮"), page);
        assertTrue(get("/forms/FrmVipMaterial.audit?userCode=MRU2&materialId=" + id).contains("name=\"integral_\""));
        // Saving 50 points applies to the item opened just above.
        assertTrue(post("/forms/FrmVipMaterial.audit", "opera", "save", "integral_", "50").contains("修改成功"));
        // The balance becomes 5 + 50 = 55.
        assertEquals(55.0, ((Number) query("select integral_balance_ from mall_integral where user_code_='MRU2'").get(0).get("integral_balance_")).doubleValue());
        // Once audited, the item leaves the audit list.
        assertTrue(!get("/forms/FrmVipMaterial.auditList").contains("MR鱼竿"));
    }
}
