/*
 * Two registration states stored by ordinal, so the constant order must stay fixed.
 */
package site.obvoro.common.crm.bo;

/** 会员活动报名的状态（t_vip_activity_registry.status_，按序号） */
public enum RegistryStatus {
    待审核, 已通过;
}
