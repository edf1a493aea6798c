package site.obvoro.common.trade.purchase;

/** 用户当前正在录入的单据 */
public class ShoppingRecord {
    private final String tb;

    public ShoppingRecord(String tb) {
        this.tb = tb;
    }

    /** 单别，如 BE、AI */
    public String getTb() {
        return tb;
    }
}
