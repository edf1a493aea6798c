/*
 * Answers whether the approval workflow is on for one document type of the current account set,
 * read from tb_options.
 */
package site.obvoro.admin.services;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 单据类别的选项（表 tb_options，按 TB_） */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /** 单据类别 tb 是否启用签核流程：答 WorkFlowEnabled_（未设定的类别为不启用） */
    @DataValidate(value = "tb", message = "单据类别不允许为空！")
    public boolean workflowEnabled() {
        MysqlQuery cdsOption = new MysqlQuery(this);
        cdsOption.add("select WorkFlow_ from %s", "tb_options");
        cdsOption.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TB_", this.dataIn().head().getString("tb")).build();
        cdsOption.openReadonly();
        // A document type with no row gives false; WorkFlow_ is read only when a row exists.
        this.dataOut().head().setValue("WorkFlowEnabled_", !cdsOption.eof() && cdsOption.getBoolean("WorkFlow_"));
        return true;
    }
}
