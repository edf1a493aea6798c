package site.obvoro.common.crm.entity;

/** A channel supplier of a customer, and how its profit is shared. */
public class CusChannelEntity {

    public enum AllocationType {
        成交额百分比, 利差百分比, 固定金额
    }
}
