/*
 * Answers whether a customer's data may be saved directly. checkStatic is true only when the
 * current account has no workflow_cus row with Status_ 0 for that customer.
 */
package site.obvoro.custom.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** 231229 客审流程（表 workflow_cus：每个客户的审核流程，Status_ 0 审核中、1 已通过、2 已驳回） */
@Component
@Scope("prototype")
public class Svr231229WorkFlowCus extends CustomService {

    /** 客户资料的变更能否直接存入：头 cusCode（及变更后的客户资料），返回 checkStatic；客户尚有审核中的流程时不能 */
    public boolean checkCus() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("cusCode");
        DataValidateException.stopRun("客户代码不能为空！", "".equals(cusCode));

        MysqlQuery cdsFlow = new MysqlQuery(this);
        cdsFlow.add("select UID_ from %s", "workflow_cus");
        cdsFlow.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", cusCode).eq("Status_", 0).build();
        // One row is enough to decide, so at most one is read.
        cdsFlow.setMaximum(1);
        cdsFlow.openReadonly();
        boolean pass = cdsFlow.eof();
        this.dataOut().head().setValue("checkStatic", pass);
        // A blocked customer still returns true, so the caller must read checkStatic and the
        // message.
        if (!pass) {
            this.dataOut().setMessage(String.format("客户 %s 正在客审流程中，流程结束后才能更新客户资料！", cusCode));
        }
        return true;
    }
}
