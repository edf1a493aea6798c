package site.obvoro.common;

/** The MongoDB collections. */
public class MongoTable {

    /** More of a customer (receiving addresses, logo, files), by corpNo_ and cusCode_. */
    public static String getCusInfo() {
        return "cusinfo";
    }
}
