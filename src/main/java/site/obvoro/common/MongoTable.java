package site.obvoro.common;

/** MongoDB 的集合 */
public class MongoTable {

    /** 客户的更多资料（收货地址、Logo、文件），按 corpNo_ 与 cusCode_ */
    public static String getCusInfo() {
        return "cusinfo";
    }
}
