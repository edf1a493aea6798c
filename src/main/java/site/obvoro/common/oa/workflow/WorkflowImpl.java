package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataRow;

/** 某单别的签核流程（以 tb_options.FlowClass_ 命名的 Spring bean） */
public interface WorkflowImpl {

    /** 单据（其单头）是否可生效：无需再签核时为 true */
    boolean check(DataRow head);
}
