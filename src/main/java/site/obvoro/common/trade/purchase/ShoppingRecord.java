/*
 * An immutable pair of document type and number, as ShoppingImpl.read builds from a shopping table
 * row.
 */
package site.obvoro.common.trade.purchase;

/** 用户当前正在录入的单据 */
public class ShoppingRecord {
    private final String tb;
    private final String tbNo;

    public ShoppingRecord(String tb, String tbNo) {
        this.tb = tb;
        this.tbNo = tbNo;
    }

    /** 单别，如 BE、AI */
    public String getTb() {
        return tb;
    }

    /** 单号 */
    public String getTbNo() {
        return tbNo;
    }
}
