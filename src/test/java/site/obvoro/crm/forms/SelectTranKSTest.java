/*
 * Loads complaints for one customer and searches them through the complaint picker. It checks
 * which rows the picker lists and the links each row carries for the page that asked. It also
 * checks that a request without a customer code is refused. Every test reads the same class-wide
 * rows, so none may change them.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

class SelectTranKSTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','KS01','客诉测试有限公司','客诉测试')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_) values ('100001','KSP1','矶钓竿','4.5米')");
        // KS0001 is the only row that fits the first search, and each other row differs from it in
        // one field: KS0002 by plan, KS0003 by status, KS0004 by a date outside March, KS0005 by
        // content and KS0006 by customer.
        execute("insert into t_customer_complaint_h (corp_no_,tb_no_,tb_date_,cus_code_,part_code_,src_no_,content_,plan_,status_) values "
                + "('100001','KS0001','2026-03-05','KS01','KSP1','BC0009','竿梢断裂',0,1),('100001','KS0002','2026-03-06','KS01','KSP1','','竿梢断裂',2,1),"
                + "('100001','KS0003','2026-03-07','KS01','KSP1','','竿梢断裂',0,0),('100001','KS0004','2026-04-01','KS01','KSP1','','竿梢断裂',0,1),"
                + "('100001','KS0005','2026-03-08','KS01','KSP1','','漆面脱落',0,1),('100001','KS0006','2026-03-08','KS02','KSP1','','竿梢断裂',0,1)");
    }

    private static String search(String query, String text) throws Exception {
        // Every search covers March only, so KS0004 is outside it whatever the text.
        return post("/forms/SelectTranKS" + query, "submit", "search", "start_date_", "2026-03-01", "end_date_", "2026-03-31",
                "search_text_", text);
    }

    @Test
    void searchesTheCustomersComplaintsAndPicksOne() throws Exception {
        String page = search("?selectTitle=KS&proirPage=TFrmTranRB.modify&cusCode=KS01&tb=RB", "断裂");
        assertTrue(page.contains("<a href=\"TFrmTranKS.modify?tbNo=KS0001\">KS0001</a>") && page.contains("矶钓竿 4.5米")
                && page.contains("客诉测试有限公司") && page.contains("TFrmTranBC.modify?tbNo=BC0009"), page);
        // The pick link calls importKS with the number, and the back link goes to the page named
        // by proirPage.
        assertTrue(page.contains("javascript:importKS(&#39;KS0001&#39;)") && page.contains("href=\"TFrmTranRB.modify\">返回"));
        for (String other : new String[] { "KS0002", "KS0003", "KS0004", "KS0005", "KS0006" })
            assertFalse(page.contains(other), other + " is of another plan, state, date, text or customer");
        // With tb=AG and empty text, each row's pick call passes the source type KS, the number
        // and the target AG; KS0005 shows now because the text no longer excludes it.
        page = search("?tb=AG", "");
        assertTrue(page.contains("shop_addTBNo({&#39;fromTB&#39;:&#39;KS&#39;,&#39;tbNo&#39;:&#39;KS0005&#39;,&#39;toTB&#39;:&#39;AG&#39;})"), page);
    }

    @Test
    void needsACustomer() throws Exception {
        assertTrue(get("/forms/SelectTranKS?cusCode=").contains("客户代码不允许为空！"));
    }
}
