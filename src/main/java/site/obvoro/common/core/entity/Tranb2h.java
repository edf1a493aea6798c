package site.obvoro.common.core.entity;

/** The head of a sales bill (table TranB2H). */
public class Tranb2h {

    /** 付款类别 */
    public enum PayTypeEnum {
        现金, 月结
    }
}
