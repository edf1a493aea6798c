// Stand-in for the Diaoyou mall server's points service (DiaoyouServices.ApiIntegral): the members' checks of
// anti-counterfeit codes (each check a points entry, order_sn_ being the code checked), kept in the small table
// mall_user_verify, served by this host.
package site.obvoro.mall.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class ApiIntegral extends CustomService {

    /** 帐套下每个钓友的防伪码验证次数：头 CorpNo_；答 user_code_、Name_、Mobile_、countNum */
    public boolean getUserAuthenticityCount() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select user_code_,max(user_name_) as Name_,max(mobile_) as Mobile_,count(*) as countNum from %s",
                "mall_user_verify");
        query.addWhere().eq("corp_no_", this.dataIn().head().getString("CorpNo_")).build();
        query.add("group by user_code_ order by user_code_");
        query.openReadonly();
        this.dataOut().appendDataSet(query);
        return true;
    }

    /** 钓友的防伪码验证历史：头 CorpNo_、UserCode_；答头 user_code_、user_name_、user_mobile_，身 order_sn_、integral_、create_time_ */
    public boolean getUserVerifyHistory() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "mall_user_verify");
        query.addWhere().eq("corp_no_", headIn.getString("CorpNo_")).eq("user_code_", headIn.getString("UserCode_"))
                .build();
        query.add("order by create_time_ desc");
        query.openReadonly();
        if (!query.eof())
            this.dataOut().head().setValue("user_code_", query.getString("user_code_"))
                    .setValue("user_name_", query.getString("user_name_"))
                    .setValue("user_mobile_", query.getString("mobile_"));
        for (DataRow row : query)
            this.dataOut().append().setValue("order_sn_", row.getString("order_sn_"))
                    .setValue("integral_", row.getDouble("integral_"))
                    .setValue("create_time_", row.getString("create_time_"));
        return true;
    }
}
