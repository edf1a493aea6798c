/*
 * Loads the corporation's member cards that have an address and coordinates as a set of map
 * points, once per instance, and keeps their count. getList and getTotal each load on first use
 * and reuse the stored result afterwards. Loading throws when nothing matches, so a finished load
 * leaves both filled.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.local.amap.AMapInfo;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class VipCardPosition {
    private final Set<AMapInfo> set = new HashSet<>();
    private int total = 0;

    public Set<AMapInfo> getList(IHandle h) {
        if (set.size() > 0) {
            return set;
        }
        init(h);
        return set;
    }

    public int getTotal(IHandle h) {
        if (total > 0) {
            return total;
        }
        init(h);
        return total;
    }

    /**
     * Keeps cards of this corporation with a non-empty address, Status_ below 2 and both
     * coordinates present. Finding no row throws RuntimeException.
     */
    private synchronized void init(IHandle h) {
        MysqlQuery query = new MysqlQuery(h);
        query.add("select Code_,Longitude_,Latitude_,Address_,Name_,Phone_ from %s", "vipcard");
        query.add("where CorpNo_='%s'", h.getCorpNo());
        query.add("and (Address_ is not null and Address_<>'')");
        query.add("and Status_<2");
        query.add("and Longitude_ is not null");
        query.add("and Latitude_ is not null");
        query.open();

        if (query.eof()) {
            throw new RuntimeException("没有找到可用的会员数据");
        }

        // total is the query's row count. Name_ fills both the contact and the name of each point.
        total = query.size();
        while (query.fetch()) {
            AMapInfo item = new AMapInfo();
            item.setCode(query.getString("Code_"));
            item.setLongitude(query.getString("Longitude_"));
            item.setLatitude(query.getString("Latitude_"));
            item.setAddress(query.getString("Address_"));
            item.setContact(query.getString("Name_"));
            item.setMobile(query.getString("Phone_"));
            item.setName(query.getString("Name_"));
            set.add(item);
        }
    }
}
