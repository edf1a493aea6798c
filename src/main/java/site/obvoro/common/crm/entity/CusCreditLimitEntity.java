package site.obvoro.common.crm.entity;

/** A customer's credit limit (table cuscreditlimit): its states and kinds. */
public class CusCreditLimitEntity {

    /** Status_: 未生效 0, 已生效 1 (the limit counts), 待生效 2 (effective from a later date) */
    public enum StatusEnum {
        未生效, 已生效, 待生效
    }

    /** Type_: 增减 0 (adds to the limit), 调整 1 (sets the limit) */
    public enum TypeEnum {
        增减, 调整
    }
}
