package site.obvoro.common.oa.workflow;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * The sign-off of a bill by the signers set for its kind, in order (table workflow_step): the first check of the bill
 * lays out its sign-off (table workflow_record, a line a signer, 0 waiting, 1 agreed, 2 refused); it may take effect
 * once every line is agreed, or at once where its kind has no signers.
 */
@Component("billWorkflow")
@Scope("prototype")
public class BillWorkflow extends CustomService implements WorkflowImpl {

    @Override
    public boolean check(DataRow head) {
        String tbNo = head.getString("TBNo_");
        MysqlQuery records = WorkflowConfig.records(this, tbNo);
        if (!records.eof() && records.records().stream().allMatch(row -> row.getInt("Status_") == 1)) {
            return true;
        }
        while (!records.eof()) {
            records.delete();
        }
        MysqlQuery steps = new MysqlQuery(this);
        steps.add("select * from %s", "workflow_step");
        steps.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", head.getString("TB_")).build();
        steps.add("order by It_");
        steps.openReadonly();
        if (steps.eof()) {
            return true;
        }
        while (steps.fetch()) {
            records.append();
            records.setValue("CorpNo_", getCorpNo());
            records.setValue("TB_", head.getString("TB_"));
            records.setValue("TBNo_", tbNo);
            records.setValue("It_", steps.getInt("It_"));
            records.setValue("UserCode_", steps.getString("UserCode_"));
            records.setValue("Status_", 0);
            records.post();
        }
        return false;
    }
}
