/*
 * Finds the earliest user of a given corp in userinfo. That corp need not be the handle's own.
 */
package site.obvoro.common.core.cache;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** 帐套的用户 */
public class UserTool {

    /** 帐套的第一个用户（最先建立的），无用户时为 "" */
    public static String getFirstUserCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "userinfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        // Ascending UID_ order with a one-row limit picks the lowest UID_, which is taken as the
        // first user created.
        query.add("order by UID_");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? "" : query.getString("Code_");
    }
}
