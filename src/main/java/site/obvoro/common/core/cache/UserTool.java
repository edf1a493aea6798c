package site.obvoro.common.core.cache;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Users of a corp. */
public class UserTool {

    /** The corp's first user (the one made first), or "" where it has none. */
    public static String getFirstUserCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "userinfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.add("order by UID_");
        query.setMaximum(1);
        query.openReadonly();
        return query.eof() ? "" : query.getString("Code_");
    }
}
