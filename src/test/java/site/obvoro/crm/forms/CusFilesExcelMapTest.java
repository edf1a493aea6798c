/*
 * Covers the customer archive's stored files, its Excel round trip and its map data. Logo and
 * attachment uploads are read back through the links the pages return and then deleted. The
 * customer list's export is parsed, then imported again after the customer is deleted, import
 * checks are matched against a message for each refused row, and the position list is read as
 * JSON. Links are cut out of the returned HTML with regular expressions, and their escaped
 * ampersands are turned back. F101 and X101 come from setUp with coordinates, currency and a sales
 * code.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** The customer archive's logo and files (MongoOSS), its Excel export and import, and its map. */
class CusFilesExcelMapTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Area1_,Address_,Longitude_,Latitude_,Currency_,SalesCode_) values "
                + "('100001','F101','文件测试有限公司','文件测试','浙江省','浙江省某路',120.15,30.27,'CNY','100001001'),"
                + "('100001','X101','导出测试有限公司','导出测试','江苏省','江苏省某路',118.8,32.06,'CNY','100001001')");
    }

    private static String src(String page, String marker) {
        // The (?s) flag lets .* span newlines, so the whole page collapses to the text after the
        // marker up to the next quote. Without a match, replaceAll leaves the page as it was.
        return page.replaceAll("(?s).*" + marker + "([^\"]+)\".*", "$1").replace("&amp;", "&");
    }

    @Test
    void logoIsUploadedShownAndDeleted() throws Exception {
        assertTrue(get("/forms/TFrmCusInfo.cusLogoImg?code=F101").contains("action=\"TFrmCusInfo.uploadsCusLogoImg\""));
        String page = postFiles("/forms/TFrmCusInfo.uploadsCusLogoImg", new String[] { "cusCode", "F101" },
                "cusFile", "logo.jpg", "LOGO".getBytes(StandardCharsets.UTF_8));
        assertTrue(page.contains("图片上传成功！"), page);
        // The img src is a link that serves the uploaded bytes back.
        String logo = src(page, "<img src=\"");
        assertEquals("LOGO", get(logo));
        // The lookahead keeps TFrmCusInfo.deleteCusImg inside the captured link, which is relative
        // and so gets /forms/ put in front.
        page = get(src(page, "<a href=\"(?=TFrmCusInfo.deleteCusImg)").replaceFirst("^", "/forms/"));
        assertTrue(page.contains("该图片已删除！") && !page.contains(logo), page);
        // After deletion, the same link answers a not-found page.
        assertTrue(get(logo).contains("404"));
    }

    @Test
    void filesAreUploadedDownloadedAndDeleted() throws Exception {
        byte[] bytes = "%PDF 合同 bytes".getBytes(StandardCharsets.UTF_8);
        get("/forms/TFrmCusInfo.cusUploadFile?cusCode=F101");
        String page = postFiles("/forms/TFrmCusInfo.uploadFile", new String[] { "cusCode", "F101" }, "file", "合同.pdf", bytes);
        assertTrue(page.contains("附件上传成功！") && page.contains("合同.pdf"), page);
        // The file name is sent percent-encoded in UTF-8, and the download returns exactly the
        // bytes uploaded.
        assertArrayEquals(bytes, getBytes("/forms/TFrmCusInfo.downloadFile?fileName=%E5%90%88%E5%90%8C.pdf&cusCode=F101"));
        // the link of a file with a space and a non-ASCII name; storing again under its name replaces the content
        for (String content : new String[] { "v1", "v2" })
            postFiles("/forms/TFrmCusInfo.uploadFile", new String[] { "cusCode", "F101" }, "file", "报价 单.txt", content.getBytes());
        // The stored object lies under corporation, cusInfo and customer code, with the space
        // encoded as %20.
        assertEquals("v2", get("/oss/100001/cusInfo/F101/%E6%8A%A5%E4%BB%B7%20%E5%8D%95.txt"));
        page = get("/forms/TFrmCusInfo.deleteFile?fileName=%E5%90%88%E5%90%8C.pdf&cusCode=F101");
        assertTrue(page.contains("合同.pdf已删除！") && !page.contains(">合同.pdf<"), page);
        // A download of a deleted file answers an empty body rather than failing.
        assertEquals(0, getBytes("/forms/TFrmCusInfo.downloadFile?fileName=%E5%90%88%E5%90%8C.pdf&cusCode=F101").length);
    }

    @Test
    void filesAreKeptApartFromTheReceivingAddresses() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','F102','附档地址有限公司','附档地址')");
        get("/forms/TFrmCusInfo.cusUploadFile?cusCode=F102");
        postFiles("/forms/TFrmCusInfo.uploadFile", new String[] { "cusCode", "F102" }, "file", "名片.pdf", new byte[] { 1 });
        get("/forms/TFrmCusInfo.searchReceiving?cusCode=F102");
        post("/forms/TFrmCusInfo.appendReceiving", "opera", "append", "Area5_", "仓库1号", "contact_", "收货人甲");
        String page = get("/forms/TFrmCusInfo.cusUploadFile?cusCode=F102");
        // The address stored for F102 must not show up in the file list as a file with an empty
        // name.
        assertTrue(page.contains(">名片.pdf</a>") && !page.contains("deleteFile?fileName=&amp;"), page);
        get("/forms/TFrmCusInfo.deleteFile?fileName=%E5%90%8D%E7%89%87.pdf&cusCode=F102");
        // Deleting the customer's only file leaves its receiving address in place.
        assertTrue(get("/forms/TFrmCusInfo.searchReceiving?cusCode=F102").contains("仓库1号"));
    }

    @Test
    void aPhoneListsTheFilesWithoutTheDownloadColumn() throws Exception {
        get("/forms/TFrmCusInfo.cusUploadFile?cusCode=F101");
        postFiles("/forms/TFrmCusInfo.uploadFile", new String[] { "cusCode", "F101" }, "file", "手机.pdf", new byte[] { 1 });
        // An iPhone user agent gets the phone layout: the name and the delete link, with no
        // download column.
        String page = get("/forms/TFrmCusInfo.cusUploadFile?cusCode=F101", "User-Agent", "iPhone");
        assertTrue(page.contains(">手机.pdf</a>") && page.contains(">删除</a>") && !page.contains("下载"), page);
    }

    @Test
    void exportThenImportRoundTripsACustomer() throws Exception {
        String list = post("/forms/TFrmCusInfo", "submit", "search", "searchText", "导出测试", "disable", "0", "MaxRecord_", "500");
        // The export link is the exportExcel argument up to and including its exportKey.
        String export = list.replaceAll("(?s).*exportExcel\\(&#39;([^&]+&amp;exportKey=\\w+).*", "$1").replace("&amp;", "&");
        byte[] xls = getBytes("/forms/" + export);
        List<String> lines = xlsLines(xls);
        // The sheet holds one header line and the single customer that the search matched.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("X101|导出测试|导出测试有限公司"), lines.toString());
        // The other export variants are reached by swapping the method name in the same link. The
        // first lists the full name right after the code; the second starts its header with code,
        // short name and 主责业务.
        assertTrue(xlsLines(getBytes("/forms/" + export.replace("TFrmCusInfo.export", "TFrmCusInfo.exportCus_172021")))
                .get(1).startsWith("X101|导出测试有限公司"));
        assertTrue(xlsLines(getBytes("/forms/" + export.replace("TFrmCusInfo.export", "TFrmCusInfo.exportCus_131001")))
                .get(0).startsWith("客户代码|客户简称|主责业务"));

        // X101 is removed so the import has to create it again from the exported sheet.
        execute("delete from cusinfo where Code_='X101'");
        String page = postFiles("/forms/TFrmCusInfo.importExcel", new String[] { "objType", "1001", "importFile", "true" },
                "file1", "customers.xls", xls);
        assertTrue(page.contains(",导出测试]导入成功！"), page);
        assertEquals("江苏省", query("select Area1_ from cusinfo where Name_='导出测试有限公司'").get(0).get("Area1_"));
        // The success report repeats the imported rows from the short name onward.
        assertTrue(xlsLines(getBytes("/forms/TFrmCusInfo.resultExport?type=success")).get(1).startsWith("导出测试|导出测试有限公司"));
    }

    @Test
    void importReportsTheRowsItsChecksRefuse() throws Exception {
        // Each of the first three rows breaks one check: price setting 4, the unknown currency
        // USD, and an unknown person in 主责业务. The last row passes every check.
        byte[] xls = sheet(new String[] { "客户简称", "客户全称", "取价设置", "币别", "主责业务" },
                new String[] { "会员价客户", "会员价客户有限公司", "4", "", "" },
                new String[] { "外币客户", "外币客户有限公司", "1", "USD", "" },
                new String[] { "无主客户", "无主客户有限公司", "1", "", "没有这个人" },
                new String[] { "好客户", "好客户有限公司", "1", "CNY", "admin" });
        String page = postFiles("/forms/TFrmCusInfo.importExcel", new String[] { "objType", "1001", "importFile", "true" },
                "file1", "check.xls", xls);
        assertTrue(page.contains("客户简称 会员价客户，取价不允许为会员价") && page.contains("客户简称 外币客户，币别不存在 USD")
                && page.contains("客户简称 无主客户，主责任务不存在 没有这个人") && page.contains(",好客户]导入成功！"), page);
        assertTrue(query("select * from cusinfo where ShortName_ in ('会员价客户','外币客户','无主客户')").isEmpty());
        // The failure report holds a header line and the three refused rows.
        assertEquals(4, xlsLines(getBytes("/forms/TFrmCusInfo.resultExport?type=fail")).size());

        page = postFiles("/forms/TFrmCusInfo.importExcel", new String[] { "objType", "1001", "importFile", "true" },
                "file1", "bad.xls", sheet(new String[] { "客户简称" }, new String[] { "缺全称" }));
        // A sheet without the 客户全称 column is refused as a whole, with the missing column named.
        assertTrue(page.contains("缺少栏位：客户全称"), page);
        // A post with no file part at all gets its own refusal.
        assertTrue(postFiles("/forms/TFrmCusInfo.importExcel", new String[] { "objType", "1001", "importFile", "true" })
                .contains("请先选择需要导入的文件！"));
    }

    @Test
    void mapShowsTheCustomersWithCoordinates() throws Exception {
        assertTrue(get("/forms/TFrmCusInfo.hotmap").contains("data-url=\"TFrmCusInfo.getPositionList\""));
        String json = get("/forms/TFrmCusInfo.getPositionList");
        // F101's coordinates from setUp come back in the JSON as strings.
        assertTrue(json.contains("\"result\":true") && json.contains("\"code\":\"F101\"") && json.contains("\"longitude\":\"120.15"), json);
    }
}
