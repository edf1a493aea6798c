/*
 * Computes CRM dashboard statistics for the caller's company (corp number): counts of wholesale
 * customers, retail members and distinct sales staff, a customer count per OutUPLevel_ level, and
 * a top-four-plus-other split of wholesale customers by Area1_. Each figure uses the same
 * read-through cache. It builds a Redis key from the method name and corp number and returns the
 * cached value if usable. Otherwise it queries MySQL, stores the result with setex for 300 seconds
 * and returns it. getData combines the three private counters, and the staff counter also depends
 * on a remote user service.
 */
package site.obvoro.crm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.other.MemoryBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.crm.entity.CusInfoEntity;

/**
 * Prototype scope gives each lookup a new instance; the class keeps no instance state, only static
 * constants.
 */
@Component
@Scope("prototype")
@Description("客户管理MC统计")
public class SvrCrmStatis implements IService {
    /**
     * Used only when the remote staff lookup fails.
     */
    private static final Logger log = LoggerFactory.getLogger(SvrCrmStatis.class);
    // 缓存5分钟
    private static final int TIMEOUT_5_MINUTES = 300;

    @Description("统计客户数、会员以及业务人员数")
    public DataSet getData(IHandle handle, DataRow headIn) {
        // Rows come in a fixed order: customers, members, sales staff. Each has a display label
        // key_, a stable code_ and the count value_. Each counter reads its own cache entry, so
        // the three values may be up to five minutes apart in age.
        DataSet ds = new DataSet();
        ds.append().setValue("key_", "客户数").setValue("code_", "customer_total_")
                .setValue("value_", getCusNum(handle));
        ds.append().setValue("key_", "会员数").setValue("code_", "member_total_").setValue("value_", getVipNum(handle));
        ds.append().setValue("key_", "业务人员数").setValue("code_", "payment_collection_total_")
                .setValue("value_", getSaleNum(handle));
        return ds.setOk();
    }

    @Description("按地区统计客户数(显示前4与其它)")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        // The corp number in the key keeps companies apart, and the method name keeps this entry
        // apart from the other counters.
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class,
                String.join(".", "getLineData1", handle.getCorpNo()), 10);
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        // A cached set is used only if it parses to at least one row; otherwise the database is
        // queried again.
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0)
                return dataSet.setOk();
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select OutUPLevel_,count(*) as value_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false).build();
        query.add("group by OutUPLevel_");
        query.openReadonly();
        // For each OutUPLevelEnum constant, the grouped row whose OutUPLevel_ equals its ordinal
        // gets the title as name_. A level with no customers gets an appended row with value_ 0.
        // Example: with three constants and 12 customers all at level 0, the result holds 12, 0,
        // 0.
        for (int i = 0; i < CusInfoEntity.OutUPLevelEnum.values().length; i++) {
            CusInfoEntity.OutUPLevelEnum level = CusInfoEntity.OutUPLevelEnum.values()[i];
            if (query.locate("OutUPLevel_", level.ordinal()))
                query.setValue("name_", level.title());
            else {
                query.append();
                query.setValue("OutUPLevel_", level.ordinal());
                query.setValue("value_", 0);
                query.setValue("name_", level.title());
            }
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            // The cached JSON holds the grouped rows plus the name_ values and zero rows added
            // above.
            redis.setex(key, TIMEOUT_5_MINUTES, query.json());
        }
        return query.setOk();
    }

    @Description("按取价级别统计客户")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class,
                String.join(".", "getPieData1", handle.getCorpNo()), 10);
        DataSet dataSet = new DataSet();
        String json = null;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.get(key);
        }
        if (!Utils.isEmpty(json)) {
            dataSet.setJson(json);
            if (dataSet.size() > 0)
                return dataSet.setOk();
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Area1_ name_,count(UID_) as value_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false)
                .eq("SalesMode_", CusInfoEntity.SalesMode.批发模式).build();
        // Null and empty Area1_ values fall into one group, and descending counts put the largest
        // areas first.
        query.add("group by ifnull(Area1_,'')");
        query.add("order by value_ desc");
        query.openReadonly();
        // The grand total is taken before the loop, so the remainder row can be found by
        // subtraction.
        int total = query.records().stream().mapToInt(row -> row.getInt("value_")).sum();
        DataSet dataOut = new DataSet();
        query.first();
        int sum = 0;
        while (query.fetch()) {
            int num = query.getInt("value_");
            // Trace with counts 50, 30, 10, 5, 3, 2 (total 100): records 1 to 4 are copied and sum
            // reaches 95. The fifth record then adds "其他" with 100 − 95 = 5 and stops. With four
            // or fewer groups, no remainder row is added.
            if (query.recNo() > 4) {
                dataOut.append();
                dataOut.setValue("name_", "其他");
                dataOut.setValue("value_", total - sum);
                break;
            } else {
                sum += num;
                dataOut.append();
                // A group without an area value is shown under the unfilled-province label.
                dataOut.setValue("name_", query.current().hasValue("name_") ? query.getString("name_") : "未填写省份");
                dataOut.setValue("value_", num);
            }
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, dataOut.json());
        }
        return dataOut.setOk();
    }

    private int getCusNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class,
                String.join(".", "getCusNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            // An empty or non-numeric cached string is ignored and the count is recomputed.
            if (!Utils.isEmpty(num) && Utils.isNumeric(num))
                return Integer.valueOf(num);
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as cus_num_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false)
                .eq("SalesMode_", CusInfoEntity.SalesMode.批发模式).build();
        query.openReadonly();
        // count(*) returns one row even when nothing matches, so this reads 0 for no customers.
        int num = query.getInt("cus_num_");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    private int getVipNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class,
                String.join(".", "getVipNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num))
                return Integer.valueOf(num);
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as vip_num_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Disable_", false)
                .eq("SalesMode_", CusInfoEntity.SalesMode.零售模式).build();
        query.openReadonly();
        int num = query.getInt("vip_num_");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    private int getSaleNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(SvrCrmStatis.class,
                String.join(".", "getSaleNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num))
                return Integer.valueOf(num);
        }
        MysqlQuery query = new MysqlQuery(handle);
        // The distinct sales codes on the company's customer assignments become the request rows;
        // the head adds the corp number and Enabled_ true for the remote call.
        query.add("select distinct SalesCode_ as UserCode_ from %s", "CusSales");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        query.head().setValue("CorpNo_", handle.getCorpNo()).setValue("Enabled_", true);
        int saleNum = 0;
        // With no sales codes the remote call is skipped and 0 is cached.
        if (query.size() != 0) {
            ServiceSign callRemote = AdminServices.SvrUserInfoManage.getUserByUserCodes.callRemote(new CenterToken(handle),
                    query);
            if (callRemote.isOk()) {
                // The count is the number of users the remote service returns, so codes it does
                // not return are not counted.
                saleNum = callRemote.dataOut().size();
            } else {
                log.error("查询业务人员数失败 {}", callRemote.message());
                // 查询失败时不缓存结果
                return saleNum;
            }
        }
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(saleNum));
        }
        return saleNum;
    }

    /**
     * Run by hand to generate source code for this service through ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        // 生成源码
        ServiceSign.buildSourceCode(SvrCrmStatis.class);
    }

}
