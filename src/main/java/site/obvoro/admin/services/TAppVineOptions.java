/*
 * Saves one corp-level option for the caller's own corp into the options table. It works as an
 * upsert keyed on CorpNo_, an empty UserCode_ and Code_. The CorpNo_ check runs before any query,
 * so another corp's value is refused without reading the table.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 帐套参数（表 options，UserCode_ 为空） */
@Component
@Scope("prototype")
public class TAppVineOptions extends CustomService {

    /** 保存帐套参数：CorpNo_（须为本帐套）、Code_、Value_（Name_ 为参数名称，不保存） */
    @DataValidate(value = "Code_", message = "参数代码不允许为空！")
    public boolean saveOption() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // A missing CorpNo_ passes and the caller's corp is used. Only a non-empty value that
        // differs from the caller's corp stops the run.
        DataValidateException.stopRun("不允许修改其它帐套的参数！",
                headIn.hasValue("CorpNo_") && !this.getCorpNo().equals(headIn.getString("CorpNo_")));
        MysqlQuery cdsOption = new MysqlQuery(this);
        cdsOption.add("select * from %s", "options");
        cdsOption.addWhere().eq("CorpNo_", this.getCorpNo()).eq("UserCode_", "").eq("Code_", headIn.getString("Code_")).build();
        cdsOption.open();
        // With no matching row, append a new one and fill its three key fields. Otherwise edit the
        // row that was found, keeping its keys.
        if (cdsOption.eof()) {
            cdsOption.append().setValue("CorpNo_", this.getCorpNo()).setValue("UserCode_", "").setValue("Code_", headIn.getString("Code_"));
        } else {
            cdsOption.edit();
        }
        // Value_ is set on both paths, so it has to come after the append-or-edit choice and
        // before post.
        cdsOption.setValue("Value_", headIn.getString("Value_"));
        cdsOption.post();
        return true;
    }
}
