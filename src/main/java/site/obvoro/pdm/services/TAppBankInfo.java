/*
 * Answers the corp's default bank account in the answer head. bankinfo rows flagged Default_ are
 * read ordered by Code_, and the call stops with an error when there is none. When several rows
 * are flagged, the current row after opening (the lowest Code_) is the one copied.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 银行帐户（表 bankinfo） */
@Component
@Scope("prototype")
public class TAppBankInfo extends CustomService {

    /** 帐套的默认银行帐户：答单头 Code_、Name_ */
    public boolean getDefBank() throws DataValidateException {
        MysqlQuery cdsBank = new MysqlQuery(this);
        cdsBank.add("select Code_,Name_ from %s", "bankinfo");
        cdsBank.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Default_", true).build();
        cdsBank.add("order by Code_");
        cdsBank.openReadonly();
        DataValidateException.stopRun("没有设置默认的银行帐户！", cdsBank.eof());
        this.dataOut().head().copyValues(cdsBank.current());
        return true;
    }
}
