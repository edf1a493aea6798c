package site.obvoro.common.crm.entity;

/** 客户的信用额度（表 cuscreditlimit）：其状态与类别 */
public class CusCreditLimitEntity {

    /** Status_：未生效 0，已生效 1（额度计入），待生效 2（自以后的日期起生效） */
    public enum StatusEnum {
        未生效, 已生效, 待生效
    }

    /** Type_：增减 0（增减额度），调整 1（设定额度） */
    public enum TypeEnum {
        增减, 调整
    }
}
