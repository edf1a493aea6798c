/*
 * Tests pairing a downstream account's product with one of account 100001's products, through both
 * the desktop and phone pages. Customer K900 of 100001 is the downstream account 400001, whose
 * supplier S-UP points back to 100001. Pairing writes a part_cus row plus a matching part_sup row
 * in 400001 that names S-UP, and unpairing removes both. Each test that pairs also unpairs before
 * it ends, since test order is not fixed and pairs() must start empty.
 */
package site.obvoro.crm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 对照下游商品 (TFrmCollateCus, TAppCollateCus): a downstream merchant's product paired with one of ours. */
class CollateCusTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // KP09 is the only product with Classify_ 1, and the last test expects pairing it to be
        // refused; D-01 and D-02 belong to the downstream account.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_) values ('100001','K900','下游门店','下游门店','400001')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Unit_,Classify_) values "
                + "('400001','D-01','路亚竿','2.1米','海鹰','渔具','竿','支',0),('400001','D-02','浮漂','','海鹰','配件','','个',0),"
                + "('100001','KP01','钓竿','3.6米','鱼王','渔具','竿','支',0),('100001','KP02','鱼线','0.8号','鱼王','线材','','卷',0),"
                + "('100001','KP09','型号竿','','鱼王','渔具','','支',1)");
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,VineCorp_) values ('400001','S-UP','上游渔具','100001')");
    }

    private static List<Map<String, Object>> pairs() throws Exception {
        // A left join, so a part_cus row whose part_sup row is missing still shows, with SupCode_
        // null. The codes match reversed: part_sup.PartCode_ is the downstream code and SupPart_
        // is ours.
        return query("select c.PartCode_,c.CusPart_,s.SupCode_ from part_cus c left join part_sup s on s.CorpNo_=c.CusCorpNo_ "
                + "and s.PartCode_=c.CusPart_ and s.SupPart_=c.PartCode_ where c.CusCorpNo_='400001' order by c.CusPart_");
    }

    @Test
    void aDownstreamProductIsPairedListedAndUnpaired() throws Exception {
        String page = get("/forms/TFrmCollateCus?cusCode=K900&cusPart=D-01");
        assertTrue(page.contains("品名规格：路亚竿_2.1米") && page.contains("商品类别：渔具-竿") && page.contains("建立对照"), page);
        page = get("/forms/TFrmCollateCus.append?partCode=KP01");
        assertTrue(page.contains("成功建立与下游商品的对照关系") && page.contains("我的料号：KP01"), page);
        assertEquals(List.of(Map.of("PartCode_", "KP01", "CusPart_", "D-01", "SupCode_", "S-UP")), pairs());

        // The delete address is cut from the href on the page rather than built by hand, so the
        // test follows the link the page actually offers.
        String delete = page.replaceAll("(?s).*href='(TFrmCollateCus\\.delete[^']*)'.*", "$1");
        page = get("/forms/" + delete);
        assertTrue(page.contains("成功删除与下游商品的对照关系") && page.contains("建立对照"), page);
        assertTrue(pairs().isEmpty());
        assertTrue(query("select * from part_sup where CorpNo_='400001'").isEmpty());
    }

    @Test
    void phonePicksOneOfOurProducts() throws Exception {
        // An iPhone user agent selects the phone page; class 线材 keeps KP02 and filters out KP01.
        String page = get("/forms/TFrmCollateCus.execute_phone?cusCode=K900&cusPart=D-02&searchBox=KP&brand=所有品牌&class1=线材",
                "User-Agent", "iPhone");
        assertTrue(page.contains("TFrmCollateCus.setCollate?partCode=KP02") && !page.contains("partCode=KP01"), page);
        page = get("/forms/TFrmCollateCus.setCollate?partCode=KP02", "User-Agent", "iPhone");
        assertTrue(page.contains("鱼线_0.8号") && page.contains("TFrmCollateCus.append"), page);
        // append with no parameters pairs the product chosen by setCollate with the downstream
        // product from the earlier request.
        assertTrue(get("/forms/TFrmCollateCus.append").contains("成功建立与下游商品的对照关系"));
        assertTrue(get("/forms/TFrmCollateCus.execute_phone?cusPart=D-02", "User-Agent", "iPhone").contains("TFrmCollateCus.delete?partCode=KP02"));
        get("/forms/TFrmCollateCus.delete?partCode=KP02");
    }

    @Test
    void aPhoneGetsThePhoneSearch() throws Exception {
        // The plain address with a phone user agent also gets the phone search; class 渔具 keeps
        // KP01 and drops KP02.
        String page = get("/forms/TFrmCollateCus?cusCode=K900&cusPart=D-02&searchBox=KP&brand=所有品牌&class1=渔具", "User-Agent", "iPhone");
        assertTrue(page.contains("action=\"TFrmCollateCus\"") && page.contains("TFrmCollateCus.setCollate?partCode=KP01")
                && !page.contains("partCode=KP02"), page);
    }

    @Test
    void pairingChecksReachThePage() throws Exception {
        get("/forms/TFrmCollateCus?cusCode=K900&cusPart=D-01");
        assertTrue(get("/forms/TFrmCollateCus.append?partCode=KP09").contains("上游料号 KP09 为型号商品，不允许设置对照关系"));
        get("/forms/TFrmCollateCus.append?partCode=KP01");
        // KP01 is already paired with D-01 at this point, so pairing it with D-02 is refused.
        assertTrue(get("/forms/TFrmCollateCus.append?partCode=KP01&cusPart=D-02").contains("当前料号【KP01】已经与下游料号【D-01】建立对照，不允许重复对照！"));
        assertTrue(get("/forms/TFrmCollateCus?cusPart=D-99").contains("找不到下游料号 D-99 的商品信息！"));
        // Without the supplier's link back to 100001 the pairing fails, and the KP01 pair stays
        // the only one. The finally block restores the link and unpairs KP01 so later tests start
        // clean.
        execute("update supinfo set VineCorp_='' where CorpNo_='400001'");
        try {
            assertTrue(get("/forms/TFrmCollateCus.append?partCode=KP02&cusPart=D-02").contains("未找到上游供应商代码"));
            assertEquals(1, pairs().size(), "nothing is paired without the supplier");
        } finally {
            execute("update supinfo set VineCorp_='100001' where CorpNo_='400001'");
            get("/forms/TFrmCollateCus.delete?partCode=KP01&cusPart=D-01");
        }
    }
}
