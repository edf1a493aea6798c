package site.obvoro.common;

/** MongoDB 的集合 */
public class MongoTable {

    /** 客户的更多资料（收货地址、Logo），按 corpNo_ 与 cusCode_ */
    public static String getCusInfo() {
        return "cusinfo";
    }

    /** 客户的附档文件，按 corpNo_ 与 cusCode_，每个文件一笔（fileName_） */
    public static String getCusFile() {
        return "cusinfo_file";
    }
}
