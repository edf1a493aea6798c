package site.obvoro.common.crm.entity;

/** A complaint (客诉单, KS) head (table t_customer_complaint_h): its handling plans. */
public class CustomerComplaintHEntity {

    /** plan_: 退货 0, 换货 1, 赔偿 2 */
    public enum CustomerComplaintPlanEnum {
        退货, 换货, 赔偿
    }
}
