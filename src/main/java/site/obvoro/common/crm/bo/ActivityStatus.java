package site.obvoro.common.crm.bo;

/** 会员活动的状态（status_） */
public enum ActivityStatus {
    待发布, 已发布, 已取消
}
