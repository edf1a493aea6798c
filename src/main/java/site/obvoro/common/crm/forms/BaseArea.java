/*
 * Lists the child regions of a region path from basearea, always led by the "请选择" choice. These
 * lists fill the region pickers in three ways: as a service result of Name_ rows, as options of a
 * form's city, district and street fields, or as blocks of a VuiForm. Each level's path joins the
 * selected regions from Area1_ downward with a backquote.
 */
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
 * 中国的行政区域（表 basearea）：省、市、区县与街道；区域的上级为其以上各级区域以 ` 连接的路径
 * （广东省`深圳市）。
 */
@Component
public class BaseArea {

    /** 请选择（不选区域），其后为各省（"Area1_"）或所指路径下的区域 */
    public List<String> getBaseArea(String parent) {
        List<String> list = new ArrayList<>(List.of("请选择"));
        try (Session session = new Session()) {
            MysqlQuery query = new MysqlQuery(() -> session);
            query.add("select Name_ from %s", "basearea");
            // "Area1_" stands for the top level, whose rows have an empty Parent_; any other value
            // is used as the path itself.
            query.addWhere().eq("Parent_", "Area1_".equals(parent) ? "" : parent).build();
            query.add("order by UID_");
            query.openReadonly();
            while (query.fetch()) {
                list.add(query.getString("Name_"));
            }
        }
        return list;
    }

    /** 路径 Parent_ 下的区域清单，供页面脚本 js/area/BaseArea.js 使用（/services/BaseArea.getAreas） */
    public DataSet getAreas(DataRow headIn) {
        DataSet dataOut = new DataSet();
        getBaseArea(headIn.getString("Parent_")).forEach(name -> dataOut.append().setValue("Name_", name));
        return dataOut;
    }

    /** 表单的市、区县、街道栏位（在省之后）取该记录所选区域下的区域 */
    public void downloadArea(UIFormVertical form, DataRow row, BaseArea base, OptionField... fields) {
        String path = "";
        // fields[0] is not filled here. Each later field i lists the children of the path Area1_
        // through Area{i}_: with Area1_ 广东省 and Area2_ 深圳市, fields[1] gets the cities of 广东省 and
        // fields[2] gets the districts of 广东省`深圳市.
        for (int i = 1; i < fields.length; i++) {
            String area = row.getString("Area" + i + "_");
            path = i == 1 ? area : path + "`" + area;
            // An empty selection leaves the field with no options and runs no query, but the path
            // still grows by "`" plus the empty name.
            if (!area.isEmpty()) {
                for (String item : base.getBaseArea(path)) {
                    fields[i].put(item, item);
                }
            }
            // The field's current value is the row's next level, Area{i+1}_, which matches the
            // list just filled.
            form.current().setValue(fields[i].getField(), row.getString("Area" + (i + 1) + "_"));
        }
    }

    /** 表单的市、区县、街道区块取该记录所选省、市、区县下的区域 */
    public void downloadArea(VuiForm form, DataRow row, BaseArea base) {
        String[] titles = { "城市", "县区", "街道" };
        String path = "";
        for (int i = 0; i < titles.length; i++) {
            String area = row.getString("Area" + (i + 1) + "_");
            path = i == 0 ? area : path + "`" + area;
            // Each block lists the children of the path so far: 城市 those of Area1_, 县区 those of
            // Area1_`Area2_, and 街道 those of all three; an empty selection gives an empty block.
            List<String> items = area.isEmpty() ? List.of() : base.getBaseArea(path);
            form.onGetHtml(titles[i], block -> items.forEach(block::toList));
        }
    }
}
