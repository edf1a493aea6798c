/*
 * Reads option rows for the session's corp, using an empty UserCode_ for corp options and the
 * current user code for user options. Both on/off checks go through getValue and one shared
 * parser.
 */
package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** 帐套（UserCode_ 为空）或其用户的参数，存于表 options；未设置的参数视为关闭 */
public class Options {

    public static String getValue(IHandle handle, String userCode, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "options");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", userCode).eq("Code_", code).build();
        query.openReadonly();
        // No row gives an empty string, which isOn reads as off.
        return query.eof() ? "" : query.getString("Value_");
    }

    /** 帐套的参数已开启 */
    public static boolean isCorpOn(IHandle handle, String code) {
        return isOn(getValue(handle, "", code));
    }

    /** 当前用户的参数已开启 */
    public static boolean isUserOn(IHandle handle, String code) {
        return isOn(getValue(handle, handle.getUserCode(), code));
    }

    private static boolean isOn(String value) {
        // Only an exact "1", or "on" or "true" in any case, counts as on. "0", "yes" and " true"
        // with a leading space are all off.
        return "1".equals(value) || "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
