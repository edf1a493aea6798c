/*
 * Covers price-change notices end to end. Price changes are gathered into a new notice, which is
 * edited, confirmed, undone and voided through the form. Confirming queues a message for the
 * downstream corp's user. The downstream corp then reads a supplier's notice and takes its prices
 * into its own parts. Requests made after TFrmTranPY.append or TFrmTranPY.modify?tbNo name no
 * notice and act on the one those requests opened.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 调价通知单 (TFrmTranPY with TAppTranPY, from TFrmPriceChange) and the downstream's view of one (TFrmCusPY, TAppCusPY). */
class TranPYTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,InUP_,OutUP_,OutUP2_,ListUP_) values "
                + "('100001','PY01','钓竿','3.6米',10,20,25,30),('100001','PY02','鱼线','',10,20,25,30)");
        // Customer PYC1 is linked to downstream corp 600001, whose user 600001001 receives the
        // message on confirm.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_) values ('100001','PYC1','下游甲','下游甲','600001')");
        execute("insert into userinfo (CorpNo_,Code_,Name_) values ('600001','600001001','下游管理员')");
    }

    private static Map<String, Object> head(String tbNo) throws Exception {
        return query("select * from TranP1H where TBNo_='" + tbNo + "'").get(0);
    }

    @Test
    void aNoticeIsBuiltFromPriceChangesEditedConfirmedAndSent() throws Exception {
        get("/forms/TFrmPriceChange");
        assertTrue(get("/forms/TFrmPriceChange").contains("历史单价查询"));
        // PY01's out price changed twice, to 22 an hour ago and to 23 now; PY02's in price changed
        // from 10 to 11.
        execute("insert into PriceChange (CorpNo_,PartCode_,OldInUP_,NewInUP_,OldOutUP_,NewOutUP_,OldListUP_,NewListUP_,UpdateDate_) values "
                + "('100001','PY01',10,10,20,22,30,30,now() - interval 1 hour),('100001','PY01',10,10,20,23,30,30,now()),"
                + "('100001','PY02',10,11,20,20,30,30,now())");
        String page = get("/forms/TFrmPriceChange");
        assertTrue(page.contains("PY01") && page.contains("TFrmTranPY.append"), page);
        page = get("/forms/TFrmTranPY.append");
        // The newest header by UID_ is the notice the append just made.
        String tbNo = (String) query("select TBNo_ from TranP1H order by UID_ desc limit 1").get(0).get("TBNo_");
        assertTrue(page.contains("修改调价通知单") && page.contains("value=\"" + tbNo + "\""), page);
        // One line per part in It_ order: PY01 takes its newest change, 23 rather than 22, with
        // type 1, and PY02 takes 11 with type 0; prices are compared as doubles so the column's
        // numeric type does not matter.
        assertEquals(List.of(Map.of("PartCode_", "PY01", "PriceType_", 1, "NewPrice_", 23.0), Map.of("PartCode_", "PY02", "PriceType_", 0, "NewPrice_", 11.0)),
                query("select PartCode_,PriceType_,NewPrice_ from TranP1B where TBNo_='" + tbNo + "' order by It_").stream()
                        .map(r -> Map.of("PartCode_", r.get("PartCode_"), "PriceType_", r.get("PriceType_"),
                                "NewPrice_", ((Number) r.get("NewPrice_")).doubleValue())).toList());

        // The head JSON carries no notice number; the date and remark go to the notice the append
        // opened.
        assertEquals("{\"result\":true,\"message\":\"保存成功！\"}",
                post("/forms/TFrmTranPY.modifyHead", "data", "{\"head\":{\"TBDate_\":\"2026-12-11\",\"Remark_\":\"年底调价\"},\"body\":[]}"));
        assertEquals("年底调价", head(tbNo).get("Remark_"));
        assertTrue(post("/forms/TFrmTranPY.modify", "status", "1").contains("单据生效成功！"));
        assertEquals(List.of(1, true), List.of(head(tbNo).get("Status_"), head(tbNo).get("Final_")));
        // Confirming queued a message for corp 600001, addressed to its user and linking to
        // TFrmCusPY with this corp and notice.
        Map<String, Object> message = query("select * from message_queue where CorpNo_='600001'").get(0);
        assertEquals("600001001", message.get("UserCode_"));
        assertTrue(((String) message.get("Content_")).contains("TFrmCusPY?corpNo=100001&tbNo=" + tbNo));

        // Confirming again through the service is refused, and a confirmed head can no longer be
        // saved.
        assertTrue(callService("TAppTranPY.update_status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":1}}").contains("不可以重复确认单据！"));
        String answer = post("/forms/TFrmTranPY.modifyHead", "data", "{\"head\":{\"Remark_\":\"x\"},\"body\":[]}");
        assertTrue(answer.contains("不能保存已生效的数据"), answer);
        // Undo, then void; the voided notice is found with Status_ -1 and the remark text.
        assertTrue(post("/forms/TFrmTranPY.modify", "status", "0").contains("单据撤销成功！"));
        assertTrue(post("/forms/TFrmTranPY.modify", "status", "-1").contains("单据作废成功！"));
        page = post("/forms/TFrmTranPY", "submit", "search", "TBNo_", "PY*", "Status_", "-1", "SearchText_", "年底");
        assertTrue(page.contains("TFrmTranPY.modify?tbNo=" + tbNo), page);
    }

    @Test
    void theRemarkReachesTheDownstreamMessageAsText() throws Exception {
        execute("insert into TranP1H (CorpNo_,TBNo_,TBDate_,Remark_,Status_,Final_) values ('100001','PYR01',curdate(),'A&B <分店>',0,0)");
        execute("insert into TranP1B (CorpNo_,TBNo_,It_,PartCode_,PriceType_,OldPrice_,NewPrice_) values ('100001','PYR01',1,'PY01',1,20,21)");
        try {
            get("/forms/TFrmTranPY.modify?tbNo=PYR01");
            // The status post acts on PYR01, which the GET just above opened.
            assertTrue(post("/forms/TFrmTranPY.modify", "status", "1").contains("单据生效成功！"));
            String content = (String) query("select Content_ from message_queue where Content_ like '%PYR01%'").get(0).get("Content_");
            // The remark is HTML-escaped in the message, so & and < arrive as text.
            assertTrue(content.contains("调价摘要：A&amp;B &lt;分店&gt;<br />"), content);
        } finally {
            // Deleted in finally so the row does not remain for the other tests that read
            // message_queue.
            execute("delete from message_queue where Content_ like '%PYR01%'");
        }
    }

    @Test
    void theDownstreamAcceptsItsSuppliersNewPrices() throws Exception {
        // Supplier corp 700001 has PYU01 in force and PYU02 still a draft.
        execute("insert into TranP1H (CorpNo_,TBNo_,TBDate_,Status_,Final_) values ('700001','PYU01',curdate(),1,1),('700001','PYU02',curdate(),0,0)");
        execute("insert into TranP1B (CorpNo_,TBNo_,It_,PartCode_,PriceType_,OldPrice_,NewPrice_) values "
                + "('700001','PYU01',1,'UP-1',1,18,21),('700001','PYU01',2,'UP-2',3,40,45)");
        // Maps our part PY02 to the supplier's UP-1, so the page names 鱼线 beside UP-1, while UP-2,
        // which has no mapping, is still listed.
        execute("insert into part_sup (CorpNo_,SupCode_,SupCorpNo_,PartCode_,SupPart_) values ('100001','S700','700001','PY02','UP-1')");
        String page = get("/forms/TFrmCusPY?corpNo=700001&tbNo=PYU01");
        assertTrue(page.contains("UP-1") && page.contains("鱼线") && page.contains("UP-2"), page);
        // synSupPY takes no parameters and applies the notice that the GET above opened.
        assertTrue(get("/forms/TFrmCusPY.synSupPY").contains("商品价格已成功更新到商品基本信息中"));
        // UP-1's type 1 line went from 18 to 21, and PY02's OutUP_ moves by that difference.
        assertEquals(23.0, ((Number) query("select OutUP_ from PartInfo where Code_='PY02'").get(0).get("OutUP_")).doubleValue(), "20 + (21 - 18)");
        // A notice that is not in force is refused.
        assertTrue(get("/forms/TFrmCusPY?corpNo=700001&tbNo=PYU02").contains("上游通知单 PYU02 不存在或未生效！"));
    }
}
