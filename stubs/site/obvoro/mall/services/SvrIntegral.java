// Stand-in for the Diaoyou mall server's points-entry service (DiaoyouServices.SvrIntegral): gives a member of a
// shop the points of an order, or takes them back, in the small tables mall_integral_log and mall_integral,
// served by this host.
package site.obvoro.mall.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrIntegral extends CustomService {

    private MysqlQuery open(String table, String orderSn) {
        DataRow headIn = this.dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        var where = query.addWhere().eq("shop_no_", headIn.getString("shop_no_")).eq("user_code_", headIn.getString("user_code_"));
        if (orderSn != null)
            where.eq("order_sn_", orderSn).eq("category_", 0);
        where.build();
        query.open();
        return query;
    }

    /** 发放积分：头 shop_no_、user_code_、order_sn_、integral_、remark_；同一订单只发一次 */
    public boolean append() {
        DataRow headIn = this.dataIn().head();
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery member = open("mall_integral", null);
            if (member.eof())
                return fail(String.format("钓友 %s 不是本店会员", headIn.getString("user_code_")));
            MysqlQuery log = open("mall_integral_log", headIn.getString("order_sn_"));
            if (log.eof()) {
                log.append();
                log.copyRecord(headIn, new String[]{"shop_no_", "user_code_", "order_sn_", "integral_", "remark_"});
                log.setValue("category_", 0);
                log.setValue("create_time_", new Datetime());
                log.post();
                member.edit();
                member.setValue("integral_balance_", member.getDouble("integral_balance_") + headIn.getDouble("integral_"));
                member.post();
            }
            tx.commit();
        }
        return true;
    }

    /** 收回订单发放的积分：头 shop_no_、user_code_、order_sn_ */
    public boolean recycleIncome() {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery member = open("mall_integral", null);
            MysqlQuery log = open("mall_integral_log", this.dataIn().head().getString("order_sn_"));
            while (!log.eof() && !member.eof()) {
                member.edit();
                member.setValue("integral_balance_", member.getDouble("integral_balance_") - log.getDouble("integral_"));
                member.post();
                log.delete();
            }
            tx.commit();
        }
        return true;
    }
}
