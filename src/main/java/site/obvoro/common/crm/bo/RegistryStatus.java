package site.obvoro.common.crm.bo;

/** The state of a member's registration for an activity (t_vip_activity_registry.status_, by ordinal). */
public enum RegistryStatus {
    待审核, 已通过;
}
