/*
 * Handles a document's sign-off. getFlowClass picks the workflow bean name for a document type,
 * and records opens its sign-off rows in It_ order. The two update methods delete those rows.
 * addWorkflowButton adds agree and refuse buttons for the user whose turn it is.
 */
package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.core.TBType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.parts.UIFooter;

/** 单据的签核：某单别采用哪个流程、其签核记录，以及签核人员的按钮 */
public class WorkflowConfig {

    /** 单别所用流程的 bean（tb_options.FlowClass_），未指定时为单据流程 */
    public static String getFlowClass(IHandle handle, TBType tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select FlowClass_ from %s", "tb_options");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).build();
        query.openReadonly();
        // A missing row and an empty FlowClass_ both fall back to billWorkflow.
        return query.eof() || query.getString("FlowClass_").isEmpty() ? "billWorkflow" : query.getString("FlowClass_");
    }

    /** 单据的签核记录，依序 */
    public static MysqlQuery records(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "workflow_record");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        // Ordering by It_ makes the first row without Status_ 1 the current step, which
        // addWorkflowButton relies on.
        query.add("order by It_");
        // Opened for editing rather than read-only, so updateFlowStatus can delete through it.
        return query.open();
    }

    /** 单据状态变更：撤销其签核记录，待下次检查时重新排出 */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        MysqlQuery records = records(handle, tbNo);
        // The loop relies on delete moving to the next row, so it ends once every record for the
        // document is gone.
        while (!records.eof()) {
            records.delete();
        }
    }

    /** 单据撤回签核：同上 */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        updateFlowStatus(handle, tbNo);
    }

    /** 轮到签核的用户：同意与拒绝的按钮（由表单提交到检查网址） */
    public static void addWorkflowButton(CustomForm form, String tbNo, String flowIt, UIFooter footer, UIForm acForm,
            String checkUrl) {
        MysqlQuery records = records(form, tbNo);
        while (records.fetch()) {
            // Rows with Status_ 1 are passed steps. The first row with any other status is the
            // current step and ends the loop.
            if (records.getInt("Status_") != 1) {
                // Buttons appear only when that step is pending (0) and assigned to this user. For
                // example, with statuses 1 then 0 for user A, only A sees buttons.
                if (records.getInt("Status_") == 0 && records.getString("UserCode_").equals(form.getUserCode())) {
                    String it = records.getString("It_");
                    // The last argument is 1 for agree and 0 for refuse. Both pass the form id,
                    // check URL, document number and step It_ to workflowCheck.
                    footer.addButton("同意", String.format("javascript:workflowCheck('%s','%s','%s','%s',1)",
                            acForm.getId(), checkUrl, tbNo, it));
                    footer.addButton("拒签", String.format("javascript:workflowCheck('%s','%s','%s','%s',0)",
                            acForm.getId(), checkUrl, tbNo, it));
                }
                // Returning at the first unfinished step means later steps never show buttons,
                // even when they are assigned to this user.
                return;
            }
        }
    }
}
