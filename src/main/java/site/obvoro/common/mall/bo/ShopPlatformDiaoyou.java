/*
 * Lists the account sets in mall_shop whose Platform_ matches a given platform. The package-level
 * corpList is shared with ShopPlatformTieke.
 */
package site.obvoro.common.mall.bo;

import java.util.List;

import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlQuery;

/** 钓友商城的店铺帐套：表 mall_shop 中 Platform_ 为 diaoyou 的帐套 */
public class ShopPlatformDiaoyou {

    public static List<String> getCorpList(Session session) {
        return corpList(session, "diaoyou");
    }

    static List<String> corpList(Session session, String platform) {
        // The lambda wraps the session as the handle, so the query can run with only a Session.
        MysqlQuery query = new MysqlQuery(() -> session);
        query.add("select CorpNo_ from %s", "mall_shop");
        query.addWhere().eq("Platform_", platform).build();
        query.openReadonly();
        // Gives an empty list when no shop matches. Stream.toList returns an unmodifiable list.
        return query.records().stream().map(row -> row.getString("CorpNo_")).toList();
    }
}
