/*
 * Keeps one cus_apply row per pair of apply_corp_ and apply_cus_code_. The first call creates the
 * row with status 0, and later calls edit the same row. File references may be saved any number of
 * times. A status change requires both files on the row and is refused while the row is at status
 * 1. The saved row is returned.
 */
package site.obvoro.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 客户接入申请（中央服务）：状态 0 未提交，1 已提交，2 已通过，3 已驳回 */
@Component
@Scope("prototype")
public class SvrCusApply extends CustomService {

    /** 取得（没有则建立）帐套对其客户的接入申请，并写入送来的证件、合同与状态 */
    public boolean apply() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("apply_cus_code_"));
        DataValidateException.stopRun("申请帐套不允许为空！", !headIn.hasValue("apply_corp_"));
        MysqlQuery cdsApply = new MysqlQuery(this);
        cdsApply.add("select * from %s", "cus_apply");
        cdsApply.addWhere().eq("apply_corp_", headIn.getString("apply_corp_"))
                .eq("apply_cus_code_", headIn.getString("apply_cus_code_")).build();
        cdsApply.open();
        // A new row records its creator and starts at status 0; an existing row is opened for
        // editing instead.
        if (cdsApply.eof()) {
            cdsApply.append();
            cdsApply.setValue("apply_corp_", headIn.getString("apply_corp_"));
            cdsApply.setValue("apply_cus_code_", headIn.getString("apply_cus_code_"));
            cdsApply.setValue("apply_status_", 0);
            cdsApply.setValue("AppUser_", this.getUserCode());
            cdsApply.setValue("AppDate_", new Datetime());
        } else {
            cdsApply.edit();
        }
        // Each file is written only when sent, so earlier uploads survive calls that omit them.
        if (headIn.hasValue("cus_id_file")) {
            cdsApply.setValue("cus_id_file_", headIn.getString("cus_id_file"));
        }
        if (headIn.hasValue("cus_contract_file")) {
            cdsApply.setValue("cus_contract_file_", headIn.getString("cus_contract_file"));
        }
        if (headIn.hasValue("apply_status_")) {
            // Any request carrying apply_status_ stops while the stored status is 1. The check
            // runs before the new value is written, so it compares against the saved state.
            DataValidateException.stopRun("申请已提交，请耐心等候！", cdsApply.getInt("apply_status_") == 1);
            // The check reads the row after the file fields above were set, so files sent in the
            // same request already count.
            DataValidateException.stopRun("请先上传证件与合同！", !cdsApply.current().hasValue("cus_id_file_")
                    || !cdsApply.current().hasValue("cus_contract_file_"));
            cdsApply.setValue("apply_status_", headIn.getInt("apply_status_"));
        }
        cdsApply.setValue("UpdateDate_", new Datetime());
        cdsApply.post();
        this.dataOut().appendDataSet(cdsApply);
        return true;
    }
}
