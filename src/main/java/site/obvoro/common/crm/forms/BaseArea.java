package site.obvoro.common.crm.forms;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.ssr.form.VuiForm;

/** The areas of China (table basearea): provinces, their cities, their counties and their streets. */
@Component
public class BaseArea {

    /** The provinces ("Area1_"), or the areas under the one named. */
    public List<String> getBaseArea(String parent) {
        List<String> list = new ArrayList<>();
        try (Session session = new Session()) {
            MysqlQuery query = new MysqlQuery(() -> session);
            query.add("select Name_ from %s", "basearea");
            query.addWhere().eq("Parent_", "Area1_".equals(parent) ? "" : parent).build();
            query.add("order by UID_");
            query.openReadonly();
            while (query.fetch())
                list.add(query.getString("Name_"));
        }
        return list;
    }

    /** Gives the city, county and street blocks of the form the areas under the row's province, city and county. */
    public void downloadArea(VuiForm form, DataRow row, BaseArea base) {
        String[][] levels = { { "城市", "Area1_" }, { "县区", "Area2_" }, { "街道", "Area3_" } };
        for (String[] level : levels) {
            List<String> items = row.hasValue(level[1]) ? base.getBaseArea(row.getString(level[1])) : List.of();
            form.onGetHtml(level[0], block -> items.forEach(block::toList));
        }
    }
}
