/*
 * Drives the activity form through TestHost's HTTP requests and checks the rows it leaves in
 * t_vip_activity_info, mall_integral and mall_user_message. The first test takes one activity
 * through append, modify, audit, push and search in that order. A push is refused until audit has
 * set final_, and after that it writes one message for each member row of shop 100001. The second
 * test repeats a browser round trip of the audit page, showing that saving an audited form keeps
 * status_ even though its select is not posted.
 */
package site.obvoro.crm.membership;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 会员活动管理 (FrmVipActivityInfo, SvrVipActivityInfo) and its push through the mall stand-in. */
class VipActivityInfoTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
    }

    /**
     * Matches by title prefix and returns the first matching row, so each test's prefix ("VA冬钓",
     * "VB春钓") must pick out its own activity. get(0) fails when no row matches.
     */
    private static Map<String, Object> activity(String title) throws Exception {
        return query("select * from t_vip_activity_info where title_ like '" + title + "%'").get(0);
    }

    @Test
    void anActivityIsWrittenEditedAuditedAndPushed() throws Exception {
        // The end date is 20 days from today in yyyy-MM-dd form, so the activity is still running
        // whenever the test runs. The start date is fixed in the past.
        String end = java.time.LocalDate.now().plusDays(20).toString();
        // the rich-text editor that the page names is served with the files it loads beside it
        assertTrue(get("/forms/FrmVipActivityInfo.append").contains("<script src=\"/js/ckeditor/ckeditor.js\">")
                && get("/js/ckeditor/ckeditor.js").contains("CKEDITOR") && get("/js/ckeditor/config.js").contains("editorConfig"));
        // An empty title is refused with the required-field message before anything is saved.
        assertTrue(post("/forms/FrmVipActivityInfo.append", "opera", "save", "start_time_", "2026-01-01", "end_time_", end,
                "title_", "").contains("活动标题 不允许为空"));
        String page = post("/forms/FrmVipActivityInfo.append", "opera", "save", "start_time_", "2026-01-01", "end_time_", end,
                "title_", "VA冬钓大赛", "integral_", "30", "content_", "冬季钓鱼比赛");
        assertTrue(page.contains("活动发布成功") && page.contains("VA冬钓大赛"), page);
        // UID_ is the id that the modify, audit and push URLs below take.
        Object id = activity("VA冬钓").get("UID_");
        // A newly appended activity starts with status_ 0.
        assertEquals(0, activity("VA冬钓").get("status_"));

        // The new title keeps the "VA冬钓" prefix so activity() still finds the row, while integral_
        // goes from 30 to 40 and status_ to 1.
        page = post("/forms/FrmVipActivityInfo.modify?id=" + id, "opera", "save", "start_time_", "2026-01-01", "end_time_", end,
                "title_", "VA冬钓大赛（改）", "integral_", "40", "status_", "1", "content_", "冬季钓鱼比赛");
        assertTrue(page.contains("保存成功"), page);
        assertEquals(List.of(1, 40), List.of(activity("VA冬钓").get("status_"), activity("VA冬钓").get("integral_")));
        // Even with status_ 1, the push is refused because the activity has not been audited yet.
        assertTrue(get("/forms/FrmVipActivityInfo.push?activityId=" + id).contains("活动未发布，不支持推送"));

        assertTrue(get("/forms/FrmVipActivityInfo.audit?id=" + id).contains("审核状态：已审核"));
        // The first audit call sets final_, which is what the later push depends on.
        assertEquals(true, activity("VA冬钓").get("final_"));
        // Clearing shop 100001's members leaves VAP1 as the only recipient, so the expected
        // message list below can be matched exactly.
        execute("delete from mall_integral where shop_no_='100001'");
        execute("insert into mall_integral (shop_no_,Mobile_,user_code_,integral_balance_) values ('100001','13900009901','VAP1',0)");
        try {
            assertTrue(get("/forms/FrmVipActivityInfo.push?activityId=" + id).contains("推送成功"));
            // The message holds the activity's current (edited) title, one row per member, keyed
            // by activity_id_.
            assertEquals(List.of(Map.of("user_code_", "VAP1", "message_", "VA冬钓大赛（改）")),
                    query("select user_code_,message_ from mall_user_message where activity_id_='" + id + "'"));
        } finally {
            // Runs even when the push assertions fail, so the member row does not reach other
            // tests.
            execute("delete from mall_integral where user_code_='VAP1'");
        }
        // A second audit call reverses the first and shows the activity as not audited.
        assertTrue(get("/forms/FrmVipActivityInfo.audit?id=" + id).contains("审核状态：未审核"));
        // A search by status_ 1 and title text lists the activity with a link to its modify page.
        page = post("/forms/FrmVipActivityInfo", "submit", "search", "status_", "1", "SearchText_", "VA冬钓");
        assertTrue(page.contains("VA冬钓大赛（改）") && page.contains("FrmVipActivityInfo.modify?id=" + id), page);
    }

    @Test
    void anAuditedActivityKeepsItsStatusWhenSaved() throws Exception {
        post("/forms/FrmVipActivityInfo.append", "opera", "save", "start_time_", "2026-01-01", "end_time_", "2099-01-01",
                "title_", "VB春钓赛", "integral_", "5", "content_", "春季");
        Object id = activity("VB春钓").get("UID_");
        // status_ is set straight in the table, skipping the form, so that the audit page renders
        // with a non-zero status.
        execute("update t_vip_activity_info set status_=1 where UID_=" + id);
        String page = get("/forms/FrmVipActivityInfo.audit?id=" + id);
        // a browser posts the inputs that are not disabled (the read-only select is), and the text area
        List<String> fields = new ArrayList<>(List.of("opera", "save", "content_", "春季"));
        // Captures name and value of each <input> whose name comes before its value and whose
        // remaining attributes contain no " disabled". For example, <input name="title_"
        // value="VB春钓赛"> adds title_ and VB春钓赛 to the post.
        Matcher input = Pattern.compile("<input [^>]*?name=\"(\\w+)\" value=\"([^\"]*)\"(?![^>]* disabled)").matcher(page);
        while (input.find())
            fields.addAll(List.of(input.group(1), input.group(2)));
        // The URL carries no id, so the record can only be named by what the collected inputs
        // hold.
        assertTrue(post("/forms/FrmVipActivityInfo.modify", fields.toArray(String[]::new)).contains("保存成功"));
        // status_ is still 1 although the disabled select sent nothing for it.
        assertEquals(1, activity("VB春钓").get("status_"));
        // The audit call above had marked the activity audited, so this call shows it as not
        // audited again.
        assertTrue(get("/forms/FrmVipActivityInfo.audit?id=" + id).contains("审核状态：未审核"));
    }
}
