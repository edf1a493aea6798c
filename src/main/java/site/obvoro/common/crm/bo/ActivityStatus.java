package site.obvoro.common.crm.bo;

/** The state of a member activity (t_vip_activity_info.status_, by ordinal). */
public enum ActivityStatus {
    待发布, 已发布, 已取消;
}
