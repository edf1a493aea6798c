/*
 * Builds a report page that lists members whose birthdays fall in a chosen window of at most ten
 * days. It first sets up a search form with a start date, an end date and free text, then reads
 * the submitted values. Next it checks the span, calls the local birthday search service with the
 * whole search record, and shows the returned rows in a grid. Search input is kept in a per-user
 * memory buffer keyed by this class's simple name, and try-with-resources closes it before the
 * page is returned.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "会员生日提醒", group = MenuGroupEnum.管理报表)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class TFrmVipBirthday extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmVipBirthday.class.getSimpleName())) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("查询10天以内的会员生日信息！");

            UIFormHorizontal search = jspPage.createSearch(buff);
            DateField fdDateFrom = new DateField(search, "生日起始", "BeginDate_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The defaults are today and today plus ten days; they are written before
            // search.readAll(), so values read afterwards take their place.
            search.current().setValue(fdDateFrom.getField(), new Datetime().getDate());
            DateField fdDateTo = new DateField(search, "生日截止", "EndDate_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().inc(Datetime.DateType.Day, 10).getDate());
            StringField searchText = new StringField(search, "查询条件", "SearchText_");
            searchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The span is counted in days: a window from the 1st to the 11th gives 10 and passes,
            // while the 1st to the 12th gives 11 and stops here with only the message. An end date
            // before the start date gives a negative span and is not rejected by this check.
            if (fdDateTo.getDate().subtract(Datetime.DateType.Day, fdDateFrom.getDate()) > 10) {
                jspPage.setMessage("只能查询10天以内的生日信息！");
                return jspPage;
            }

            // The service receives the whole current search row, including SearchText_. A failure
            // returns the page with the service message and no grid.
            ServiceSign svr = CrmServices.TAppVipCard.searchVipBrithday.callLocal(this, search.current());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col1.setShortName("");
            VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
            col2.setShortName("");
            // Code_ also feeds col2, so the code appears in two columns on the full layout.
            StringField col3 = new StringField(grid, "会员代码", "Code_", 4);
            StringField col4 = new StringField(grid, "手机号码", "Phone_", 6);
            DateField col5 = new DateField(grid, "会员生日", "BirthDay_");
            RadioField col6 = new RadioField(grid, "优惠方式", "DisAcountType_", 4);
            col6.setAlign("center");
            col6.add("积分优惠", "打折优惠");
            DoubleField col7 = new DoubleField(grid, "打折率", "Discount_", 3);
            DoubleField col8 = new DoubleField(grid, "可用分", "EffectValues_", 4);

            // On phones the columns are regrouped into four stacked lines, and col3 is placed in
            // none of them. For other clients no lines are added here.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
            jspPage.add("grid", grid);

            // An empty result still shows the grid, with a note that no birthdays are near.
            if (dataOut.eof()) {
                jspPage.setMessage("检查结果：近期无会员生日名单");
            }

        }
        return jspPage;
    }

    /**
     * Every function code goes to the default handler of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
