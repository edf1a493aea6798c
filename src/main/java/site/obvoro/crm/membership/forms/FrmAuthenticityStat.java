/*
 * Builds a report of anti-counterfeit verification counts, plus two drill-down pages. execute
 * shows a date-range search and passes the whole search row to queryByMonth. It lists rows with a
 * date and success and failure counts, and each count links to detail or errDetail with that row's
 * date_ as the date parameter. Those two methods read the parameter back, query by day and list
 * the individual verification records.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each request its own form instance. Access requires the users permission,
 * and the page is grouped under management reports.
 */
@Webform(module = "TRetail", name = "统计每日用户真伪验证次数", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmAuthenticityStat extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("每日防伪验证统计");

        // 添加帮助清单
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("每日防伪验证统计");

        // The buffer is keyed by user code and this form's name, so search state is kept per user.
        // Try-with-resources closes it once the grid is built.
        try (MemoryBuffer buff = new MemoryBuffer(//
                BufferType.getUserForm, getUserCode(), "FrmAuthenticityStat")) {

            // 搜索栏
            UIFormHorizontal search = page.createSearch(buff);
            // 起始日期
            new DateField(search, "起始日期", "date_from_");
            // The default range is the first to the last day of the current month. Both defaults
            // are set before readAll runs, and queryByMonth receives the whole current row.
            search.current().setValue("date_from_", new FastDate().toMonthBof().getDate());
            // 截止日期
            new DateField(search, "截止日期", "date_to_");
            search.current().setValue("date_to_", new FastDate().toMonthEof().getDate());

            // 查询按钮栏
            new ButtonField(search.getButtons(), "查询", "opear", "search");
            // 将查询的参数赋值到内存
            search.readAll();

            // 获取数据
            DataSet dataSet = CrmServices.SvrAuthenticityStat.queryByMonth //
                    .callLocal(this, search.current()) //
                    .getDataOutElseThrow();

            // 展示查询结果
            DataGrid grid = page.createGrid(page.getContent(), dataSet);
            ItField it = new ItField(grid);
            // 日期
            StringField col1 = new StringField(grid, "日期", "date_", 7);
            // 成功次数(需设置跳转)
            StringField col2 = new StringField(grid, "成功次数", "cusseed_total_", 5);
            // The link text is the count itself. Only date_ is passed on, so detail has to query
            // again by day instead of reusing this grid's data.
            col2.createUrl((dataRow, url) -> {
                url.setText(dataRow.getString("cusseed_total_"));
                url.setSite("FrmAuthenticityStat.detail") //
                        .putParam("date", dataRow.getString("date_"));
            });
            // 失败次数(需设置跳转)
            StringField col3 = new StringField(grid, "失败次数", "error_total_", 5);
            // This follows the success column's pattern but targets errDetail, which queries the
            // failures for that date.
            col3.createUrl((dataRow, url) -> {
                url.setText(dataRow.getString("error_total_"));
                url.setSite("FrmAuthenticityStat.errDetail") //
                        .putParam("date", dataRow.getString("date_"));
            });
            // On phones the grid is laid out explicitly: one line holds the ItField, and a second
            // line shows the date and both counts as a table.
            if (page.isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2, col3).setTable(true);
            }
        }

        // The page is returned outside the try block, so the buffer is already closed by then.
        return page;
    }

    //查看成功记录
    public IPage detail() throws ServiceExecuteException {
        // The date comes only from the request parameter set by the summary link. It is wrapped in
        // a one-field DataRow under date_, the same key the summary rows use.
        UICustomPage page = new UICustomPage(this);

        // 页面头部
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmAuthenticityStat", "每日防伪验证统计");
        header.setPageTitle("用户真伪验证");

        // 添加帮助清单
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("用户真伪验证");

        // 获取数据
        DataSet dataSet = CrmServices.SvrAuthenticityStat.queryByDay //
                .callLocal(this, DataRow.of("date_", getRequest().getParameter("date"))) //
                .getDataOutElseThrow();

        //展示查询结果
        DataGrid grid = page.createGrid(page.getContent(), dataSet);
        ItField it = new ItField(grid);
        // 使用时间
        StringField col1 = new StringField(grid, "使用时间", "AppDate_", 7);
        // 防伪码
        StringField col2 = new StringField(grid, "防伪码", "Barcode_", 7);
        // 验证次数
        StringField col3 = new StringField(grid, "验证次数", "No_", 3);
        // On phones the first line pairs the ItField with the count No_, and the time and code
        // share a table line below it.
        if (page.isPhone()) {
            grid.addLine().addItem(it, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
        }

        return page;
    }

    //查看失败记录
    public IPage errDetail() throws ServiceExecuteException {
        // This matches detail line for line, except that it calls queryByDayErr and shows Remark_
        // (the failure reason) in place of the count.
        UICustomPage page = new UICustomPage(this);

        // 页面头部
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmAuthenticityStat", "每日防伪验证统计");
        header.setPageTitle("用户真伪验证");

        // 添加帮助清单
        UIToolbar toolBar = page.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(toolBar);
        sheetHelp.addLine("用户真伪验证");

        // 获取数据
        DataSet dataSet = CrmServices.SvrAuthenticityStat.queryByDayErr //
                .callLocal(this, DataRow.of("date_", getRequest().getParameter("date"))) //
                .getDataOutElseThrow();

        //展示查询结果
        DataGrid grid = page.createGrid(page.getContent(), dataSet);
        ItField it = new ItField(grid);
        // 使用时间
        StringField col1 = new StringField(grid, "使用时间", "AppDate_", 7);
        // 防伪码
        StringField col2 = new StringField(grid, "防伪码", "Barcode_", 7);
        // 失败原因
        StringField col3 = new StringField(grid, "失败原因", "Remark_", 3);
        if (page.isPhone()) {
            grid.addLine().addItem(it, col3);
            grid.addLine().addItem(col1, col2).setTable(true);
        }

        return page;
    }

    /**
     * 默认方法
     *
     * @param funcId
     */
    @Override
    public String _call(String funcId) throws Exception {
        // Every function id, including detail and errDetail from the grid links, is passed
        // unchanged to the base class's callDefault.
        return super.callDefault(funcId);
    }
}
