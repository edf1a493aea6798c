/*
 * Checks, through a host started once for the class, that each page serves every stylesheet and
 * script it links under /css or /js, and that those files together define the functions the page
 * needs. It then checks that an uploaded customer picture is shown in a grid with the image viewer
 * script loaded. Both tests read the customer P901 that setUp inserts, so setUp must run first.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** The scripts and styles that pages name are served, and define the functions that the pages call. */
class PageScriptsTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Mobile_,Currency_,SalesMode_) values "
                + "('100001','P901','页面测试有限公司','页面测试','13700009901','CNY',1)");
    }

    @Test
    void pagesGetTheFilesTheyNameAndTheFunctionsTheyCall() throws Exception {
        // Each page maps to the functions its scripts must define; an empty list only checks that
        // its linked files are served.
        Map<String, List<String>> pages = Map.of(
                "/forms/TFrmCusInfo1.modify?code=P901", List.of("enableCus1", "indexHandle"),
                "/forms/TFrmVineLinkReg", List.of("blockCheck"),
                "/forms/SelectCusInfo", List.of("setFocusSelect"),
                "/forms/CusInfo?code=P901", List.of(),
                "/forms/TFrmCusInfo.apply?code=P901", List.of(),
                "/forms/TFrmCusCreditLimit.creditApply", List.of());
        for (var entry : pages.entrySet()) {
            StringBuilder scripts = new StringBuilder();
            // Captures double-quoted href or src paths under /css/ or /js/, so src="/js/x.js"
            // yields /js/x.js, while /webjars paths are not fetched here.
            Matcher file = Pattern.compile("(?:href|src)=\"(/(?:css|js)/[^\"]+)\"").matcher(get(entry.getKey()));
            while (file.find()) {
                String body = get(file.group(1));
                // A missing file is recognized by the error text in its body.
                assertFalse(body.contains("HTTP ERROR 404"), entry.getKey() + " names " + file.group(1));
                scripts.append(body);
            }
            // The text searched is all the linked files joined, so a function may live in any of
            // them, but only a declaration written as function name( counts.
            for (String function : entry.getValue())
                assertTrue(scripts.indexOf("function " + function + "(") >= 0, entry.getKey() + " calls " + function);
        }
    }

    @Test
    void uploadedPictureOpensInTheImageViewer() throws Exception {
        String page = postFiles("/forms/TFrmCusInfo.uploadFile", new String[] { "cusCode", "P901" },
                "file", "photo.png", "PNG".getBytes(StandardCharsets.UTF_8));
        // The stored path is built from the corp, cusInfo, the customer code and the uploaded file
        // name.
        String photo = "/oss/100001/cusInfo/P901/photo.png";
        assertTrue(page.contains("<table class=\"grid\" id=\"grid\">") && page.contains("src=" + photo + " class=>"), page);
        assertTrue(page.contains("<script src=\"/webjars/viewerjs/1.9.0/dist/viewer.min.js\">")
                && get("/webjars/viewerjs/1.9.0/dist/viewer.min.js").contains("Viewer"), page);
        assertTrue(get("/js/jquery-viewer.js").contains("$.fn.viewer = function (options)"));
    }
}
