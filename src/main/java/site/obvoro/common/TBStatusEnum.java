package site.obvoro.common;

/** 单据的状态（Status_）：0 未生效，1 已生效 */
public enum TBStatusEnum {
    未生效, 已生效
}
