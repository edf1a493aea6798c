package site.obvoro.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestHost;

/** 会员充值用到的财务、商品、交易与参数服务：收款单、应收减少单、默认银行、会员应收、商品售价、帐套参数 */
class VipMoneyServicesTest extends TestHost {
    private static final String YM = YearMonth.now().format(DateTimeFormatter.ofPattern("yyyyMM"));

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,OutUPLevel_) values "
                + "('100001','VM01','会员客户一','会员一',4),('100001','VM02','会员客户二','会员二',2)");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,ListUP_,OutUP_,OutUP2_,InUP_,VipUP_) values ('100001','VP01','钓竿',50,70,99,40,88)");
    }

    private static String call(String service, String head, String body) throws Exception {
        return callService(service, "{\"head\":{" + head + "},\"body\":[" + body + "]}");
    }

    private static String tbNo(String answer) {
        return answer.replaceAll("(?s).*\"TBNo_\":\"([A-Z0-9]+)\".*", "$1");
    }

    private static Object one(String sql) throws Exception {
        List<Map<String, Object>> rows = query(sql);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next().toString();
    }

    @Test
    void receiptTurnsIntoPrepaymentWhenFinalised() throws Exception {
        String prev = YearMonth.now().minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        execute("insert into vipamount (CorpNo_,CardNo_,YM_,AddAmount_,EndAmount_) values ('100001','VC01','" + prev + "',80,80)");
        String head = "\"ObjCode_\":\"VM01\",\"CardNo_\":\"VC01\",\"BankName_\":\"工商银行\",\"OriAmount_\":500,\"Amount_\":500,\"ExRate_\":1,\"Final_\":false";
        String tbNo = tbNo(call("TAppTranAR.save", head, "{\"It_\":1,\"Amount_\":500,\"Subject_\":\"会员充值转预收款\"}"));
        assertTrue(tbNo.startsWith("AR"), tbNo);
        assertEquals("0", one("select Status_ from tranarh where TBNo_='" + tbNo + "' and BankName_='工商银行'"));
        assertEquals("500.0000", one("select Amount_ from tranarb where TBNo_='" + tbNo + "' and It_=1"));
        assertEquals(null, one("select Amount_ from tranar where CusCode_='VM01'"), "a bill not in force is not in the ledger");
        String status = "\"TBNo_\":\"" + tbNo + "\",\"Status_\":1,\"HasFreeAmount\":true";
        assertTrue(call("TAppTranAR.update_status", status, "").contains("\"state\":1"));
        assertEquals("1|1|1", one("select concat(Status_,'|',Final_,'|',HasFreeAmount_) from tranarh where TBNo_='" + tbNo + "'"));
        assertEquals("-500.0000", one("select sum(Amount_) from tranar where CusCode_='VM01' and TBNo_='" + tbNo + "'"));
        assertEquals("80.0000|500.0000|-420.0000", one("select concat(InitAmount_,'|',ActualAmount_,'|',EndAmount_) from vipamount where CardNo_='VC01' and YM_='" + YM + "'"));
        assertTrue(call("TAppTranAR.update_status", status, "").contains("收款单已生效：" + tbNo));
        assertTrue(call("TAppTranAR.save", head.replace("VM01", "NONE"), "").contains("客户不存在：NONE"));
        assertTrue(call("TAppTranAR.save", head.replace("500", "0"), "").contains("收款金额必须大于0！"));
    }

    @Test
    void freeAmountBillReducesReceivable() throws Exception {
        String head = "\"TB_\":\"RB\",\"DeptCode_\":\"VM02\",\"CardNo_\":\"VC02\",\"ExRate_\":1,\"AccCode_\":\"5100-1030\",\"OriAmount_\":50";
        String tbNo = tbNo(call("TAppTranFY.append", head, "{\"It_\":1,\"OriAmount_\":50,\"Subject_\":\"会员充值转预收款\"}"));
        assertEquals("0|5100-1030|1", one("select concat(h.Status_,'|',h.AccCode_,'|',count(b.It_)) from tranfyh h join tranfyb b on b.TBNo_=h.TBNo_ where h.TBNo_='" + tbNo + "'"));
        assertTrue(call("TAppTranFY.update_status", "\"TBNo_\":\"" + tbNo + "\",\"Status_\":1", "").contains("\"state\":1"));
        assertEquals("-50.0000", one("select sum(Amount_) from tranar where CusCode_='VM02'"));
        assertEquals("-50.0000|-50.0000", one("select concat(AdjAmount_,'|',EndAmount_) from vipamount where CardNo_='VC02' and YM_='" + YM + "'"));
        assertTrue(call("TAppTranFY.update_status", "\"TBNo_\":\"" + tbNo + "\",\"Status_\":1", "").contains("费用单已生效"));
        assertTrue(call("TAppTranFY.append", head.replace("RB", "FY"), "").contains("不支持的单别：FY"));
        assertTrue(call("TAppTranFY.update_status", "\"TBNo_\":\"RB000\",\"Status_\":1", "").contains("费用单不存在：RB000"));
    }

    @Test
    void vipARSumsTheMonthsAsked() throws Exception {
        execute("insert into vipamount (CorpNo_,CardNo_,YM_,InitAmount_,AddAmount_,ActualAmount_,AdjAmount_,EndAmount_) values "
                + "('100001','VC03','202401',0,100,0,0,100),('100001','VC03','202402',100,30,20,-5,105),('100001','VC03','202403',105,0,5,0,100)");
        String answer = call("TAppCheckVipAR.getVipAR", "\"CardNo_\":\"VC03\",\"YMFrom_\":\"202402\",\"YMTo_\":\"202402\"", "");
        assertTrue(answer.contains("\"InitAmount_\":100.0,\"AddAmount_\":30.0,\"ActualAmount_\":20.0,\"AdjAmount_\":-5.0,\"EndAmount_\":105.0"), answer);
        answer = call("TAppCheckVipAR.getVipAR", "\"CardNo_\":\"VC03\",\"YMFrom_\":\"202402\",\"YMTo_\":\"202412\"", "");
        assertTrue(answer.contains("\"InitAmount_\":100.0,\"AddAmount_\":30.0,\"ActualAmount_\":25.0,\"AdjAmount_\":-5.0,\"EndAmount_\":100.0"), answer);
        assertTrue(call("TAppCheckVipAR.getVipAR", "\"YMFrom_\":\"202402\",\"YMTo_\":\"202402\"", "").contains("会员卡号不允许为空！"));
        assertTrue(call("TAppCheckVipAR.getVipAR", "\"CardNo_\":\"VC03\",\"YMFrom_\":\"202403\",\"YMTo_\":\"202402\"", "").contains("年月范围有误"));
    }

    @Test
    void defaultBankAndProductPrice() throws Exception {
        assertTrue(call("TAppBankInfo.getDefBank", "", "").contains("没有设置默认的银行帐户！"));
        execute("insert into bankinfo (CorpNo_,Code_,Name_,Default_) values ('100001','B01','农业银行',0),('100001','B02','工商银行',1)");
        assertTrue(call("TAppBankInfo.getDefBank", "", "").contains("\"Code_\":\"B02\",\"Name_\":\"工商银行\""));
        assertTrue(call("TAppTranOD.SelectProduct", "\"Code_\":\"VP01\",\"CusCode_\":\"VM01\",\"CWCode_\":\"\"", "").contains("\"GoodUP_\":88.0"), "会员价");
        assertTrue(call("TAppTranOD.SelectProduct", "\"Code_\":\"VP01\",\"CusCode_\":\"VM02\"", "").contains("\"GoodUP_\":50.0"), "零售价");
        assertTrue(call("TAppTranOD.SelectProduct", "\"Code_\":\"NONE\",\"CusCode_\":\"VM01\"", "").contains("商品不存在：NONE"));
        assertTrue(call("TAppTranOD.SelectProduct", "\"Code_\":\"VP01\",\"CusCode_\":\"NONE\"", "").contains("客户不存在：NONE"));
    }

    @Test
    void corpOptionIsSavedOnce() throws Exception {
        for (String value : new String[]{"VC01", "VC09"})
            assertTrue(call("TAppVineOptions.saveOption", "\"CorpNo_\":\"100001\",\"Code_\":\"BEDefaultVipCard\",\"Name_\":\"默认会员卡\",\"Value_\":\"" + value + "\"", "").contains("\"state\":1"));
        assertEquals("1|VC09", one("select concat(count(*),'|',max(Value_)) from options where CorpNo_='100001' and UserCode_='' and Code_='BEDefaultVipCard'"));
        assertTrue(call("TAppVineOptions.saveOption", "\"CorpNo_\":\"100002\",\"Code_\":\"BEDefaultVipCard\",\"Value_\":\"X\"", "").contains("不允许修改其它帐套的参数！"));
        assertTrue(call("TAppVineOptions.saveOption", "\"Value_\":\"X\"", "").contains("参数代码不允许为空！"));
    }
}
