// Stand-in for the Diaoyou mall server's equipment service (DiaoyouServices.SvrMaterial): the equipment that the
// members of a shop registered, kept in the small table mall_material (names in mall_user), served by this host;
// the points of an audit are given through SvrIntegral.append.
package site.obvoro.mall.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.mall.DiaoyouServices;

@Component
@Scope("prototype")
public class SvrMaterial extends CustomService {

    private static String like(DataRow headIn) {
        return SqlWhere.sqlValue("%" + headIn.getString("SearchText_") + "%");
    }

    /** 店铺会员的装备数量：头 shop_no_、SearchText_（姓名、手机）；答 Code_、Name_、Mobile_、number_ */
    public boolean getShopMaterials() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select m.user_code_ as Code_,ifnull(u.Name_,'') as Name_,ifnull(u.Mobile_,'') as Mobile_,count(*) as number_");
        query.add("from mall_material m left join mall_user u on u.user_code_=m.user_code_");
        query.addWhere().eq("m.shop_no_", headIn.getString("shop_no_")).build();
        if (headIn.hasValue("SearchText_"))
            query.add("and (u.Name_ like %1$s or u.Mobile_ like %1$s)", like(headIn));
        query.add("group by m.user_code_,u.Name_,u.Mobile_ order by number_ desc");
        query.openReadonly();
        this.dataOut().appendDataSet(query);
        return true;
    }

    /** 会员的装备：头 shop_no_、user_code_，category_、SearchText_、self_ 可选 */
    public boolean listUserMaterials() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "mall_material");
        query.addWhere().eq("shop_no_", headIn.getString("shop_no_")).eq("user_code_", headIn.getString("user_code_")).build();
        if (headIn.hasValue("category_"))
            query.add("and category_=%s", SqlWhere.sqlValue(headIn.getString("category_")));
        if (headIn.getBoolean("self_"))
            query.add("and self_=1");
        if (headIn.hasValue("SearchText_"))
            query.add("and (desc_ like %1$s or spec_ like %1$s or part_code_ like %1$s or remark_ like %1$s)", like(headIn));
        query.openReadonly();
        this.dataOut().appendDataSet(query);
        return true;
    }

    /** 待审核的自建装备：头 shop_no_，category_ 可选 */
    public boolean auditList() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select m.*,ifnull(u.Name_,'') as Name_,ifnull(u.Mobile_,'') as Mobile_");
        query.add("from mall_material m left join mall_user u on u.user_code_=m.user_code_");
        query.addWhere().eq("m.shop_no_", headIn.getString("shop_no_")).eq("m.self_", true).eq("m.final_", false).build();
        if (headIn.hasValue("category_"))
            query.add("and m.category_=%s", SqlWhere.sqlValue(headIn.getString("category_")));
        query.openReadonly();
        this.dataOut().appendDataSet(query);
        return true;
    }

    private MysqlQuery open() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "mall_material");
        query.addWhere().eq("shop_no_", headIn.getString("shop_no_")).eq("user_code_", headIn.getString("user_code_"))
                .eq("UID_", headIn.getString("UID_")).build();
        query.open();
        return query;
    }

    /** 一件装备：头 shop_no_、user_code_、UID_；答在头 */
    public boolean detail() {
        MysqlQuery query = open();
        if (query.eof())
            return fail("装备记录不存在");
        this.dataOut().head().copyValues(query.current());
        return true;
    }

    /** 审核一件装备并奖励积分（至多 1000）：头 shop_no_、user_code_、UID_、integral_ */
    public boolean audit() {
        DataRow headIn = this.dataIn().head();
        double integral = headIn.getDouble("integral_");
        if (integral < 0 || integral > 1000)
            return fail("装备积分只允许 0 到 1000");
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery query = open();
            if (query.eof())
                return fail("装备记录不存在");
            if (query.getBoolean("final_"))
                return fail("装备已审核");
            query.edit();
            query.setValue("integral_", integral);
            query.setValue("final_", true);
            query.post();
            DataRow integralIn = DataRow.of("shop_no_", headIn.getString("shop_no_"), "user_code_", headIn.getString("user_code_"),
                    "order_sn_", "material_" + query.getString("UID_"), "integral_", integral, "remark_", "装备奖励");
            var svr = DiaoyouServices.SvrIntegral.append.callLocal(this, integralIn);
            if (svr.isFail())
                return fail(svr.message());
            tx.commit();
        }
        return true;
    }
}
