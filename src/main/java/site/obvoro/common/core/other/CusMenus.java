/*
 * Checks whether the session's corp has a cusmenus row for the given code. Any matching row gives
 * true, and none gives false.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** 帐套所购买的选配菜单（表 cusmenus） */
public class CusMenus {

    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusmenus");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", menuCode).build();
        query.openReadonly();
        return !query.eof();
    }
}
