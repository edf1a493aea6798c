/*
 * Seeds five member cards, four under corp 100001 and one under 200002, plus four mall logins. It
 * then checks the area report at the province, city and member levels, and the login history's
 * counts and per-user list. AR005 shares the province and city but stays out of every count. The
 * login window runs from seven days ago to today, so only two of ARU1's three logins fall inside
 * it.
 */
package site.obvoro.crm.membership;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 会员区域统计 (FrmVipCardAreaReport, SvrVipCardAreaReport) and 会员登录历史 (FrmVipLoginHistory, the mall's SvrLoginHistory). */
class AreaLoginReportTest extends TestHost {
    /**
     * Dates as ISO yyyy-MM-dd strings from LocalDate.toString.
     */
    private static final String TODAY = LocalDate.now().toString();
    private static final String FROM = LocalDate.now().minusDays(7).toString();

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // AR004 has no area at all; AR001 has a district, and AR002 and AR003 an empty one.
        execute("insert into vipcard (CorpNo_,Code_,Name_,Phone_,Area1_,Area2_,Area3_) values "
                + "('100001','AR001','区甲','13700000001','AR省','AR甲市','南区'),('100001','AR002','区乙','13700000002','AR省','AR甲市',''),"
                + "('100001','AR003','区丙','13700000003','AR省','AR乙市',''),('100001','AR004','区丁','13700000004',null,null,null),"
                + "('200002','AR005','别家','13700000005','AR省','AR甲市','')");
        // ARU1 logs in 1, 2 and 30 days ago; ARU2 logs in 3 days ago.
        execute("insert into mall_user_client (Mobile_,ClientIP_,Country_,Region_,City_,Isp_,LoginTime_,LogoutTime_,UserCode_,Name_) values "
                + "('13700000001','10.1.1.1','中国','广东','深圳','电信',now() - interval 1 day,now(),'ARU1','钓友甲'),"
                + "('13700000001','10.1.1.2','中国','广东','广州','联通',now() - interval 2 day,null,'ARU1','钓友甲'),"
                + "('13700000001','10.1.1.3','中国','广东','广州','联通',now() - interval 30 day,null,'ARU1','钓友甲'),"
                + "('13700000002','10.1.1.4','中国','浙江','杭州','移动',now() - interval 3 day,null,'ARU2','钓友乙')");
    }

    @Test
    void provincesCitiesAndMembers() throws Exception {
        String page = post("/forms/FrmVipCardAreaReport", "Area1_", "AR省");
        // Province AR省 counts 3, AR001 to AR003: AR004 has no province and AR005 belongs to the
        // other corp. The link carries the province URL-encoded as UTF-8.
        assertTrue(page.contains("getArea2Report?area1=AR%E7%9C%81\">AR省") && page.contains(">3</a>"), page);

        String cities = post("/forms/FrmVipCardAreaReport.getArea2Report", "area1", "AR省");
        // AR甲市 holds 2 of the 3 members (66.67%) and AR乙市 1 of 3 (33.33%).
        assertTrue(cities.contains("会员数量: 3") && cities.contains("AR甲市") && cities.contains("66.67%")
                && cities.contains("33.33%"), cities);
        // Narrowing by Area2_ leaves only AR乙市's 33.33% row.
        cities = post("/forms/FrmVipCardAreaReport.getArea2Report", "Area2_", "AR乙市");
        assertTrue(cities.contains("33.33%") && !cities.contains("66.67%"), cities);
        // Asking for the province again brings back AR甲市, so the city filter does not carry over.
        assertTrue(post("/forms/FrmVipCardAreaReport.getArea2Report", "area1", "AR省").contains("66.67%"));

        // Members of one city: AR003 is in the other city and AR005 in the other corp.
        String members = post("/forms/FrmVipCardAreaReport.getVipCards", "area1", "AR省", "area2", "AR甲市");
        assertTrue(members.contains("AR001") && members.contains("AR002") && !members.contains("AR003")
                && !members.contains("AR005"), members);
        // An empty province with search text AR lists members without a province, such as AR004,
        // and not AR001.
        members = post("/forms/FrmVipCardAreaReport.getVipCards", "area1", "", "SearchText_", "AR");
        assertTrue(members.contains("AR004") && !members.contains("AR001"), members);
        // Called directly with an empty head, the service rejects the missing province.
        assertTrue(callService("SvrVipCardAreaReport.getArea2VipCardReport", "{\"head\":{}}").contains("省份不允许为空"));
    }

    @Test
    void loginCountsAndOneMembersLogins() throws Exception {
        // ARU1 counts 2 logins in the window, since the 30-day-old one falls outside; the detail
        // link carries the user code and the start date.
        String page = post("/forms/FrmVipLoginHistory", "date_from_", FROM, "date_to_", TODAY, "SearchText_", "ARU");
        assertTrue(page.contains("钓友甲") && page.contains("<td>2</td>") && page.contains("钓友乙")
                && page.contains("FrmVipLoginHistory.list?userCode=ARU1&amp;dateFrom=" + FROM), page);

        // The list shows the two logins in range with their ISP, and not the old 10.1.1.3.
        String list = post("/forms/FrmVipLoginHistory.list", "userCode", "ARU1", "dateFrom", FROM, "dateTo", TODAY);
        assertTrue(list.contains("10.1.1.1") && list.contains("10.1.1.2") && !list.contains("10.1.1.3") && list.contains("电信"), list);
    }

    @Test
    void theDetailPageAsksForAMemberAndItsDates() throws Exception {
        // The checks run in order: user code, then start date, then end date, each with its own
        // message.
        assertTrue(post("/forms/FrmVipLoginHistory.list", "userCode", "").contains("钓友代码不允许为空"));
        assertTrue(post("/forms/FrmVipLoginHistory.list", "userCode", "ARU1", "dateFrom", "").contains("起始时间不允许为空"));
        assertTrue(post("/forms/FrmVipLoginHistory.list", "userCode", "ARU1", "dateFrom", FROM, "dateTo", "")
                .contains("截止时间不允许为空"));
    }
}
