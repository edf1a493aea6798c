package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The options of a corp (UserCode_ empty) or of one of its users, in table options; an option not set is off. */
public class Options {

    public static String getValue(IHandle handle, String userCode, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "options");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode).eq("Code_", code).build();
        query.openReadonly();
        return query.eof() ? "" : query.getString("Value_");
    }

    /** The corp's option is on. */
    public static boolean isCorpOn(IHandle handle, String code) {
        return isOn(getValue(handle, "", code));
    }

    /** The signed-in user's option is on. */
    public static boolean isUserOn(IHandle handle, String code) {
        return isOn(getValue(handle, handle.getUserCode(), code));
    }

    private static boolean isOn(String value) {
        return "1".equals(value) || "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
