/*
 * Seeds one customer with two contacts and drives the birthday page. It searches by date range,
 * refuses a reversed range, and exports either the list found or all birthdays as sheets that are
 * read back line by line. The export links are taken from the search page itself, so the search
 * must come first.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

class TFrmCusBirthdayTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','B001','生日测试有限公司','生日测试')");
        // The births are in 1980 and 1985, yet a March search finds the March one, so the range is
        // matched without the year.
        execute("insert into CusContact (CorpNo_,CusCode_,It_,Contact_,Mobile_,Birthday_,ReminderType_) values "
                + "('100001','B001',1,'三月寿星','13700000001','1980-03-15',1),('100001','B001',2,'七月寿星','13700000002','1985-07-02',1)");
    }

    private static String search(String from, String to) throws Exception {
        return post("/forms/TFrmCusBirthday", "submit", "search", "SearchText_", "", "BeginDate_", from, "EndDate_", to,
                "Remark_", "", "Disable_", "0");
    }

    @Test
    void listsTheBirthdaysInTheRangeAndExportsThem() throws Exception {
        String page = search("2026-03-01", "2026-03-31");
        assertTrue(page.contains("三月寿星") && !page.contains("七月寿星"), page);
        assertTrue(search("2026-05-01", "2026-05-31").contains("检查结果：近期无客户生日名单"));
        assertTrue(search("2026-03-31", "2026-03-01").contains("查询的起始时间不能大于结束时间!"));

        page = search("2026-03-01", "2026-03-31");
        // Replaces the whole page with the export link found in it and unescapes &amp; so the
        // query string can be requested; if nothing matches, replaceAll leaves the page unchanged.
        String export = page.replaceAll("(?s).*href=\"(TFrmCusBirthday\\.export\\?[^\"]+)\".*", "$1").replace("&amp;", "&");
        List<String> lines = xlsLines(getBytes("/forms/" + export));
        assertEquals("客户代码|客户简称|联系人|手机|出生日期(公历)|提醒类别|提醒日期(农历)|备注|地址", lines.get(0));
        assertTrue(lines.get(1).startsWith("B001|生日测试|三月寿星|13700000001|1980-03-15"), lines.toString());
        // A header plus one row: the July contact falls outside the range.
        assertEquals(2, lines.size());

        // The all-birthdays export ignores the range and holds both contacts.
        String all = page.replaceAll("(?s).*href=\"(TFrmCusBirthday\\.exportAllCusBirthday\\?[^\"]+)\".*", "$1").replace("&amp;", "&");
        String sheet = String.join("\n", xlsLines(getBytes("/forms/" + all)));
        assertTrue(sheet.contains("三月寿星") && sheet.contains("七月寿星"), sheet);
        assertFalse(get("/forms/TFrmCusBirthday.export?service=TAppCusInfo.Search_CusBirthday&exportKey=none")
                .contains("三月寿星"), "an unknown export key exports nothing");
    }
}
