package site.obvoro.common.core.entity;

/** 销售单单头（表 TranB2H） */
public class Tranb2h {

    /** 付款类别 */
    public enum PayTypeEnum {
        现金, 月结
    }
}
