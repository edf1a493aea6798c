// Stand-in for the Diaoyou mall server's points service (DiaoyouServices.SvrCollect): the mall's points of each
// member of a shop, kept in the small table mall_integral (names in mall_user), and their entries in
// mall_integral_log, served by this host.
package site.obvoro.mall.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrCollect extends CustomService {

    /** 店铺会员的商城积分：头 shop_no_（SearchText_ 查姓名、手机）；答每个会员一行 Mobile_、user_code_（Code_）、Name_、
     * integral_income_、integral_expend_、integral_balance_ */
    public boolean loadIntegral() {
        DataRow headIn = this.dataIn().head();
        String sum = "(select ifnull(sum(l.integral_),0) from mall_integral_log l where l.shop_no_=i.shop_no_ and l.user_code_=i.user_code_ and l.category_=%d)";
        MysqlQuery query = new MysqlQuery(this);
        query.add("select i.Mobile_,i.user_code_,i.user_code_ as Code_,ifnull(u.Name_,'') as Name_,i.integral_balance_,");
        query.add(sum + " as integral_income_," + sum + " as integral_expend_", 0, 1);
        query.add("from mall_integral i left join mall_user u on u.user_code_=i.user_code_");
        query.addWhere().eq("i.shop_no_", headIn.getString("shop_no_")).build();
        if (headIn.hasValue("SearchText_"))
            query.add("and (i.Mobile_ like %1$s or u.Name_ like %1$s)", SqlWhere.sqlValue("%" + headIn.getString("SearchText_") + "%"));
        query.add("order by i.Mobile_");
        query.openReadonly();
        this.dataOut().appendDataSet(query);
        return true;
    }

    /** 会员的积分明细：头 shop_no_、user_code_，category_（0 得到，1 使用）、SearchText_ 可选 */
    public boolean list() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select create_time_,category_,integral_,order_sn_,remark_ from %s", "mall_integral_log");
        query.addWhere().eq("shop_no_", headIn.getString("shop_no_")).eq("user_code_", headIn.getString("user_code_")).build();
        if (headIn.hasValue("category_"))
            query.add("and category_=%d", headIn.getInt("category_"));
        if (headIn.hasValue("SearchText_"))
            query.add("and (remark_ like %1$s or order_sn_ like %1$s)", SqlWhere.sqlValue("%" + headIn.getString("SearchText_") + "%"));
        query.add("order by create_time_ desc,UID_ desc");
        query.openReadonly();
        this.dataOut().appendDataSet(query);
        return true;
    }
}
