/*
 * Exercises the responsible-sales and category pages of the plain customer archive, then the
 * services behind them. Two customers and two users are inserted once. S001 serves the sales test
 * and M001 the category test. A corp 100001 user can be assigned, while a corp 100002 user cannot.
 * Requests follow the browser order of opening a form with GET before posting to it, because the
 * appendSales and appendCusObject posts carry no customer or parent code of their own.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** The customer archive's responsible sales staff (SvrCusSales) and categories (TFrmMoveCategory, TAppObjType). */
class CusSalesAndCategoryTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('100001','S001','业务测试有限公司','业务测试'),"
                + "('100001','M001','分类测试有限公司','分类测试')");
        execute("insert into userinfo (CorpNo_,Code_,Name_) values ('100001','100001002','张业务'),('100002','100002001','外司')");
    }

    @Test
    void salesStaffAreAddedListedAndDeleted() throws Exception {
        // Before anything is assigned, the sales list for S001 reports that there is none.
        assertTrue(get("/forms/TFrmCusInfo.registResbusiness?cusCode=S001").contains("该客户当前还没有责任业务！"));
        get("/forms/TFrmCusInfo.appendSales?code=S001");
        String page = post("/forms/TFrmCusInfo.appendSales", "opera", "appendSales", "Level_", "1", "SalesCode_", "100001002");
        assertTrue(page.contains("业务人员添加成功"), page);
        // The same user at a different level is still refused, so the duplicate check is on the
        // user alone and not on user and level.
        assertTrue(post("/forms/TFrmCusInfo.appendSales", "opera", "appendSales", "Level_", "2", "SalesCode_", "100001002")
                .contains("您已添加过该业务人员"));
        assertTrue(post("/forms/TFrmCusInfo.appendSales", "opera", "appendSales", "Level_", "2", "SalesCode_", "")
                .contains("业务人员不能为空"));
        // A corp 100002 user is reported as missing when assigned from corp 100001.
        assertTrue(post("/forms/TFrmCusInfo.appendSales", "opera", "appendSales", "Level_", "2", "SalesCode_", "100002001")
                .contains("业务人员 100002001 不存在！"));
        page = get("/forms/TFrmCusInfo.registResbusiness?cusCode=S001");
        assertTrue(page.contains("张业务") && page.contains("已授权") && page.contains("TFrmCusInfo.deleteSales"), page);

        page = get("/forms/TFrmCusInfo.deleteSales?cusCode=S001&salesCode=100001002");
        assertTrue(page.contains("责任业务100001002删除成功！") && !page.contains("张业务"), page);
        // A second delete of the same salesperson finds nothing left for the customer.
        assertTrue(get("/forms/TFrmCusInfo.deleteSales?cusCode=S001&salesCode=100001002").contains("没有责任业务"));
    }

    @Test
    void categoriesAreAddedAndTickedCustomersMovedIntoThem() throws Exception {
        // Ticking M001 with categoryTag cus opens the category page under parent 1001. The ticked
        // customer is what the later moveTag GET moves.
        String page = post("/forms/TFrmCusInfo.moveCategory", "PCode", "1001", "categoryTag", "cus",
                "checkBoxName", "M001=false");
        assertTrue(page.contains("分类授权管控"), page);
        get("/forms/TFrmCusInfo.appendCusObject?PCode=1001");
        page = post("/forms/TFrmCusInfo.appendCusObject", "opera", "append", "name", "华东客户", "remark", "江浙沪");
        assertTrue(page.contains("华东客户"), page);
        String code = (String) query("select Code_ from objtype where CorpNo_='100001' and Name_='华东客户'").get(0).get("Code_");
        // A new category's code is the parent code followed by four more characters, eight in all.
        assertTrue(code.startsWith("1001") && code.length() == 8, code);
        // A second category with the same name under the same parent is refused.
        assertTrue(post("/forms/TFrmCusInfo.appendCusObject", "opera", "append", "name", "华东客户").contains("不允许重复增加"));

        // moveTag=true moves the customer ticked earlier into the new category and returns to the
        // archive list.
        page = get("/forms/TFrmCusInfo.moveCategory?PCode=" + code + "&moveTag=true");
        assertTrue(page.contains("客户档案管理"), page);
        assertEquals(code, query("select ObjType_ from cusinfo where Code_='M001'").get(0).get("ObjType_"));
        String link = "TFrmCusInfo?objType=" + code + "&submit=updateBuff";
        // Listing parent 1001 shows the child category as a link and no longer lists M001, which
        // now appears only under the child.
        page = get("/forms/TFrmCusInfo?objType=1001&submit=updateBuff");
        assertTrue(page.contains(link + "\">华东客户</a>") && !page.contains("分类测试"), page);
        assertTrue(get("/forms/" + link).contains("分类测试"));

        // A category that still holds a customer cannot be deleted. An empty category made the
        // same way is deleted.
        assertTrue(get("/forms/TFrmCusInfo.deleteCusObject?code=" + code).contains("下还有客户 M001，不允许删除！"));
        get("/forms/TFrmCusInfo.appendCusObject?PCode=1001");
        post("/forms/TFrmCusInfo.appendCusObject", "opera", "append", "name", "空分类");
        String empty = (String) query("select Code_ from objtype where Name_='空分类'").get(0).get("Code_");
        assertTrue(get("/forms/TFrmCusInfo.deleteCusObject?code=" + empty).contains("分类" + empty + "删除成功！"));
    }

    @Test
    void categoryAndSalesServicesRefuseBadInput() throws Exception {
        assertTrue(callService("TAppObjType.Append", "{\"head\":{\"PCode_\":\"1001\",\"Name_\":\"\"}}").contains("分类名称不能为空！"));
        // A parent code that does not exist is refused. So are unknown customers in a category
        // move and in a sales download.
        assertTrue(callService("TAppObjType.Append", "{\"head\":{\"PCode_\":\"10019999\",\"Name_\":\"x\"}}").contains("父阶分类 10019999 不存在！"));
        assertTrue(callService("TAppCusInfo.UpdateObjType", "{\"head\":{\"ObjType_\":\"1001\"},\"body\":[{\"Code_\":\"NONE\"}]}")
                .contains("客户不存在：NONE"));
        assertTrue(callService("SvrCusSales.download", "{\"head\":{\"CusCode\":\"NONE\"}}").contains("客户不存在：NONE"));
    }
}
