/*
 * Tests customer follow-up records and their attachments through the pages and the services.
 * Follow-ups are appended for two fixed customers and found again by their content. They are then
 * listed, changed, given files and deleted. The attachment tests check the enclosure rows, the
 * stored files reached through their URLs, and that an upload leaves no temporary file behind. The
 * modify and upload forms are opened with GET before posting, because those posts carry no uid of
 * their own.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

class FrmCusFollowUpTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','F001','杭州跟进有限公司','跟进公司'),"
                + "('100001','F002','宁波另一有限公司','另一公司')");
    }

    /** Appends a follow-up as the page does and answers its uid. */
    private static long append(String cusCode, String content) throws Exception {
        // The append form preloads the customer code through its script. The save reply is the
        // follow-up's page, which includes the content and an upload link.
        assertTrue(get("/forms/FrmCusFollowUp.append?cusCode=" + cusCode).contains("$('#CusCode_').val('" + cusCode + "');"));
        String modify = post("/forms/FrmCusFollowUp.append", "opera", "append", "CusCode_", cusCode, "Content_", content,
                "Address_", "杭州市西湖区", "LngLat_", "");
        assertTrue(modify.contains(content) && modify.contains("FrmCusFollowUp.upload?uid="), modify);
        // The uid is read back by content, so each call must use content that no other test uses.
        return (Long) query("select UID_ from followup where Content_='" + content + "'").get(0).get("UID_");
    }

    private static String list(String searchText, String cusCode) throws Exception {
        String today = java.time.LocalDate.now().toString();
        // The list is posted with today's dates and a cap of 500 records.
        return post("/forms/FrmCusFollowUp", "submit", "search", "SearchText_", searchText, "MaxRecord_", "500",
                "DateFrom_", today, "DateTo_", today, "CusCode_", cusCode);
    }

    @Test
    void appendedFollowUpIsListedAndSearched() throws Exception {
        append("F001", "首次拜访，介绍新品");
        append("F002", "电话回访");
        // Searching a word found only in one follow-up keeps it and drops the other customer's
        // follow-up. Filtering by code alone finds the other one.
        String listed = list("新品", "");
        assertTrue(listed.contains("跟进公司") && listed.contains("首次拜访，介绍新品"), listed);
        assertFalse(listed.contains("电话回访"));
        assertTrue(list("", "F002").contains("电话回访"));
    }

    @Test
    void appendWithoutContentIsRefused() throws Exception {
        get("/forms/FrmCusFollowUp.append?cusCode=F001");
        String page = post("/forms/FrmCusFollowUp.append", "opera", "append", "CusCode_", "F001", "Content_", "");
        assertTrue(page.contains("跟进内容不允许为空!"), page);
        // An empty customer code is refused by its own check, even when content is present.
        assertTrue(post("/forms/FrmCusFollowUp.append", "opera", "append", "CusCode_", "", "Content_", "x").contains("客户代码不允许为空!"));
    }

    @Test
    void modifyChangesTheListedFollowUp() throws Exception {
        long uid = append("F001", "待修改的跟进");
        get("/forms/FrmCusFollowUp.modify?uid=" + uid);
        // The save acts on the uid opened just before it. Empty content is refused, and an unknown
        // uid gives the not-found message.
        String page = post("/forms/FrmCusFollowUp.modify", "opera", "save", "Content_", "已修改的跟进", "Address_", "杭州");
        assertTrue(page.contains("保存成功!") && page.contains("已修改的跟进"), page);
        assertTrue(post("/forms/FrmCusFollowUp.modify", "opera", "save", "Content_", "").contains("跟进内容不允许为空!"));
        assertTrue(get("/forms/FrmCusFollowUp.modify?uid=999999").contains("找不到对应记录"));
    }

    @Test
    void uploadedFilesAreStoredShownAndDeleted() throws Exception {
        long uid = append("F001", "带附件的跟进");
        assertTrue(get("/forms/FrmCusFollowUp.upload?uid=" + uid).contains("enctype=\"multipart/form-data\""));
        // Two files go in one post under the same field name. The reply lists the PDF by name and
        // the image as an img tag under the enclosure path.
        String modify = postFiles("/forms/FrmCusFollowUp.upload", new String[] { "submit", "upload" },
                "followup", "现场.png", "PNGDATA".getBytes(StandardCharsets.UTF_8),
                "followup", "报价.pdf", "%PDF-1.4 报价".getBytes(StandardCharsets.UTF_8));
        assertTrue(modify.contains("保存成功!") && modify.contains("报价.pdf") && modify.contains("<img src=\"/oss/enclosure/"), modify);

        // Rows are ordered by UID_, and the test takes index 0 as the image and index 1 as the
        // PDF.
        List<Map<String, Object>> files = query("select * from enclosure where Source_='" + uid + "' order by UID_");
        assertEquals(2, files.size());
        String pdfUrl = (String) files.get(1).get("FileUrl_");
        // The stored PDF must read back with exactly the bytes that were posted.
        assertEquals("%PDF-1.4 报价", get(pdfUrl));

        // uploadFile answers with JSON. An .xls file is accepted, and an .exe file is refused by
        // its type.
        String json = postFiles("/forms/FrmCusFollowUp.uploadFile", new String[0], "followup", "清单.xls", new byte[] { 1, 2 });
        assertTrue(json.contains("\"result\":true"), json);
        assertTrue(postFiles("/forms/FrmCusFollowUp.uploadFile", new String[0], "followup", "a.exe", new byte[] { 1 })
                .contains("不支持的文件类型：a.exe"));

        String pngUrl = (String) files.get(0).get("FileUrl_");
        // Deleting the image removes it from the page, and its URL then answers 404.
        String afterDelete = get("/forms/FrmCusFollowUp.delImg?uid=" + files.get(0).get("UID_"));
        assertTrue(afterDelete.contains("删除成功！") && !afterDelete.contains(pngUrl), afterDelete);
        assertTrue(get(pngUrl).contains("404"));
    }

    @Test
    void aLargeUploadedFileLeavesNoTemporaryFile() throws Exception {
        long uid = append("F001", "大附件的跟进");
        get("/forms/FrmCusFollowUp.upload?uid=" + uid);
        // The body repeats a text holding the current nanoTime 2000 times, so no file left over
        // from another run can match its bytes.
        byte[] pdf = ("%PDF-1.4 图纸 " + System.nanoTime() + " ").repeat(2000).getBytes(StandardCharsets.UTF_8);
        String json = postFiles("/forms/FrmCusFollowUp.uploadFile", new String[0], "followup", "图纸.pdf", pdf);
        assertTrue(json.contains("\"result\":true"), json);
        // Any upload_ file in the temp directory with this body's length and bytes would be this
        // upload's temporary copy left behind.
        for (java.io.File file : new java.io.File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("upload_"))) {
            assertFalse(file.length() == pdf.length && java.util.Arrays.equals(pdf, java.nio.file.Files.readAllBytes(file.toPath())),
                    "the upload's temporary file is left: " + file);
        }
    }

    @Test
    void deleteRemovesTheFollowUpAndItsFiles() throws Exception {
        long uid = append("F002", "将被删除的跟进");
        get("/forms/FrmCusFollowUp.upload?uid=" + uid);
        postFiles("/forms/FrmCusFollowUp.upload", new String[] { "submit", "upload" }, "followup", "图.jpg", new byte[] { 7 });
        String fileUrl = (String) query("select FileUrl_ from enclosure where Source_='" + uid + "'").get(0).get("FileUrl_");

        // Deleting the follow-up also removes its enclosure rows and stored files. A second delete
        // then finds no record.
        String listed = get("/forms/FrmCusFollowUp.delete?uid=" + uid);
        assertTrue(listed.contains("删除成功!") && !listed.contains("将被删除的跟进"), listed);
        assertTrue(query("select * from enclosure where Source_='" + uid + "'").isEmpty());
        assertTrue(get(fileUrl).contains("404"));
        assertTrue(get("/forms/FrmCusFollowUp.delete?uid=" + uid).contains("找不到对应记录"));
    }

    @Test
    void serviceChecksReachTheCaller() throws Exception {
        // Each refusal must reach the caller: a missing uid, an unknown uid for delete or modify,
        // and an unknown attachment.
        assertTrue(callService("SvrCusFollowUp.download", "{\"head\":{}}").contains("客户跟进记录UID不允许为空!"));
        assertTrue(callService("SvrCusFollowUp.delete", "{\"head\":{\"UID_\":999999}}").contains("找不到要删除的记录!"));
        assertTrue(callService("SvrCusFollowUp.modify", "{\"head\":{\"UID_\":999999,\"Content_\":\"x\"}}").contains("找不到要修改的数据!"));
        assertTrue(callService("SvrImage.delete", "{\"head\":{\"UID_\":999999}}").contains("附件不存在！"));
    }
}
