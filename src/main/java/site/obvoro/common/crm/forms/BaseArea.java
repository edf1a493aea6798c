package site.obvoro.common.crm.forms;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.ssr.form.VuiForm;
import site.obvoro.common.ui.parts.UIFormVertical;

/**
 * The areas of China (table basearea): provinces, their cities, their counties and their streets; an area's parent
 * is the path of the areas above it, joined by ` (广东省`深圳市).
 */
@Component
public class BaseArea {

    /** 请选择 (no area), then the provinces ("Area1_") or the areas under the path named. */
    public List<String> getBaseArea(String parent) {
        List<String> list = new ArrayList<>(List.of("请选择"));
        try (Session session = new Session()) {
            MysqlQuery query = new MysqlQuery(() -> session);
            query.add("select Name_ from %s", "basearea");
            query.addWhere().eq("Parent_", "Area1_".equals(parent) ? "" : parent).build();
            query.add("order by UID_");
            query.openReadonly();
            while (query.fetch()) {
                list.add(query.getString("Name_"));
            }
        }
        return list;
    }

    /** The list under the path Parent_ for the page script js/area/BaseArea.js (/services/BaseArea.getAreas). */
    public DataSet getAreas(DataRow headIn) {
        DataSet dataOut = new DataSet();
        getBaseArea(headIn.getString("Parent_")).forEach(name -> dataOut.append().setValue("Name_", name));
        return dataOut;
    }

    /** Gives the form's city, county and street fields (after the province's) the areas under the row's areas. */
    public void downloadArea(UIFormVertical form, DataRow row, BaseArea base, OptionField... fields) {
        String path = "";
        for (int i = 1; i < fields.length; i++) {
            String area = row.getString("Area" + i + "_");
            path = i == 1 ? area : path + "`" + area;
            if (!area.isEmpty()) {
                for (String item : base.getBaseArea(path)) {
                    ((OptionField) fields[i]).put(item, item);
                }
            }
            form.current().setValue(fields[i].getField(), row.getString("Area" + (i + 1) + "_"));
        }
    }

    /** Gives the city, county and street blocks of the form the areas under the row's province, city and county. */
    public void downloadArea(VuiForm form, DataRow row, BaseArea base) {
        String[] titles = { "城市", "县区", "街道" };
        String path = "";
        for (int i = 0; i < titles.length; i++) {
            String area = row.getString("Area" + (i + 1) + "_");
            path = i == 0 ? area : path + "`" + area;
            List<String> items = area.isEmpty() ? List.of() : base.getBaseArea(path);
            form.onGetHtml(titles[i], block -> items.forEach(block::toList));
        }
    }
}
