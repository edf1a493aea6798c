/*
 * Checks the customer, member and sales-staff counts and the groupings that SvrCrmStatis gives for
 * corp 100001, and that the groupings are answered from Redis for a time. setUp removes the
 * service's Redis keys and replaces the corp's customers with five rows of known level, sales
 * mode, province and disabled flag. It also links three customers to two sales codes, one of which
 * (NOBODY) is not a user.
 */
package site.obvoro.crm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;
import site.obvoro.TestHost;

/** 客户管理MC统计 (SvrCrmStatis), a public service cached in Redis, with AdminServices.SvrUserInfoManage. */
class SvrCrmStatisTest extends TestHost {

    @BeforeAll
    static void setUp() throws Exception {
        startHost();
        // Deleting the service's cached keys makes the first call in a run compute from the tables
        // and not from an earlier run.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.keys("site.obvoro.crm.services.SvrCrmStatis.*").forEach(redis::del);
        }
        execute("delete from cusinfo where CorpNo_='100001'");
        // ST05 is disabled and ST04 has SalesMode_ 1; the expected customer total of 3 counts only
        // ST01 to ST03.
        execute("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,SalesMode_,OutUPLevel_,Area1_,Disable_) values "
                + "('100001','ST01','甲','甲',0,1,'广东省',0),('100001','ST02','乙','乙',0,1,'广东省',0),('100001','ST03','丙','丙',0,2,'',0),"
                + "('100001','ST04','丁','丁',1,4,'',0),('100001','ST05','戊','戊',0,1,'浙江省',1)");
        execute("insert into CusSales (CorpNo_,CusCode_,SalesCode_,Level_) values ('100001','ST01','100001001',1),"
                + "('100001','ST02','100001001',1),('100001','ST03','NOBODY',1)");
    }

    @Test
    void countsOfCustomersMembersAndSalesStaff() throws Exception {
        String answer = callService("SvrCrmStatis.getData", "{\"head\":{}}");
        assertTrue(answer.contains("\"code_\":\"customer_total_\",\"value_\":3") && answer.contains("\"code_\":\"member_total_\",\"value_\":1")
                && answer.contains("\"code_\":\"payment_collection_total_\",\"value_\":1"), answer);
        // The user lookup answers for 100001001 and drops NOBODY, consistent with a sales-staff
        // count of 1 from two linked codes.
        answer = callService("SvrUserInfoManage.getUserByUserCodes",
                "{\"head\":{\"CorpNo_\":\"100001\",\"Enabled_\":true},\"body\":[{\"UserCode_\":\"100001001\"},{\"UserCode_\":\"NOBODY\"}]}");
        assertTrue(answer.contains("\"Code_\":\"100001001\"") && !answer.contains("NOBODY"), answer);
    }

    @Test
    void groupingsAreCachedInRedis() throws Exception {
        String first = callService("SvrCrmStatis.getLineData1", "{\"head\":{}}");
        // Level 1 holds ST01 and ST02 (value 2); ST05 is also level 1 but is disabled and not
        // counted.
        assertTrue(first.matches("(?s).*\"OutUPLevel_\":1,\"value_\":2,\"name_\":\"批发价\".*") && first.contains("\"name_\":\"出厂价\""), first);
        String pie = callService("SvrCrmStatis.getPieData1", "{\"head\":{}}");
        // ST03's empty Area1_ is grouped under the unfilled-province name, while ST01 and ST02
        // make up the 广东省 count of 2.
        assertTrue(pie.contains("{\"name_\":\"广东省\",\"value_\":2}") && pie.contains("{\"name_\":\"未填写省份\",\"value_\":1}"), pie);
        // ST01 moves to level 2 in the table, yet the next call still reports 2 (written 2.0) for
        // level 1, so it did not read the table.
        execute("update cusinfo set OutUPLevel_=2 where Code_='ST01'");
        assertTrue(callService("SvrCrmStatis.getLineData1", "{\"head\":{}}").contains("\"value_\":2.0,\"name_\":\"批发价\""),
                "the second call within 5 minutes is answered from Redis");
        try (Jedis redis = JedisFactory.getJedis()) {
            // Exactly one key exists for this function and corp, and the expected key has a
            // positive time to live, so the cached answer expires.
            assertEquals(1, redis.keys("*SvrCrmStatis.getLineData1.100001*").size());
            assertTrue(redis.ttl("site.obvoro.crm.services.SvrCrmStatis.getLineData1.100001.10") > 0);
        }
    }
}
