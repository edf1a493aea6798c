/*
 * Lists the suppliers in the current corp that are linked to a given upstream corp. The head's
 * SupCorpNo_ is matched against supinfo.VineCorp_, and Code_, ShortName_ and Name_ of each match
 * are appended to the answer. When nothing matches, the answer is empty; the annotation declares
 * SupCorpNo_ required, with its message.
 */
package site.obvoro.scm.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 供应商资料的对外接口（表 supinfo） */
@Component
@Scope("prototype")
public class ApiSupInfo extends CustomService {

    /** 本帐套中对应上游帐套 SupCorpNo_ 的供应商（VineCorp_ 为该帐套） */
    @DataValidate(value = "SupCorpNo_", message = "上游帐套不允许为空！")
    public boolean getSupInfoBySupCorpNo() {
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select Code_,ShortName_,Name_ from %s", "supinfo");
        cdsSup.addWhere().eq("CorpNo_", this.getCorpNo()).eq("VineCorp_", this.dataIn().head().getString("SupCorpNo_")).build();
        this.dataOut().appendDataSet(cdsSup.openReadonly());
        return true;
    }
}
