/*
 * Records which supplier account supplies a local part, keyed by the current account, SupCorpNo_
 * and PartCode_. A repeat call for the same key updates the supplier code, supplier part and
 * remark.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 商品的对外接口：上游为本帐套商品供货的关系（表 part_sup） */
@Component
@Scope("prototype")
public class ApiCusPart extends CustomService {

    /** 登记供货关系：PartCode_（本帐套料号）由 SupCorpNo_ 帐套（本帐套供应商 SupCode_）的 SupPart_ 供货，已有时改为此供应商 */
    public boolean appendPart_Sup() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品料号不允许为空！", "".equals(partCode));
        MysqlQuery cdsSup = new MysqlQuery(this);
        cdsSup.add("select * from %s", "part_sup");
        // The same PartCode_ can have one row per supplier account.
        cdsSup.addWhere().eq("CorpNo_", this.getCorpNo()).eq("SupCorpNo_", headIn.getString("SupCorpNo_"))
                .eq("PartCode_", partCode).build();
        cdsSup.open();
        if (cdsSup.eof()) {
            cdsSup.append();
            cdsSup.setValue("CorpNo_", this.getCorpNo());
            cdsSup.setValue("SupCorpNo_", headIn.getString("SupCorpNo_"));
            cdsSup.setValue("PartCode_", partCode);
            // The creator fields are written only on insert, so an update keeps the first creator.
            cdsSup.setValue("AppUser_", this.getUserCode());
            cdsSup.setValue("AppDate_", new Datetime());
        } else {
            cdsSup.edit();
        }
        cdsSup.setValue("SupCode_", headIn.getString("SupCode_"));
        cdsSup.setValue("SupPart_", headIn.getString("SupPart_"));
        cdsSup.setValue("Remark_", headIn.getString("Remark_"));
        cdsSup.post();
        return true;
    }
}
