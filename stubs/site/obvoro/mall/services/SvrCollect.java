// Stand-in for the Diaoyou mall server's points service (DiaoyouServices.SvrCollect): the mall's points of each
// member of a shop, kept in the small table mall_integral, served by this host.
package site.obvoro.mall.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrCollect extends CustomService {

    /** 店铺会员的商城积分：头 shop_no_；答每个会员一行 Mobile_、user_code_、integral_balance_ */
    public boolean loadIntegral() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Mobile_,user_code_,integral_balance_ from %s", "mall_integral");
        query.addWhere().eq("shop_no_", this.dataIn().head().getString("shop_no_")).build();
        query.add("order by Mobile_");
        query.openReadonly();
        this.dataOut().appendDataSet(query);
        return true;
    }
}
