/*
 * Tests brand sharing on a customer's link card, from making the customer and its card through
 * granting and revoking a single brand. Brands are inserted once for corp 100001 and for corp
 * 100002, so the test can check that the page offers only the current corp's brands. The share
 * page is opened with a card number first. The saveBrandInfo posts and card-less GETs that follow
 * carry no card number and act on that card.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** Brand sharing with a customer's link card (TFrmCusInfo.setShareBrand / saveBrandInfo, TAppCusShareBrand). */
class CusShareBrandTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into brand (CorpNo_,Brand_) values ('100001','米其林'),('100001','马牌'),('100002','外司品牌')");
    }

    @Test
    void brandsAreGrantedAndRevokedOnTheCustomersCard() throws Exception {
        get("/forms/TFrmCusInfo.append");
        post("/forms/TFrmCusInfo.append", "opera", "append", "ShortName_", "品牌车行", "Name_", "品牌车行有限公司");
        String code = (String) query("select Code_ from cusinfo where Name_='品牌车行有限公司'").get(0).get("Code_");
        get("/forms/TFrmCusInfo.createCorpNo?code=" + code);
        String cardNo = (String) query("select CardNo_ from cusinfo where Code_='" + code + "'").get(0).get("CardNo_");
        assertTrue(get("/forms/TFrmCusInfo.modify?code=" + code).contains("TFrmCusInfo.setShareBrand?cardNo=" + cardNo));

        String page = get("/forms/TFrmCusInfo.setShareBrand?cardNo=" + cardNo);
        // Only corp 100001's brands are offered, none of them checked yet. The page also includes
        // its script and shows the card number.
        assertTrue(page.contains("value=\"米其林\">") && page.contains("value=\"马牌\">") && !page.contains("外司品牌")
                && page.contains("js/base/TFrmCusInfo_setShareBrand.js") && page.contains("互联卡号：" + cardNo), page);

        // saveBrandInfo answers with plain text. Granting writes one cus_share_brand row for the
        // card and brand, after which the share page shows that brand as checked.
        assertEquals("【马牌】 授权成功！", post("/forms/TFrmCusInfo.saveBrandInfo", "brand", "马牌", "accredit", "true"));
        assertTrue(get("/forms/TFrmCusInfo.setShareBrand").contains("value=\"马牌\" checked"));
        List<Map<String, Object>> rows = query("select CardNo_,Brand_ from cus_share_brand where CorpNo_='100001'");
        assertEquals(List.of(Map.of("CardNo_", cardNo, "Brand_", "马牌")), rows);

        // Revoking deletes the row, and the brand shows unchecked again. A brand from another corp
        // is reported as missing.
        assertEquals("【马牌】 已取消授权！", post("/forms/TFrmCusInfo.saveBrandInfo", "brand", "马牌", "accredit", "false"));
        assertTrue(get("/forms/TFrmCusInfo.setShareBrand").contains("value=\"马牌\">"));
        assertTrue(query("select * from cus_share_brand where CardNo_='" + cardNo + "'").isEmpty());
        assertEquals("品牌 外司品牌 不存在！", post("/forms/TFrmCusInfo.saveBrandInfo", "brand", "外司品牌", "accredit", "true"));
    }

    @Test
    void shareServiceRefusesBadInput() throws Exception {
        assertTrue(callService("TAppCusShareBrand.getAccredit", "{\"head\":{}}").contains("互联卡号不允许为空！"));
        assertTrue(callService("TAppCusShareBrand.getAccredit", "{\"head\":{\"LinkCard_\":\"X1\"}}").contains("互联卡 X1 不存在！"));
        // A link card is inserted directly so that setAccredit passes the card check and reaches
        // the empty-brand check.
        execute("insert into linkcard (CorpNo_,CardNo_,CusCode_) values ('100001','BR0001','999001')");
        assertTrue(callService("TAppCusShareBrand.setAccredit", "{\"head\":{\"CardNo_\":\"BR0001\",\"Brand_\":\"\",\"Accredit_\":true}}")
                .contains("品牌不允许为空！"));
        assertTrue(callService("TAppCusShareBrand.setClassAccredit", "{\"head\":{\"Class1_\":\"\",\"Accredit_\":true}}")
                .contains("授权大类不允许为空！"));
        assertTrue(callService("TAppCusShareBrand.setClassAccredit", "{\"head\":{\"Class1_\":\"无此大类\",\"Accredit_\":true}}")
                .contains("商品大类 无此大类 不存在！"));
        assertTrue(callService("TAppCusShareBrand.moveClass", "{\"head\":{\"SrcClass\":\"无此大类\",\"TarClass\":\"轮胎\"}}")
                .contains("大类 无此大类 未授权，不允许移动！"));
    }
}
