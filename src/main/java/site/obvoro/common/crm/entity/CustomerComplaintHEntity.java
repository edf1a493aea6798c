package site.obvoro.common.crm.entity;

/** 客诉单（KS）单头（表 t_customer_complaint_h）：其处理方案 */
public class CustomerComplaintHEntity {

    /** plan_: 退货 0, 换货 1, 赔偿 2 */
    public enum CustomerComplaintPlanEnum {
        退货, 换货, 赔偿
    }
}
