// Stand-in for the Diaoyou mall server's message push (DiaoyouServices.ApiUserMessagePush): a message to every member
// of a shop (its members are the rows of mall_integral), kept in mall_user_message, served by this host.
package site.obvoro.mall.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

@Component
@Scope("prototype")
public class ApiUserMessagePush extends CustomService {

    /** 推送商家活动：头 shop_no_、title_、message_、activityId_，店铺的每个会员一条消息；答推送笔数 count_ */
    public boolean activity() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery members = new MysqlQuery(this);
        members.add("select user_code_ from mall_integral");
        members.addWhere().eq("shop_no_", headIn.getString("shop_no_")).build();
        members.openReadonly();
        DataValidateException.stopRun("本店还没有钓友，无法推送", members.eof());
        MysqlQuery messages = new MysqlQuery(this);
        messages.add("select * from mall_user_message");
        messages.setMaximum(0);
        messages.open();
        while (members.fetch()) {
            messages.append();
            messages.setValue("shop_no_", headIn.getString("shop_no_"));
            messages.setValue("user_code_", members.getString("user_code_"));
            messages.setValue("title_", headIn.getString("title_"));
            messages.setValue("message_", headIn.getString("message_"));
            messages.setValue("activity_id_", headIn.getString("activityId_"));
            messages.setValue("create_time_", new Datetime());
            messages.post();
        }
        this.dataOut().head().setValue("count_", members.size());
        return true;
    }
}
