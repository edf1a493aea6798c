package site.obvoro.common.core;

/** The kinds of bills, by the two letters that start their numbers. */
public enum TBType {
    /** 信用额度申请单 */
    CA
}
