/*
 * Declares the three activity states, stored by ordinal, so reordering the constants changes the
 * meaning of stored rows.
 */
package site.obvoro.common.crm.bo;

/** 会员活动的状态（t_vip_activity_info.status_，按序号） */
public enum ActivityStatus {
    待发布, 已发布, 已取消;
}
