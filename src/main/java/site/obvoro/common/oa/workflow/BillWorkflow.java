/*
 * Decides from a document's sign-off rows whether it may take effect. If every row is approved, it
 * may take effect. If there are rows and none is refused, it keeps waiting and the rows are left
 * as they are. If there are no rows, or any row is refused, all of the document's rows are deleted
 * and a fresh round of pending rows (status 0) is written, one per configured step in It_ order.
 * If the document type has no steps, the document may take effect at once.
 */
package site.obvoro.common.oa.workflow;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * 单据按其单别所设的签核人员依序签核（表 workflow_step）：单据第一次检查时排出其签核记录（表 workflow_record，
 * 每位签核人员一行，0 待签，1 同意，2 拒绝）；每行都同意后，或其单别未设签核人员时，单据即可生效。
 */
@Component("billWorkflow")
@Scope("prototype")
public class BillWorkflow extends CustomService implements WorkflowImpl {

    @Override
    public boolean check(DataRow head) {
        String tbNo = head.getString("TBNo_");
        MysqlQuery records = WorkflowConfig.records(this, tbNo);
        // The eof check is needed because allMatch is true on an empty stream; without it, a
        // document with no rows would pass. For example, statuses 1,1 give true, 1,0 give false,
        // and 1,2 start a new round.
        if (!records.eof() && records.records().stream().allMatch(row -> row.getInt("Status_") == 1)) {
            return true;
        }
        // 签核中（无人拒签）：保留已有的签核进度，仍待签核
        if (!records.eof() && records.records().stream().noneMatch(row -> row.getInt("Status_") == 2)) {
            return false;
        }
        // A refusal restarts the whole round, so earlier approvals are discarded along with it.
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
