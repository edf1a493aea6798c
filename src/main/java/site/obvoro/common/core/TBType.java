package site.obvoro.common.core;

/** 单据类别，以单号开头的两个字母区分 */
public enum TBType {
    /** 信用额度申请单 */
    CA,
    /** 零售单 */
    BE,
    /** 网购订单 */
    AI,
    /** 会员卡积分与充值 */
    VC,
    /** 调价通知单 */
    PY,
    /** 应收减少单（赠送金额） */
    RB,
    /** 收款单（会员充值转预收款） */
    AR,
    /** 客诉单 */
    KS
}
