/*
 * Holds only the enum of ways a channel supplier's profit is split.
 */
package site.obvoro.common.crm.entity;

/** 客户的渠道供应商，及其利润分配方式 */
public class CusChannelEntity {

    public enum AllocationType {
        成交额百分比, 利差百分比, 固定金额
    }
}
