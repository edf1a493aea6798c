package site.obvoro.crm.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    /** 读取单个客户资料 */
    public boolean DownloadSingle() throws DataValidateException {
        String code = this.dataIn().head().getString("Code_");
        DataValidateException.stopRun("客户代码不能为空！", "".equals(code));
        MysqlQuery cdsCus = new MysqlQuery(this);
        cdsCus.add("select * from %s", "cusinfo");
        cdsCus.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
        cdsCus.open();
        DataValidateException.stopRun("客户不存在：" + code, cdsCus.eof());
        this.dataOut().head().copyValues(cdsCus.current());
        return true;
    }
}
