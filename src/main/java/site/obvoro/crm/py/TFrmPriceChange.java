/*
 * Form that shows the company's price change records between two dates chosen in a search form,
 * and keeps those dates in a per-user buffer so the footer's notice-generation target can use the
 * same range. execute runs top to bottom: build the page, read the search fields, store the dates,
 * query, build the grid, then show and clear any pending message.
 */
package site.obvoro.crm.py;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;

/** 历史单价查询：一段时间内的商品改价记录（表 PriceChange），由此生成调价通知单（TFrmTranPY.append 读本页缓存的起止日期） */
@Webform(module = "Crm", name = "历史单价查询", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPriceChange extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("历史单价查询");
        jspPage.getFooter().addButton("生成调价通知单", "TFrmTranPY.append");
        // The buffer is keyed by the user code and this form's name, and is closed when the try
        // block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPriceChange")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            new DateField(search, "起始日期", "dateFrom");
            // Defaults are set before readAll, which replaces them with a request value or one
            // stored from an earlier query, so a first visit covers the first of this month
            // through today.
            search.current().setValue("dateFrom", new FastDate().toMonthBof());
            new DateField(search, "截止日期", "dateTo");
            search.current().setValue("dateTo", new FastDate());
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // Stored as dates after reading, so the range is kept for later requests.
            buff.setValue("dateFrom", search.current().getFastDate("dateFrom"));
            buff.setValue("dateTo", search.current().getFastDate("dateTo"));

            MysqlQuery cdsPrice = new MysqlQuery(this);
            cdsPrice.add("select * from %s", "PriceChange");
            cdsPrice.addWhere().eq("CorpNo_", this.getCorpNo()).build();
            // The end bound adds one day and uses <, so every change made on the end date is
            // included.
            cdsPrice.add("and UpdateDate_>='%s' and UpdateDate_<'%s' order by UpdateDate_", search.current().getFastDate("dateFrom"),
                    search.current().getFastDate("dateTo").inc(Datetime.DateType.Day, 1));
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), cdsPrice.openReadonly());
            new ItField(grid);
            new StringField(grid, "商品料号", "PartCode_", 5);
            new DoubleField(grid, "新进货价", "NewInUP_", 3);
            new DoubleField(grid, "新出厂价", "NewOutUP_", 3);
            new DoubleField(grid, "新批发价", "NewOutUP2_", 3);
            new DoubleField(grid, "新零售价", "NewListUP_", 3);
            new StringField(grid, "变更时间", "UpdateDate_", 6);

            String msg = buff.getString("msg");
            // A message left in the buffer is shown once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
