/*
 * Provides two read-only user lookups within the current account set: the full user list, and the
 * users matching one mobile number. Both results are ordered by Code_.
 */
package site.obvoro.admin.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 用户资料（中央服务） */
@Component
@Scope("prototype")
public class TAppUserInfo extends CustomService {

    /** 本帐套的全部用户：Code_、Name_ */
    public boolean listUsers() {
        MysqlQuery cdsUser = new MysqlQuery(this);
        cdsUser.add("select Code_,Name_ from %s", "userinfo");
        cdsUser.addWhere().eq("CorpNo_", this.getCorpNo()).build();
        // Added after build, so the ordering follows the generated where clause.
        cdsUser.add("order by Code_");
        cdsUser.openReadonly();
        this.dataOut().appendDataSet(cdsUser);
        return true;
    }

    /** 本帐套手机号为 Mobile_ 的用户：Code_、Name_、Mobile_（没有时不答行） */
    public boolean getUserInfoByMobile() throws DataValidateException {
        String mobile = this.dataIn().head().getString("Mobile_");
        // An empty mobile stops. Several users may share a mobile, and all of them are returned.
        DataValidateException.stopRun("手机号不允许为空！", "".equals(mobile));
        MysqlQuery cdsUser = new MysqlQuery(this);
        cdsUser.add("select Code_,Name_,Mobile_ from %s", "userinfo");
        cdsUser.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Mobile_", mobile).build();
        cdsUser.add("order by Code_");
        cdsUser.openReadonly();
        this.dataOut().appendDataSet(cdsUser);
        return true;
    }
}
