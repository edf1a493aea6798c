/*
 * Reads the currency table of the caller's account set. One method lists codes with their names,
 * and the other picks the default code.
 */
package site.obvoro.common.finance;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** 帐套的币别（表 currency）；默认币别以 Default_ 标记，否则为 CNY */
@Component
public class CurrencyRate {

    public Map<String, String> getCurrencyMap(IHandle handle) {
        // LinkedHashMap keeps codes in the order the query returns them, so option lists built
        // from it keep that order.
        Map<String, String> map = new LinkedHashMap<>();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_ from %s", "currency");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        while (query.fetch()) {
            // A duplicate Code_ would replace the earlier name under the same key.
            map.put(query.getString("Code_"), query.getString("Name_"));
        }
        return map;
    }

    public String getDefaultCurrency(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "currency");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Default_", true).build();
        query.openReadonly();
        // With no row marked Default_ the result is CNY; with several marked, the first row
        // returned wins.
        return query.eof() ? "CNY" : query.getString("Code_");
    }
}
