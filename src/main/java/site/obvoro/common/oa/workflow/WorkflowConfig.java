package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.core.TBType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.parts.UIFooter;

/** The sign-off of bills: which flow a kind of bill takes, its lines, and the signer's buttons. */
public class WorkflowConfig {

    /** The bean of the kind's flow (tb_options.FlowClass_), the bill flow where none is named. */
    public static String getFlowClass(IHandle handle, TBType tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select FlowClass_ from %s", "tb_options");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).build();
        query.openReadonly();
        return query.eof() || query.getString("FlowClass_").isEmpty() ? "billWorkflow" : query.getString("FlowClass_");
    }

    /** The sign-off lines of the bill, in order. */
    public static MysqlQuery records(IHandle handle, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "workflow_record");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.add("order by It_");
        return query.open();
    }

    /** The bill leaves its state: its sign-off is dropped, to be laid out again at its next check. */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        MysqlQuery records = records(handle, tbNo);
        while (!records.eof()) {
            records.delete();
        }
    }

    /** The bill is taken back from its sign-off: the same. */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        updateFlowStatus(handle, tbNo);
    }

    /** For the user whose line is next: the buttons that agree or refuse (posted to the check url by the form). */
    public static void addWorkflowButton(CustomForm form, String tbNo, String flowIt, UIFooter footer, UIForm acForm,
            String checkUrl) {
        MysqlQuery records = records(form, tbNo);
        while (records.fetch()) {
            if (records.getInt("Status_") != 1) {
                if (records.getInt("Status_") == 0 && records.getString("UserCode_").equals(form.getUserCode())) {
                    String it = records.getString("It_");
                    footer.addButton("同意", String.format("javascript:workflowCheck('%s','%s','%s','%s',1)",
                            acForm.getId(), checkUrl, tbNo, it));
                    footer.addButton("拒签", String.format("javascript:workflowCheck('%s','%s','%s','%s',0)",
                            acForm.getId(), checkUrl, tbNo, it));
                }
                return;
            }
        }
    }
}
