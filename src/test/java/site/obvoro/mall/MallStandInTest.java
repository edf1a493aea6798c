package site.obvoro.mall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Session;
import site.obvoro.TestHost;
import site.obvoro.common.mall.DiaoyouServices;
import site.obvoro.common.mall.diaoyou.MimrcMall;

/** The Diaoyou mall stand-in: the UserClient API at MimrcMall's address, and SvrCollect.loadIntegral. */
class MallStandInTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        execute("insert into mall_user_client (Mobile_,ClientIP_,Country_,Region_,City_,Isp_,LoginTime_) values "
                + "('13800000001','10.0.0.1','中国','广东','深圳','电信','2024-01-01 08:00:00'),"
                + "('13800000001','10.0.0.2','中国','广东','广州','联通','2024-03-01 08:00:00')");
        execute("insert into mall_integral (shop_no_,Mobile_,user_code_,integral_balance_) values "
                + "('100001','13800000001','U001',120),('100001','13800000002','U002',5),('100002','13800000003','U003',9)");
    }

    private static JsonNode userClient(Session session, String mobile) throws Exception {
        String url = MimrcMall.getApi(() -> session, MimrcMall.CMallUrlEnum.UserClient);
        return new ObjectMapper().readTree(new Curl().put("mobile", mobile).doPost(url));
    }

    @Test
    void userClientAnswersTheLastLogin() throws Exception {
        try (Session session = new Session()) {
            JsonNode known = userClient(session, "13800000001");
            assertTrue(known.get("result").asBoolean(), known.toString());
            DataSet data = new DataSet().setJson(known.get("data").asText());
            assertEquals("10.0.0.2|中国|广东|广州|联通", String.join("|", data.getString("ClientIP_"),
                    data.getString("Country_"), data.getString("Region_"), data.getString("City_"), data.getString("Isp_")));
            JsonNode none = userClient(session, "13900000000");
            assertTrue(!none.get("result").asBoolean() && !none.has("data") && "no login".equals(none.get("message").asText()), none.toString());
        }
    }

    @Test
    void loadIntegralAnswersTheShopsMembers() throws Exception {
        try (Session session = new Session()) {
            DataSet out = DiaoyouServices.SvrCollect.loadIntegral.callLocal(() -> session, DataRow.of("shop_no_", "100001")).dataOut();
            assertEquals(2, out.size(), out.json());
            assertTrue(out.locate("Mobile_", "13800000001") && "U001".equals(out.getString("user_code_"))
                    && out.getDouble("integral_balance_") == 120, out.json());
        }
    }
}
