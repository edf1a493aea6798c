/*
 * Reports the current user's credit limit changes, first by day and then for a single day. The
 * execute method builds a search form whose date range defaults to the current month. It sends the
 * submitted row to the search service and shows the rows as chunk blocks on phones or as a grid
 * elsewhere. Each row links to detail with its date. The detail method needs that date, queries
 * the detail service for the day and lists each change. Both pages sum amount_ over the returned
 * records into a toolbar sheet.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes the Spring container build a new instance each time the bean is obtained,
 * so the fields that CustomForm holds are not shared between requests.
 */
@Webform(module = "my", name = "信用额度变更记录", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class FrmCreditChangeRecord extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine("查询当前用户日期范围内的信用额度变更记录");
        helpSheet.addLine("点击明细可以查看当天详细变更记录");

        // The buffer is keyed by user code and this page name, so saved search values are kept per
        // user and apart from the detail page's buffer. Try-with-resources closes the buffer once
        // the page has been assembled.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCreditChangeRecord")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmCreditChangeRecord");

            var searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getDateRange("日期", "dateFrom", "dateTo").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.强制显示.ordinal());

            // 默认日期范围
            search.dataRow().setValue("dateFrom", new FastDate().toMonthBof());
            // These month defaults are written before loadConfig and readAll, so submitted values
            // replace them. For example, on the 15th of a month the range runs from the 1st to the
            // last day of that month.
            search.dataRow().setValue("dateTo", new FastDate().toMonthEof().getDate());

            search.loadConfig(this);

            // The request is read only after the defaults are set, so the row passed to the
            // service holds either the user's range or the month default.
            search.readAll(getRequest(), "submit", "search");

            DataRow headIn = search.dataRow();
            // getDataOutElseThrow raises an exception if the service call fails, so the page is
            // never built on a missing result.
            DataSet dataOut = CrmServices.SvrCreditChangeRecord.search.callLocal(this, headIn).getDataOutElseThrow();

            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // This link reads create_time_ from the current record of dataOut rather than from
                // a row argument. It passes that date as the date parameter that detail requires.
                block1.slot1(chunkStyle.getOpera(() -> {
                    var url = new UrlRecord();
                    url.setSite("FrmCreditChangeRecord.detail").putParam("date", dataOut.getFastDate("create_time_").toString());
                    return url.getUrl();
                }).text("明细"));

                var block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("日期", "create_time_"));
                block2.slot1(chunkStyle.getRowNumber("金额", "amount_"));

                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("笔数", "num_"));

            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                var it = new ItField(grid);
                var col1 = new DateField(grid, "日期", "create_time_");
                var col2 = new DoubleField(grid, "金额", "amount_", 4).setAlign("center");
                var col3 = new StringField(grid, "笔数", "num_", 4).setAlign("center");
                var opera = new OperaField(grid);
                // The grid link gets each row directly and sends its create_time_ as the date
                // parameter. This matches the phone link, so both layouts open the same detail
                // page.
                opera.setValue("明细").setShortName("")
                        .createUrl((row, url) -> url
                                .setSite("FrmCreditChangeRecord.detail")
                                .putParam("date", row.getFastDate("create_time_").toString()));
            }

            var sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption("数据合计");
            // The total adds amount_ over every returned record, and an empty result gives 0.0.
            // For example, amounts of 100.5 and -20 give a total of 80.5.
            double totalAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("amount_")).sum();
            new StrongItem(sumSheet).setName("总金额").setValue(totalAmount);
        }
        return jspPage;
    }

    public IPage detail() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("内容");

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine("查询用户单日的信用额度变更记录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCreditChangeRecord.detail")) {

            // An empty date stops the page with a validation error before the search form is built
            // or any service is called.
            String date = jspPage.getValue(buff, "date");
            if (Utils.isEmpty(date)) {
                throw new DataValidateException("日期不允许为空！");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmCreditChangeRecord.detail");

            var fdDateFrom = new DateField(search, "查询日期", "date");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Today's start is only a default. readAll runs afterwards, so a date taken from the
            // request replaces it.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toDayStart());

            new StringField(search, "搜索条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            DataRow headIn = search.current();
            // The detail service receives the whole search row, including the date and
            // SearchText_, and a failed call throws instead of returning an empty set.
            DataSet dataOut = CrmServices.SvrCreditChangeRecord.detail.callLocal(this, headIn).getDataOutElseThrow();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            var col1 = new DateTimeField(grid, "时间", "create_time_", 4);
            var col2 = new DoubleField(grid, "金额", "amount_", 4).setAlign("center");
            var col3 = new StringField(grid, "变更人员", "create_name_", 4).setAlign("center");
            var col4 = new StringField(grid, "摘要", "subject_", 12).setReadonly(true);
            // Phones get four stacked lines: the sequence, then time and amount side by side as a
            // table, then the user who made the change, then the summary. Other clients keep the
            // plain column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col4);
            }

            var sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption("数据合计");
            // The day total is computed the same way as on the summary page, so it should match
            // the amount of that day's row there.
            double totalAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("amount_")).sum();
            new StrongItem(sumSheet).setName("总金额").setValue(totalAmount);
        }

        return jspPage;
    }

    /**
     * Passes every function id to the parent's callDefault, which returns whatever string it
     * produces.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
