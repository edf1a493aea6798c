/*
 * Tests the link-application pages and service end to end. A customer of account 100001 is matched
 * to accounts whose manager phone equals the customer's mobile. The customer may apply to link
 * with one of them, cancel a pending application, and stop or restart a link that is in force.
 * Each test works on its own customer, AL01 to AL04, so the tests share one database without
 * depending on their order.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

class ApplyLinkTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // AL01 to AL03 share their mobiles with the manager phones of accounts 100071 to 100073;
        // AL04's mobile matches no account.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,Mobile_,Final_) values ('100001','AL01','互联一有限公司','互联一','13600000071',1),"
                + "('100001','AL02','互联二有限公司','互联二','13600000072',1),('100001','AL03','互联三有限公司','互联三','13600000073',1),"
                + "('100001','AL04','互联四有限公司','互联四','13600000074',1)");
        execute("insert into ourinfo (CorpNo_,ShortName_,Name_,ManagerPhone_) values ('100071','互联一帐套','互联一','13600000071'),"
                + "('100072','互联二帐套','互联二','13600000072'),('100073','互联三帐套','互联三','13600000073')");
    }

    @Test
    void executeShowsTheCorpsToLinkWith() throws Exception {
        String page = get("/forms/FrmApplyLink?mobile=13600000071&cusCode=AL01");
        // At first only the account whose manager phone matches the mobile is listed, along with a
        // link to apply to it.
        assertTrue(page.contains("value=\"互联一\"") && page.contains("<td>互联一帐套</td>") && page.contains("未申请互联"), page);
        assertTrue(page.contains("FrmApplyLink.createApply?corpNo=100071&amp;cusCode=AL01"), page);
        assertFalse(page.contains("互联二帐套"));
        // Searching by account number instead lists that account alone, and the phone-matched one
        // is left out.
        String found = post("/forms/FrmApplyLink.showUnunited", "submit", "search", "CusCode_", "AL01", "CorpNo_", "100072");
        assertTrue(found.contains("<td>互联二帐套</td>") && !found.contains("<td>互联一帐套</td>"), found);
    }

    @Test
    void createApplyMakesAPendingCardAndRefusesASecond() throws Exception {
        get("/forms/FrmApplyLink?mobile=13600000074&cusCode=AL04");
        String page = get("/forms/FrmApplyLink.createApply?corpNo=100071&cusCode=AL04");
        assertTrue(page.contains("互联申请已发送，等待对方同意！") && page.contains("互联申请中"), page);
        // The card number is the applying account followed by the target account, so 100001 and
        // 100071 give 100001100071.
        assertTrue(page.contains("FrmApplyLink.cancelApply?cardNo=100001100071"), page);
        var card = query("select * from linkcard where CardNo_='100001100071'").get(0);
        assertEquals("AL04", card.get("DownCusCode_"));
        assertEquals("100071", card.get("CusCode_"));
        assertEquals(false, card.get("Final_"));
        // A second application for the same customer is refused even when it names another
        // account, and no second card is written.
        assertTrue(get("/forms/FrmApplyLink.createApply?corpNo=100072&cusCode=AL04").contains("已申请互联，不允许重复申请！"));
        assertEquals(1, query("select * from linkcard where DownCusCode_='AL04'").size());
    }

    @Test
    void cancelApplyRemovesThePendingCard() throws Exception {
        get("/forms/FrmApplyLink?mobile=13600000072&cusCode=AL02");
        get("/forms/FrmApplyLink.createApply?corpNo=100072&cusCode=AL02");
        String page = get("/forms/FrmApplyLink.cancelApply?cardNo=100001100072");
        assertTrue(page.contains("互联申请已取消！") && page.contains("FrmApplyLink.createApply?corpNo=100072"), page);
        assertTrue(query("select * from linkcard where CardNo_='100001100072'").isEmpty());
    }

    @Test
    void updateFinalStopsAndStartsTheLinkAndALinkInForceStays() throws Exception {
        // 对方已同意互联
        execute("insert into linkcard (CorpNo_,CardNo_,CusCode_,DownCusCode_,UpSupCode_,Final_) values ('100001','100001100073','100073','AL03','S100001',1)");
        String page = get("/forms/FrmApplyLink?mobile=13600000073&cusCode=AL03");
        assertTrue(page.contains("value=\"互联三帐套\"") && page.contains("value=\"已互联\"") && page.contains("停用互联卡"), page);

        page = get("/forms/FrmApplyLink.updateFinal?cardNo=100001100073&final=false");
        assertTrue(page.contains("互联已停用！") && page.contains("value=\"停用\"") && page.contains("启用互联卡"), page);
        // Stopping clears the customer's VineCorp_; starting sets it back to the target account
        // and records the card number on the customer.
        assertEquals("", query("select VineCorp_ from cusinfo where Code_='AL03'").get(0).get("VineCorp_"));

        page = get("/forms/FrmApplyLink.updateFinal?cardNo=100001100073&final=true");
        assertTrue(page.contains("互联已启用") && page.contains("value=\"已互联\""), page);
        var cus = query("select VineCorp_,CardNo_ from cusinfo where Code_='AL03'").get(0);
        assertEquals("100073", cus.get("VineCorp_"));
        assertEquals("100001100073", cus.get("CardNo_"));

        // The service refuses to cancel a card that is in force, and the card remains.
        assertTrue(callService("SvrApplyLink.cancelApply", "{\"head\":{\"CardNo_\":\"100001100073\"}}").contains("互联已生效，不允许取消申请！"));
        assertEquals(1, query("select * from linkcard where CardNo_='100001100073'").size());
    }
}
