/*
 * Finds account sets in ourinfo whose manager phone and full company name both match the request
 * exactly, and returns their number, names and phone.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 帐套资料（中央服务） */
@Component
@Scope("prototype")
public class TAppOurInfo extends CustomService {

    /** 按管理员手机与公司全称查找帐套 */
    public boolean queryByMobileAndName() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // Only Name_ is required; ManagerPhone_ goes into the filter as read.
        DataValidateException.stopRun("公司全称不允许为空！", !headIn.hasValue("Name_"));
        MysqlQuery cdsOur = new MysqlQuery(this);
        cdsOur.add("select CorpNo_,ShortName_,Name_,ManagerPhone_ from %s", "ourinfo");
        cdsOur.addWhere().eq("ManagerPhone_", headIn.getString("ManagerPhone_")).eq("Name_", headIn.getString("Name_")).build();
        cdsOur.openReadonly();
        this.dataOut().appendDataSet(cdsOur);
        return true;
    }
}
