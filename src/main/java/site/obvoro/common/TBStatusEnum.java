package site.obvoro.common;

/** The status of a bill (Status_): 0 未生效, 1 已生效. */
public enum TBStatusEnum {
    未生效, 已生效
}
