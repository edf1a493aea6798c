/*
 * Drives the credit limit application pages and services end to end against a started host, then
 * reads the head, body, limit and customer tables directly to check the outcome. A bill is opened
 * for a customer through the customer picker, lines are added, the grid is saved, and a status
 * button on the head form is pressed. The line, save and delete calls carry no bill number, so
 * each depends on the bill the session opened just before it. Sign-off runs are wrapped in
 * withSignOff, which switches the CA workflow on with one step per signer and removes it
 * afterwards, so other tests see bills go straight to effective. A second signer is played by
 * setting the user.code system property around the call and clearing it in a finally block.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** Credit limit applications (TFrmCusCreditLimit.creditApply...), SvrCreditLimitApply and their sign-off (SvrMyWorkFlow). */
class CreditLimitApplyTest extends TestHost {
    /**
     * Prefix ending in a dot, so a page method is appended directly; PAGE + "creditApply" gives
     * /forms/TFrmCusCreditLimit.creditApply.
     */
    private static final String PAGE = "/forms/TFrmCusCreditLimit.";
    /**
     * Fixed once when the class loads, and every date below is relative to it; list() uses it as
     * both date bounds, so a search finds only bills dated today.
     */
    private static final LocalDate TODAY = LocalDate.now();

    @BeforeAll
    static void setUp() throws Exception {
        // Both customers are in corp 100001 with Final_ 1, and 100001077 is the second signer
        // passed to withSignOff in the tests below.
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Final_,Address_) values "
                + "('100001','CA01','申请一有限公司','申请一',1,'杭州'),('100001','CA02','申请二有限公司','申请二',1,'南京')");
        execute("insert into userinfo (CorpNo_,Code_,Name_) values ('100001','100001077','王签核')");
    }

    /** A new bill of the customer, picked as the page offers it; answers its number. */
    private static String newBill(String cusCode) throws Exception {
        get(PAGE + "creditApplyAppendStep1");
        // The picker must offer this customer's appendHead link; the head page is then fetched
        // directly to obtain the new bill's number.
        String picker = post("/forms/SelectCusInfo", "submit", "search", "SearchText_", cusCode, "MaxRecord_", "500");
        assertTrue(picker.contains("TFrmCusCreditLimit.creditApplyAppendHead?code=" + cusCode), picker);
        // The number is read from the TBNo_ input of the head page and must be "CA" followed by
        // digits.
        Matcher m = Pattern.compile("id=\"TBNo_\" name=\"TBNo_\" value=\"(CA\\d+)\"")
                .matcher(get(PAGE + "creditApplyAppendHead?code=" + cusCode));
        // find() has to succeed before group(1), which would otherwise throw
        // IllegalStateException.
        assertTrue(m.find());
        return m.group(1);
    }

    /** The bill's page, and a line added on it (as appendBody sends it). */
    private static String addLine(String tbNo, LocalDate start, LocalDate end, String amount) throws Exception {
        get(PAGE + "creditApplyModify?tbNo=" + tbNo);
        // The modify page is opened first so that the session's current bill is tbNo;
        // LocalDate.toString puts the dates in yyyy-MM-dd form.
        return get(PAGE + "creditApplyAppendBody?startDate=" + start + "&endDate=" + end + "&amount=" + amount + "&remark=r");
    }

    /** A button of the bill's head form pressed (status 1 生效, 0 撤销, 2 撤回送签, -1 作废). */
    private static String press(String tbNo, String status) throws Exception {
        // Remark_ is always sent empty, so any bill that was pressed ends up with an empty remark,
        // as the test on effective bills later checks.
        return post(PAGE + "creditApplyModify?tbNo=" + tbNo, "TBNo_", tbNo, "TBDate_", TODAY.toString(), "Remark_", "",
                "status", status);
    }

    private static String sign(String tbNo, String it, String agree, String remark) throws Exception {
        // it is the sign-off step number and agree is "1" or "0"; the tests show that a refusal
        // needs a non-empty remark.
        return post(PAGE + "creditApplyCheck", "flowTBNo", tbNo, "flowIt", it, "isAgree", agree, "flowRemark", remark);
    }

    private static String list(String tbNo, String status) throws Exception {
        // The tests use Status_ "-2" to find a draft bill and "2" to find one that is out for
        // sign-off.
        return post(PAGE + "creditApply", "submit", "search", "SearchText_", "", "TBNo_", tbNo, "CusCode_", "",
                "dateFrom", TODAY.toString(), "dateTo", TODAY.toString(), "SalesCode_", "", "Status_", status);
    }

    private static List<Map<String, Object>> limits(String cusCode) throws Exception {
        // Rows are ordered by EffectDate_, so index 0 is the limit of the earliest line.
        return query("select * from cuscreditlimit where CorpNo_='100001' and CusCode_='" + cusCode + "' order by EffectDate_");
    }

    private static double allowAmount(String cusCode) throws Exception {
        // The value is cast to Number because the driver may return a numeric type other than
        // Double; there is no CorpNo_ filter, so the customer code alone picks the row.
        return ((Number) query("select AllowAmount_ from cusinfo where Code_='" + cusCode + "'").get(0).get("AllowAmount_")).doubleValue();
    }

    private static Object status(String tbNo) throws Exception {
        // Takes the first row; if the bill is missing, get(0) throws IndexOutOfBoundsException.
        return query("select Status_ from creditlimitapplyh where TBNo_='" + tbNo + "'").get(0).get("Status_");
    }

    /**
     * Works like Runnable but may throw checked exceptions, so the lambdas can call the helpers
     * above.
     */
    interface Steps {
        void run() throws Exception;
    }

    /** The steps run with sign-off on for CA bills, its steps signed by these users in turn. */
    private static void withSignOff(Steps steps, String... signers) throws Exception {
        // WorkFlow_ 1 switches sign-off on for CA bills in corp 100001.
        execute("insert into tb_options (CorpNo_,TB_,WorkFlow_) values ('100001','CA',1)");
        // Step It_ runs from 1 to n and step i gets signers[i - 1]; for example, ("100001001",
        // "100001077") gives step 1 to the first user and step 2 to the second.
        for (int it = 1; it <= signers.length; it++) {
            execute("insert into workflow_step (CorpNo_,TB_,It_,UserCode_) values ('100001','CA'," + it + ",'" + signers[it - 1] + "')");
        }
        // The finally block removes the options even when an assertion fails, so later tests never
        // run with sign-off left on.
        try {
            steps.run();
        } finally {
            execute("delete from tb_options where TB_='CA'");
            execute("delete from workflow_step where TB_='CA'");
        }
    }

    @Test
    void billsSavedAtOnceGetNumbersOfTheirOwn() throws Exception {
        // The body is empty, and a single save must succeed before the concurrent run starts.
        String save = "{\"head\":{\"CusCode_\":\"CA01\",\"TBDate_\":\"" + TODAY + "\"},\"body\":[]}";
        assertTrue(callService("SvrCreditLimitApply.save", save).contains("\"state\":1"));
        // Eight identical saves run at the same time; if two of them were given the same number,
        // the set would hold fewer than 8 entries.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
        try {
            List<java.util.concurrent.Callable<String>> calls = java.util.Collections.nCopies(8, () -> callService("SvrCreditLimitApply.save", save));
            java.util.Set<String> numbers = new java.util.HashSet<>();
            for (java.util.concurrent.Future<String> answer : pool.invokeAll(calls)) {
                // answer.get() blocks until that save finishes, and a failed save rethrows its
                // exception here.
                Matcher m = Pattern.compile("\"TBNo_\":\"(CA\\d+)\"").matcher(answer.get());
                assertTrue(answer.get().contains("\"state\":1") && m.find(), answer.get());
                numbers.add(m.group(1));
            }
            assertEquals(8, numbers.size());
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void billIsMadeListedChangedAndMadeEffectiveThenRevoked() throws Exception {
        String tbNo = newBill("CA01");
        // Three lines give a total of 50000 + 20000 + 1 = 70001, which the page must show together
        // with the third line's amount in Amount_3.
        addLine(tbNo, TODAY.minusDays(5), TODAY.plusMonths(6), "50000");
        addLine(tbNo, TODAY.plusMonths(6).plusDays(1), TODAY.plusYears(1), "20000");
        String page = addLine(tbNo, TODAY.plusYears(2), TODAY.plusYears(3), "1");
        assertTrue(page.contains("id=\"Amount_3\" name=\"Amount_\" value=\"1\"") && page.contains("value=\"70001\""), page);

        // The exact number finds the bill, while the same number with a "9" appended must not.
        assertTrue(list(tbNo, "-2").contains(">" + tbNo + " <small>"), "found by its number");
        assertFalse(list(tbNo + "9", "-2").contains(">" + tbNo + " <small>"), "another number does not find it");

        // the grid saved as saveTran sends it, and a line deleted as deleteAlter does
        String json = "{\"head\":{\"TBDate_\":\"" + TODAY + "\",\"Remark_\":\"年度授信\"},\"body\":[{\"It_\":\"1\",\"StartDate_\":\""
                + TODAY.minusDays(5) + "\",\"EndDate_\":\"" + TODAY.plusMonths(6) + "\",\"Amount_\":\"60000\",\"Remark_\":\"首\"}]}";
        assertTrue(post(PAGE + "creditApplySaveData", "data", json).contains("保存成功！"));
        assertTrue(post(PAGE + "creditApplySaveData", "data", "{\"head\":{},\"body\":[{\"It_\":\"9\"}]}")
                .contains("保存失败：找不到序号为 9 的记录"));
        assertTrue(post(PAGE + "creditApplyDeleteBody", "it", "3").contains("删除成功！"));
        Map<String, Object> head = query("select * from creditlimitapplyh where TBNo_='" + tbNo + "'").get(0);
        assertEquals(80000.0, ((Number) head.get("Amount_")).doubleValue());
        assertEquals("年度授信", head.get("Remark_"));
        assertEquals(2, query("select * from creditlimitapplyb where TBNo_='" + tbNo + "'").size());

        // Once the bill is effective, the form offers status 0 (revoke) and no longer offers
        // appendBody, so no lines can be added.
        page = press(tbNo, "1");
        assertTrue(page.contains("单据生效成功！") && page.contains("name=\"status\" value=\"0\"") && !page.contains("appendBody()"), page);
        List<Map<String, Object>> rows = limits("CA01");
        assertEquals(List.of(1, 2), List.of(rows.get(0).get("Status_"), rows.get(1).get("Status_")), "effective now, and later");
        assertEquals(60000.0, allowAmount("CA01"));

        String other = newBill("CA01");
        addLine(other, TODAY, TODAY.plusMonths(1), "1000");
        // A second bill whose period overlaps the effective one is refused, and the message names
        // the first bill.
        assertTrue(press(other, "1").contains("存在相同有效期内的 申请单 " + tbNo + "，请勿重复申请！"));

        // Revoking sets the allowed amount back to 0 and clears Final_ on the earliest limit row.
        assertTrue(press(tbNo, "0").contains("单据撤销成功！"));
        assertEquals(0.0, allowAmount("CA01"));
        assertEquals(false, limits("CA01").get(0).get("Final_"));
        assertTrue(press(other, "-1").contains("单据作废成功！"));
        assertEquals(-1, status(other));
    }

    @Test
    void withTheWorkflowOnTheBillIsSignedOffInTurn() throws Exception {
        withSignOff(() -> {
            String tbNo = newBill("CA02");
            addLine(tbNo, TODAY, TODAY.plusYears(1), "30000");
            // With sign-off on, pressing effective sends the bill for signing and sets status 2
            // instead of 1.
            assertTrue(press(tbNo, "1").contains("单据送签成功！"));
            assertEquals(2, status(tbNo));
            String listed = list(tbNo, "2");
            // Both steps are listed as pending; at this point the current user is the step 1
            // signer.
            assertTrue(listed.contains("审批中") && listed.contains("第1关 admin：待签核") && listed.contains("第2关 王签核：待签核")
                    && listed.contains("待签核&nbsp;第2关"), listed);

            // The page offers this user a refuse button for step 1 of this bill.
            String page = get(PAGE + "creditApplyModify?tbNo=" + tbNo);
            assertTrue(page.contains("workflowCheck(&#39;deleteBody&#39;,&#39;TFrmCusCreditLimit.creditApplyCheck&#39;,&#39;"
                    + tbNo + "&#39;,&#39;1&#39;,0)\">拒签"), page);
            // A refusal without a remark is rejected, and step 2 cannot be signed before step 1.
            // Once step 1 is agreed, the same user is not the step 2 signer, and the allowed
            // amount stays 0 until the last step is signed.
            assertTrue(sign(tbNo, "1", "0", "").contains("请输入拒签备注！"));
            assertTrue(sign(tbNo, "2", "1", "").contains("还未轮到签核！"));
            assertTrue(sign(tbNo, "1", "1", "可以").contains("签核完成！"));
            assertTrue(sign(tbNo, "2", "1", "").contains("不是单据 " + tbNo + " 第 2 关的签核人"));
            assertEquals(0.0, allowAmount("CA02"));

            // The second signer is played here, and the property is cleared in finally so that
            // later calls run as the default user again.
            System.setProperty("user.code", "100001077");
            try {
                assertTrue(get(PAGE + "creditApplyModify?tbNo=" + tbNo).contains(">同意</button>"));
                assertTrue(sign(tbNo, "2", "1", "同意").contains("签核完成！"));
            } finally {
                System.clearProperty("user.code");
            }
            // After the last step the bill becomes effective and its 30000 line is applied.
            assertEquals(1, status(tbNo));
            assertEquals(30000.0, allowAmount("CA02"));

            // revoked, sent again, and refused by the second signer: back to draft, the refusal kept
            assertTrue(press(tbNo, "0").contains("单据撤销成功！"));
            assertEquals(0.0, allowAmount("CA02"));
            press(tbNo, "1");
            sign(tbNo, "1", "1", "");
            System.setProperty("user.code", "100001077");
            try {
                sign(tbNo, "2", "0", "额度过高");
            } finally {
                System.clearProperty("user.code");
            }
            assertEquals(0, status(tbNo));
            assertEquals(0.0, allowAmount("CA02"));
            assertEquals("额度过高", query("select Remark_ from workflow_record where TBNo_='" + tbNo + "' and It_=2").get(0).get("Remark_"));

            // sent again, taken back by the sender
            press(tbNo, "1");
            String record = get(PAGE + "creditApplyShowFlowRecord?TBNo=" + tbNo);
            assertTrue(record.contains("共 2 关签核，已同意 0 关，待 admin 签核"), record);
            assertTrue(press(tbNo, "2").contains("单据撤销成功！"));
            assertEquals(0, status(tbNo));
            assertTrue(get(PAGE + "creditApplyShowFlowRecord?TBNo=" + tbNo).contains("暂无签核记录"));
        }, "100001001", "100001077");
    }

    /** A customer of its own, and an effective bill of two lines (1000 and 2000) for it. */
    private static String effectiveBill(String cusCode) throws Exception {
        // Each test gets its own customer, so its limits and allowed amount are not shared with
        // other tests.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Final_) values ('100001','" + cusCode + "','" + cusCode + "有限公司','"
                + cusCode + "',1)");
        String tbNo = newBill(cusCode);
        addLine(tbNo, TODAY, TODAY.plusMonths(1), "1000");
        // The second line starts the day after the first one ends, so the periods do not overlap;
        // the bill totals 1000 + 2000 = 3000.
        addLine(tbNo, TODAY.plusMonths(1).plusDays(1), TODAY.plusMonths(2), "2000");
        assertTrue(press(tbNo, "1").contains("单据生效成功！"));
        return tbNo;
    }

    @Test
    void anEffectiveBillIsNotSavedOverWhenTheCallLeavesOutFinal() throws Exception {
        String tbNo = effectiveBill("CA11");
        // The call leaves Final_ out, yet the save is still refused because the stored bill is
        // effective, and both amount and remark stay unchanged.
        String answer = callService("SvrCreditLimitApply.save", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Remark_\":\"改\"},\"body\":[]}");
        assertTrue(answer.contains("调用错误，不能保存已生效的数据！"), answer);
        Map<String, Object> head = query("select * from creditlimitapplyh where TBNo_='" + tbNo + "'").get(0);
        assertEquals(List.of(3000.0, ""), List.of(((Number) head.get("Amount_")).doubleValue(), head.get("Remark_")));
    }

    @Test
    void aLineOfAnEffectiveBillIsNotDeleted() throws Exception {
        String tbNo = effectiveBill("CA12");
        get(PAGE + "creditApplyModify?tbNo=" + tbNo);
        String answer = post(PAGE + "creditApplyDeleteBody", "it", "1");
        assertTrue(answer.contains("删除失败：") && answer.contains("已生效或已作废的单据不允许删除单身！"), answer);
        assertEquals(2, query("select * from creditlimitapplyb where TBNo_='" + tbNo + "'").size());
    }

    @Test
    void aVoidedBillIsNotMadeEffectiveNorSentForSigning() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Final_) values ('100001','CA13','CA13有限公司','CA13',1)");
        String tbNo = newBill("CA13");
        addLine(tbNo, TODAY, TODAY.plusMonths(1), "1000");
        // The bill is voided; pressing effective afterwards is refused both without sign-off and
        // with it, so the status stays -1 and no limit rows are written.
        assertTrue(press(tbNo, "-1").contains("单据作废成功！"));
        // the page opened before the bill was voided still has its 生效 button
        assertTrue(press(tbNo, "1").contains("已作废的单据不允许生效！"));
        withSignOff(() -> assertTrue(press(tbNo, "1").contains("已作废的单据不允许生效！")), "100001001");
        assertEquals(-1, status(tbNo));
        assertEquals(0, limits("CA13").size());
    }

    @Test
    void takingBackAnEffectiveBillKeepsItsSignOff() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Final_) values ('100001','CA14','CA14有限公司','CA14',1)");
        withSignOff(() -> {
            String tbNo = newBill("CA14");
            // With a single signer, agreeing step 1 makes the bill effective at once (status 1).
            addLine(tbNo, TODAY, TODAY.plusMonths(1), "1000");
            assertTrue(press(tbNo, "1").contains("单据送签成功！"));
            assertTrue(sign(tbNo, "1", "1", "可以").contains("签核完成！"));
            assertEquals(1, status(tbNo));
            // 撤回送签 on the page as the sign-off list opens it, left open from before the sign-off
            String page = post(PAGE + "creditApplyModify?tbNo=" + tbNo + "&status=2", "TBNo_", tbNo, "TBDate_", TODAY.toString(),
                    "Remark_", "", "status", "2");
            // Taking back an effective bill is refused, and its single sign-off record keeps
            // status 1.
            assertTrue(page.contains("已生效，不允许撤销"), page);
            assertEquals(1, status(tbNo));
            assertEquals(List.of(1), query("select Status_ from workflow_record where TBNo_='" + tbNo + "'").stream()
                    .map(r -> r.get("Status_")).toList());
        }, "100001001");
    }

    @Test
    void sentAgainWhileBeingSignedTheSignOffsMadeStay() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Final_) values ('100001','CA03','申请三有限公司','申请三',1)");
        withSignOff(() -> {
            String tbNo = newBill("CA03");
            addLine(tbNo, TODAY, TODAY.plusYears(1), "10000");
            // The bill is sent and step 1 is signed; pressing effective again then leaves step 1
            // agreed (1) and step 2 pending (0), so only step 2 remains to be signed.
            press(tbNo, "1");
            assertTrue(sign(tbNo, "1", "1", "可以").contains("签核完成！"));
            // 生效 pressed again on a page opened before the bill was sent
            press(tbNo, "1");
            assertEquals(List.of(1, 0), query("select Status_ from workflow_record where TBNo_='" + tbNo + "' order by It_")
                    .stream().map(row -> row.get("Status_")).toList());
            System.setProperty("user.code", "100001077");
            try {
                assertTrue(sign(tbNo, "2", "1", "同意").contains("签核完成！"));
            } finally {
                System.clearProperty("user.code");
            }
            assertEquals(1, status(tbNo));
        }, "100001001", "100001077");
    }

    @Test
    void servicesRefuseBadCalls() throws Exception {
        // Each call lacks a required field or is in the wrong state, and the answer carries the
        // matching message; for a save with an unknown customer code, the answer only has to echo
        // that code.
        assertTrue(callService("SvrCreditLimitApply.download", "{\"head\":{}}").contains("单号不允许为空！"));
        assertTrue(callService("SvrCreditLimitApply.save", "{\"head\":{\"CusCode_\":\"NONE\"}}").contains("NONE"));
        assertTrue(callService("SvrCreditLimitApply.save", "{\"head\":{\"TBNo_\":\"CA1\",\"Final_\":true}}")
                .contains("调用错误，不能保存已生效的数据！"));
        String tbNo = newBill("CA01");
        String status = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":%d}}";
        // A fresh bill with no lines cannot become effective. Revoking a draft counts as a repeat
        // revoke, and a second void is refused.
        assertTrue(callService("SvrCreditLimitApply.updateStatus", String.format(status, 1)).contains("单身数据为空，不允许生效！"));
        assertTrue(callService("SvrCreditLimitApply.updateStatus", String.format(status, 0)).contains("不可以重复撤消单据！"));
        callService("SvrCreditLimitApply.updateStatus", String.format(status, -1));
        assertTrue(callService("SvrCreditLimitApply.updateStatus", String.format(status, -1)).contains("不可以重复作废单据！"));

        assertTrue(callService("TAppTBOptions.workflowEnabled", "{\"head\":{}}").contains("单据类别不允许为空！"));
        // Outside withSignOff the CA workflow is off.
        assertTrue(callService("TAppTBOptions.workflowEnabled", "{\"head\":{\"tb\":\"CA\"}}").contains("\"WorkFlowEnabled_\":false"));
        assertTrue(callService("SvrMyWorkFlow.check", "{\"head\":{\"IsAgree_\":true}}").contains("请选择要签核的单据！"));
        // The bill has no workflow steps, so agreeing step 1 is refused, while refusing without a
        // remark fails first on the remark check.
        String check = "{\"head\":{\"IsAgree_\":%s,\"CheckRemark_\":\"\"},\"body\":[{\"TBNo_\":\"" + tbNo + "\",\"It_\":\"1\"}]}";
        assertTrue(callService("SvrMyWorkFlow.check", String.format(check, false)).contains("请输入拒签备注！"));
        assertTrue(callService("SvrMyWorkFlow.check", String.format(check, true)).contains("单据 " + tbNo + " 没有第 1 关签核！"));
        assertTrue(callService("SvrMyWorkFlow.download", "{\"head\":{}}").contains("单号不允许为空！"));
        assertTrue(callService("SvrMyWorkFlow.getAuditRecord", "{\"head\":{}}").contains("单号不允许为空！"));
        assertTrue(get(PAGE + "creditApplyShowFlowRecord").contains("调用错误，必须传入申请单号！"));
        assertTrue(get(PAGE + "creditApplyAppendHead?code=").contains("客户代码不允许为空！"));
    }
}
