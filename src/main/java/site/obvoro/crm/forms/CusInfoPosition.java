/*
 * Loads the current corporation's active customers that have an address and coordinates, and turns
 * them into map points for display. getList and getTotal both fill the cache through init on first
 * use and then return the cached values. Two optional filters narrow the rows: customers assigned
 * to the current salesperson, and user authorization rules.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.local.amap.AMapInfo;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.pdm.PdmTools;

/**
 * Prototype scope gives each injection its own instance, so the cached set and total are never
 * shared between instances.
 */
@Component
@Scope("prototype")
public class CusInfoPosition {
    private final Set<AMapInfo> set = new HashSet<>();
    private int total = 0; // 客户总数

    /**
     * An empty query result leaves the set empty, so every later call runs the query again.
     */
    public Set<AMapInfo> getList(IHandle handle) {
        if (set.size() > 0)
            return set;
        init(handle);
        return set;
    }

    public int getTotal(IHandle handle) {
        // When no rows match, total stays 0 and each call re-queries.
        if (total > 0)
            return total;
        init(handle);
        return total;
    }

    private synchronized void init(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select c.Code_,c.Longitude_,c.Latitude_,c.Address_,c.Contact_,c.Name_,c.Mobile_,c.Tel1_");
        query.add("from %s c", "cusinfo");
        query.add("where c.CorpNo_='%s'", handle.getCorpNo());

        if (!ShowAllCus.isOn(handle)) {
            query.add("and exists(select CusCode_ from %s where CorpNo_='%s' and CusCode_=c.Code_ and SalesCode_='%s')",
                    new Object[]{"CusSales", handle.getCorpNo(), handle.getUserCode()});

        }
        // 开启权限设置
        if (PdmTools.enableUserAccredit(handle)) {
            // Prefix match: an ObjCode_ of "01" admits a customer whose ObjType_ is "0102".
            query.add("and exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)",
                    new Object[]{"UserAccredit", handle.getCorpNo(), handle.getUserCode()});
        }
        query.add("and (c.Address_ is not null and c.Address_<>'')");
        query.add("and c.Disable_=%s", false);
        query.add("and c.Longitude_ is not null");
        query.add("and c.Latitude_ is not null");
        query.openReadonly();
        if (query.eof()) {
            return;
        }
        // Row count is taken before fetching.
        total = query.size();

        while (query.fetch()) {
            var item = new AMapInfo();
            item.setLongitude(query.getString("Longitude_"));
            item.setLatitude(query.getString("Latitude_"));
            item.setCode(query.getString("Code_"));
            item.setAddress(query.getString("Address_"));
            item.setContact(query.getString("Contact_"));
            // Mobile and landline are joined by one space.
            item.setMobile(query.getString("Mobile_") + " " + query.getString("Tel1_")); // 手机号+固话
            item.setName(query.getString("Name_")); // 公司名称
            set.add(item);
        }
    }

}
