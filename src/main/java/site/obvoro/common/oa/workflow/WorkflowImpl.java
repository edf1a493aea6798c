package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataRow;

/** The sign-off of a kind of bill (a Spring bean named in tb_options.FlowClass_). */
public interface WorkflowImpl {

    /** Whether the bill (its head row) may take effect: true when it needs no more sign-off. */
    boolean check(DataRow head);
}
