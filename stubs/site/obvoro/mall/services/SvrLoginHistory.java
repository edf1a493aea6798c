// Stand-in for the Diaoyou mall server's login history service (DiaoyouServices.SvrLoginHistory): the members'
// logins to the mall, kept in the small table mall_user_client, served by this host.
package site.obvoro.mall.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

@Component
@Scope("prototype")
public class SvrLoginHistory extends CustomService {

    /** 各会员的登录次数：头 date_from_、date_to_、SearchText_；答每个会员一行 Code_、Name_、Mobile_、number_ */
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery builder = byLoginTime(headIn);
        builder.add("select UserCode_ as Code_,Name_,Mobile_,count(*) as number_ from %s", "mall_user_client");
        if (headIn.hasValue("SearchText_"))
            builder.byLink(new String[] { "UserCode_", "Name_", "Mobile_" }, headIn.getString("SearchText_"));
        builder.setOrderText("group by UserCode_,Name_,Mobile_ order by number_ desc,Mobile_");
        this.dataOut().appendDataSet(builder.open());
        return true;
    }

    /** 一个会员的登录明细：头 user_code_、date_from_、date_to_ */
    public boolean list() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("钓友代码不允许为空", !headIn.hasValue("user_code_"));
        BuildQuery builder = byLoginTime(headIn);
        builder.add("select Name_,Mobile_,ClientIP_ as clientIP_,Country_,Region_,City_,Isp_,LoginTime_,LogoutTime_ from %s",
                "mall_user_client");
        builder.byField("UserCode_", headIn.getString("user_code_"));
        builder.setOrderText("order by LoginTime_ desc");
        this.dataOut().appendDataSet(builder.open());
        return true;
    }

    // 登录时间在起止日期之内（含截止日当天）
    private BuildQuery byLoginTime(DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("起始时间不允许为空", !headIn.hasValue("date_from_"));
        DataValidateException.stopRun("截止时间不允许为空", !headIn.hasValue("date_to_"));
        FastDate dateFrom = headIn.getFastDate("date_from_");
        FastDate dateTo = headIn.getFastDate("date_to_");
        DataValidateException.stopRun("起始时间不能大于截止时间", dateFrom.compareTo(dateTo) > 0);
        BuildQuery builder = new BuildQuery(this);
        builder.byBetween("LoginTime_", dateFrom.toString(), dateTo + " 23:59:59");
        return builder;
    }
}
