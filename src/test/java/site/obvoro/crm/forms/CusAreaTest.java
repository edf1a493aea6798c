/*
 * Exercises the customer area sales settings, their black and white lists, bulk customer updates
 * and the paged product picker through TFrmCusArea pages against a started host. The seed holds a
 * category, two customers (R001 in 华东 with that category, R002 in 华南 without one), three products,
 * and three order heads for R001: a confirmed OD order with RP01, an unconfirmed OD order with
 * RP03, and a confirmed AG bill with RP02. Opening the detail page sets the session's customer,
 * which later validation, list and save posts act on. Tests that change shared rows delete or
 * reset them at the end so the others start from the seed.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 区域专卖设置 (TFrmCusArea, CrmServices.TAppCusArea) and the product picker (SelectProduct_byPage). */
class CusAreaTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into objtype (CorpNo_,Code_,Name_) values ('100001','10019001','区域大客户')");
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesArea_,ObjType_) values "
                + "('100001','R001','华东专卖有限公司','华东专卖','华东','10019001'),"
                + "('100001','R002','华南专卖有限公司','华南专卖','华南','')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Unit_,Stock_) values "
                + "('100001','RP01','钓竿','3.6米','鱼王','渔具','竿','支',10),('100001','RP02','鱼线','0.8号','鱼王','渔具','线','卷',0),"
                + "('100001','RP03','鱼钩','5号','海鹰','配件','','盒',5)");
        execute("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,CusOrdNo_,Status_) values "
                + "('100001','OD','OD-R1',curdate(),'R001','KH-01',1),('100001','OD','OD-R2',curdate(),'R001','KH-02',0),"
                + "('100001','AG','AG-R1',curdate(),'R001','',1)");
        execute("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_) values ('100001','OD-R1',1,'RP01'),"
                + "('100001','OD-R2',1,'RP03'),('100001','AG-R1',1,'RP02')");
    }

    private static List<Map<String, Object>> areas() throws Exception {
        // Ordered by PartCode_ so the expected list of maps can be compared in order.
        return query("select PartCode_,Control_ from cusarea where CusCode_='R001' order by PartCode_");
    }

    private static String monopoly(String partCode) throws Exception {
        // The check runs against the customer chosen by the last detail page, not one named in the
        // call.
        return post("/forms/TFrmCusArea.partMonopolyTest", "opera", "validate", "PartCode_", partCode);
    }

    @Test
    void customersAreListedByTextAreaAndCategoryAndExported() throws Exception {
        // The text and the 华南 area together leave R002 as the only row; the category filter alone
        // leaves R001.
        String page = post("/forms/TFrmCusArea", "submit", "search", "SearchText_", "专卖", "SalesArea_", "华南", "objType", "");
        assertTrue(page.contains("华南专卖") && !page.contains("华东专卖") && page.contains(">华东<"), page);
        page = post("/forms/TFrmCusArea", "submit", "search", "SearchText_", "专卖", "SalesArea_", "", "objType", "10019001");
        assertTrue(page.contains("华东专卖") && !page.contains("华南专卖"), "the category filter reaches the service");
        // The export link is taken from the page and &amp; is unescaped. Because the link carries
        // the category filter, the sheet has a header and one row for R001, with area 华东, control
        // 0, price setting 1, sales mode 0, and empty salesman and address.
        String export = page.replaceAll("(?s).*href=\"(TFrmCusArea\\.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertEquals(List.of("客户代码|客户简称|专卖区域|专卖管控|取价设置|销售方式|主责业务|地址", "R001|华东专卖|华东|0|1|0||"),
                xlsLines(getBytes("/forms/" + export)));
        page = get("/forms/TFrmCusArea.detail?cusCode=R001");
        assertTrue(page.contains("华东专卖有限公司") && page.contains("TFrmCusArea.partMonopolyTest?cusCode=R001"), page);
    }

    @Test
    void areaRulesDecideWhatMaySell() throws Exception {
        get("/forms/TFrmCusArea.detail?cusCode=R001");
        // Before any control is set, even RP02 is allowed.
        assertTrue(monopoly("RP02").contains("允许销售"), "a customer without control may buy anything");
        // CusAreaControl_ 2 gives white-list control, under which only listed products may be
        // sold.
        String page = post("/forms/TFrmCusArea.setCusArea", "opera", "modify", "SalesArea_", "华东一区", "CusAreaControl_", "2");
        assertTrue(page.contains("销售区域设置成功") && page.contains("value=\"华东一区\""), page);
        // white list: only what is listed
        page = post("/forms/TFrmCusArea.registerList?registerType=white", "submit", "search", "Brand_", "鱼王", "PartClass_", "渔具->竿");
        assertTrue(page.contains("value=\"RP01\"") && !page.contains("RP02") && !page.contains("RP03"), page);
        assertTrue(post("/forms/TFrmCusArea.appendList", "checkBoxName", "RP01").contains("白名单设置成功"));
        assertTrue(monopoly("RP01").contains("RP01 对此客户 华东专卖 的专卖设置为：允许销售"));
        assertTrue(monopoly("RP02").contains("禁止销售"));
        assertTrue(monopoly("NONE").contains("禁止销售"));
        // An unknown code is refused like any product that is not listed, and an empty code fails
        // validation.
        assertTrue(monopoly("").contains("商品编号不允许为空"));
        // black list: all but what is listed
        post("/forms/TFrmCusArea.setCusArea", "opera", "modify", "SalesArea_", "华东一区", "CusAreaControl_", "1");
        get("/forms/TFrmCusArea.registerList?registerType=black");
        post("/forms/TFrmCusArea.appendList", "checkBoxName", "RP02", "checkBoxName", "RP01");
        // Black-list rows are stored with Control_ false.
        assertEquals(List.of(Map.of("PartCode_", "RP01", "Control_", false), Map.of("PartCode_", "RP02", "Control_", false)), areas());
        assertTrue(monopoly("RP01").contains("禁止销售") && monopoly("RP03").contains("允许销售"));
        page = post("/forms/TFrmCusArea.setBlackWhiteList", "submit", "search", "Brand_", "", "PartClass_", "", "SearchText_", "");
        assertTrue(page.contains("value=\"RP01\"") && page.contains("value=\"RP02\"") && page.contains("黑名单控制"), page);
        // After RP01 is removed from the black list only RP02 stays listed, and RP01 becomes
        // allowed again; a delete with nothing ticked is refused.
        page = post("/forms/TFrmCusArea.deleteList", "checkBoxName", "RP01");
        assertTrue(page.contains("删除成功！") && !page.contains("value=\"RP01\"") && page.contains("value=\"RP02\""), page);
        assertTrue(post("/forms/TFrmCusArea.deleteList").contains("请选择需要删除的商品"));
        assertTrue(monopoly("RP01").contains("允许销售"));
        // The rows are cleared and R001 is set back to 华东 with control 0 for the other tests.
        execute("delete from cusarea");
        post("/forms/TFrmCusArea.setCusArea", "opera", "modify", "SalesArea_", "华东", "CusAreaControl_", "0");
    }

    @Test
    void aPostedSearchUnticksItsBox() throws Exception {
        // With Stock_ ticked, RP02 (stock 0) is hidden. A search posted without the field shows
        // RP02 again with the box unticked, and a plain visit repeats that saved search.
        assertFalse(post("/forms/TFrmCusArea.registerList", "submit", "search", "Brand_", "鱼王", "Stock_", "true").contains("value=\"RP02\""));
        String page = post("/forms/TFrmCusArea.registerList", "submit", "search", "Brand_", "鱼王");
        assertTrue(page.contains("value=\"RP02\"") && !page.contains("name=\"Stock_\" value=\"true\" checked"), page);
        assertTrue(get("/forms/TFrmCusArea.registerList").contains("value=\"RP02\""), "a visit keeps the saved search, box unticked");
    }

    @Test
    void salesAndReturnHistoryBecomeWhiteAndBlackLists() throws Exception {
        get("/forms/TFrmCusArea.detail?cusCode=R001");
        // Sales history lists only products from confirmed OD orders, so RP01 appears while RP03
        // (unconfirmed) and RP02 (only on an AG bill) do not.
        String page = get("/forms/TFrmCusArea.sellReturnHistoryList?history=sell");
        assertTrue(page.contains("value=\"RP01\"") && !page.contains("RP02") && !page.contains("RP03"), "only confirmed orders count");
        // An order number that matches nothing still renders the page, but without RP01.
        assertTrue(post("/forms/TFrmCusArea.sellReturnHistoryList", "submit", "search", "CusOrdNo_", "KH-09").contains("选择")
                && !post("/forms/TFrmCusArea.sellReturnHistoryList", "submit", "search", "CusOrdNo_", "KH-09").contains("RP01"));
        // Saving from sales history writes a white-list row (Control_ true), and saving from
        // return history, which lists RP02 from the AG bill, writes a black-list row (Control_
        // false).
        assertTrue(post("/forms/TFrmCusArea.saveAreaByCus", "checkBoxName", "RP01").contains("商品白名单专卖设置完成"));
        page = get("/forms/TFrmCusArea.sellReturnHistoryList?history=return");
        assertTrue(page.contains("value=\"RP02\"") && !page.contains("RP01"), page);
        assertTrue(post("/forms/TFrmCusArea.saveAreaByCus", "checkBoxName", "RP02").contains("商品黑名单专卖设置完成"));
        assertEquals(List.of(Map.of("PartCode_", "RP01", "Control_", true), Map.of("PartCode_", "RP02", "Control_", false)), areas());
        // The row's AreaCode_ is taken from R001's sales area, 华东.
        assertEquals("华东", query("select AreaCode_ from cusarea where PartCode_='RP01'").get(0).get("AreaCode_"));
        execute("delete from cusarea");
    }

    @Test
    void selectedCustomersGetAreaAndSalesman() throws Exception {
        // Without ticked customers the page refuses. The ticked codes are posted first, and the
        // update that follows applies area 华北 and control 1 to both.
        assertTrue(get("/forms/TFrmCusArea.setAllPartMonopoly").contains("请您先选择您需要修改专卖设置的客户！"));
        post("/forms/TFrmCusArea.setAllPartMonopoly", "checkBoxName", "R001", "checkBoxName", "R002");
        String page = post("/forms/TFrmCusArea.setAllPartMonopoly", "opera", "update", "SalesArea_", "华北", "CusAreaControl_", "1");
        assertTrue(page.contains("批次商品专卖设置已完成！"), page);
        assertEquals(2, query("select * from cusinfo where CorpNo_='100001' and SalesArea_='华北' and CusAreaControl_=1").size());

        // Both customers first get salesman 100001001; then R002 alone is updated with OPSelect 3,
        // which leaves R002 with an empty salesman code, as the final check shows.
        post("/forms/TFrmCusArea.updateSales", "checkBoxName", "R001", "checkBoxName", "R002");
        assertTrue(post("/forms/TFrmCusArea.updateSales", "opera", "update", "OPSelect", "1", "SalesCode_", "100001001")
                .contains("责任业务变更成功"));
        post("/forms/TFrmCusArea.updateSales", "checkBoxName", "R002");
        post("/forms/TFrmCusArea.updateSales", "opera", "update", "OPSelect", "3", "SalesCode_", "100001001");
        // An unknown salesman code is refused with that code in the message, and R001 keeps its
        // salesman.
        assertTrue(post("/forms/TFrmCusArea.updateSales", "opera", "update", "OPSelect", "1", "SalesCode_", "NOBODY")
                .contains("主责业务不存在：NOBODY"));
        assertEquals(List.of(Map.of("SalesCode_", "100001001"), Map.of("SalesCode_", "")),
                query("select SalesCode_ from cusinfo where CorpNo_='100001' and Code_ in ('R001','R002') order by Code_"));
        // Puts both customers' area, control and salesman back to the seed values.
        execute("update cusinfo set SalesArea_=if(Code_='R001','华东','华南'),CusAreaControl_=0,SalesCode_='' where CorpNo_='100001' and Code_ like 'R00%'");
    }

    @Test
    void categoriesAreHandedOnToTheCategoryForm() throws Exception {
        // Moving R002 opens the category page, which lists the seeded category; a new category
        // saved through appendCusObject is written to objtype.
        String page = post("/forms/TFrmCusArea.moveCategory", "checkBoxName", "R002", "PCode", "1001", "categoryTag", "cusArea");
        assertTrue(page.contains("区域大客户"), page);
        post("/forms/TFrmCusArea.appendCusObject", "opera", "save", "name", "区域小客户", "remark", "");
        assertEquals(1, query("select * from objtype where Name_='区域小客户'").size());
        get("/forms/TFrmCusArea.moveCategory?PCode=10019001&moveTag=true");
        assertEquals("10019001", query("select ObjType_ from cusinfo where Code_='R002'").get(0).get("ObjType_"));
        execute("update cusinfo set ObjType_='' where Code_='R002'");
    }

    @Test
    void productsArePickedPageByPage() throws Exception {
        // Class 渔具->线 matches RP02 alone, and each row links to the selectTarget page with its
        // partCode.
        String page = post("/forms/SelectProduct_byPage?selectTitle=pick&proirPage=TFrmCusArea&selectTarget=TFrmCusArea.partMonopolyTest",
                "submit", "search", "PartClass_", "渔具->线", "Spec_", "");
        assertTrue(page.contains("TFrmCusArea.partMonopolyTest?partCode=RP02") && !page.contains("RP01"), page);
        // Class 配件 with a spec containing 号 matches RP03 alone, and the form posts to the given
        // selectTarget.
        page = post("/forms/SelectProduct_byPage.selectPart?selectTitle=pick&proirPage=p&selectTarget=TFrmCusArea.appendList",
                "submit", "search", "PartClass_", "配件", "Spec_", "号");
        assertTrue(page.contains("value='RP03'") && !page.contains("RP01") && page.contains("action=\"TFrmCusArea.appendList\""), page);
    }
}
