/*
 * Serves the customer credit-limit web pages. These cover a customer list with credit figures, a
 * per-customer detail and edit page, dated credit-limit records with create, modify and activate
 * steps, and a credit-limit application document with body lines and workflow sign-off. Each
 * public method is a page entry reached through the site names it builds, such as
 * "TFrmCusCreditLimit.setCredit". Each one assembles UI components and calls local CRM, admin or
 * trade services through ServiceSign. State between requests lives in per-user MemoryBuffer
 * entries keyed by page name: a "msg" written before a RedirectPage is shown once and cleared by
 * the target page, and the application-document actions read tbNo from the buffer that
 * creditApplyModify uses.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.CusCreditLiit;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusCreditLimitEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes every lookup from the Spring context return its own instance. Opening the
 * page requires the acc.data.input permission.
 */
@Webform(module = "Crm", name = "信用额度设置", group = MenuGroupEnum.基本设置)
@Permission("acc.data.input")
@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2024-03-15")
public class TFrmCusCreditLimit extends CustomForm {
    /**
     * Extension point for the customer list built in execute(). Implementations are collected with
     * PluginsFactory.getPluginsList, so several plugins may each add search blocks and grid
     * columns.
     */
    public interface TFrmCusCreditLimit_executeImpl extends PluginsImpl {
        /**
         * Called after the customer picker block and before the status block. display is the
         * ViewDisplay ordinal execute() chose for the client: hidden by default on phones,
         * selectable elsewhere.
         */
        void execute_attachSearch(VuiForm search, int display);

        /**
         * Called right after the index column is created and before the short-name column. Any
         * columns a plugin adds therefore sit between the index and the customer name.
         */
        void execute_attachGrid(CustomForm self, DataGrid grid);
    }

    /**
     * Builds the customer list page: search form, customer download, grid with a remark line,
     * export link, and a one-time message left by update().
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 模块页面说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("点击内容链接可以设置该客户的授信额度");
        // 相关操作
        UISheetUrl urlSheet = new UISheetUrl(toolbar);
        urlSheet.addUrl().setName("系统数据检查").setSite("TWebSysDataCheck");
        // The options page receives the option class's simple name as its code parameter, which
        // selects the switch that turns credit-limit control on.
        urlSheet.addUrl().setName("启用客户信用额度管理").setSite("TFrmVineOptions.modify")
                .putParam("code", CusCreditLiit.class.getSimpleName());
        urlSheet.addUrl().setName("信用额度申请单").setSite("TFrmCusCreditLimit.creditApply");

        // 内容查询区域
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusCreditLimit")) {
            // A request carrying "submit" empties this user's list buffer so criteria from an
            // earlier search do not mix into the new one. Because update() writes its "msg" into
            // the same buffer, a pending message is also dropped on such a request.
            if (this.getRequest().getParameter("submit") != null) {
                buff.clear();
            }
            // These script calls are emitted into the page and run in the browser after load;
            // their functions come from the page's shared scripts.
            jspPage.addScriptCode(js -> {
                js.print("clearNearHidden();");
                js.print("trPosition();");
            });
            // The search form is bound to headIn, so every value read from the request lands in
            // the row later sent to the download service. strict(false) lets fields without a
            // matching block pass through.
            VuiForm search = new VuiForm(jspPage.getContent());
            // 绑定查询数据
            var headIn = new DataRow();
            search.dataRow(headIn);
            search.strict(false);
            search.action(this.getClass().getSimpleName());
            // 默认的查询组件风格
            var style = search.defaultStyle();
            // The free-text search block is always shown, on phone and desktop alike, unlike the
            // blocks below that take the computed display value.
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            //  隐藏区域和显示区域
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // Phones keep the default hidden display and the plain template; other clients switch
            // to the "_pc" template and show the criteria on the main view.
            if (!this.isPhone()) {
                // 非手机客户端时显示查询条件到主界面
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 客户简称
            var cusCode = style.getCodeName("选择客户", "Code_",
                    new String[]{DialogConfig.showCusDialog()}).placeholder("请点击选择客户");
            search.addBlock(cusCode).display(display);
            List<TFrmCusCreditLimit_executeImpl> plugins = PluginsFactory.getPluginsList(this,
                    TFrmCusCreditLimit_executeImpl.class);
            // The lambda below cannot capture display because it is reassigned above, so its final
            // value is copied into an effectively final local.
            int displaytmp = display;
            plugins.forEach(plugin -> plugin.execute_attachSearch(search, displaytmp));

            // 客户状态
            Map<String, String> stateMap = new LinkedHashMap<>();
            // Map keys are the text forms of the boolean Disable_ field, so the chosen option
            // posts "false" or "true".
            stateMap.put("false", "使用中");
            stateMap.put("true", "已停用");
            var state = style.getString("客户状态", "Disable_").toMap(stateMap);
            search.addBlock(state).display(display);

            // Defaults the filter to active customers. It is set before loadConfig and readAll so
            // that a saved configuration or the request can still replace it.
            headIn.setValue("Disable_", false);
            // 后续读取 headIn 中的数据
            search.loadConfig(this);
            // readAll fills headIn from the request; the "submit" argument names the parameter
            // that marks a posted search.
            search.readAll(this.getRequest(), "submit");
            // 查询客户资料
            ServiceSign callLocal = CrmServices.TAppCusInfo.Download.callLocal(this, search.dataRow());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            // 创建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            plugins.forEach(plugin -> plugin.execute_attachGrid(this, grid));
            StringField col1 = new StringField(grid, "客户简称", "ShortName_", 4);
            // An empty short name hides this column's caption in the compact phone layout.
            col1.setShortName("");
            col1.createUrl((dataRow, ur) -> {
                ur.setSite("CusInfo");
                ur.putParam("code", dataRow.getString("Code_"));
                ur.setTarget("_blank");
            });
            // Clicking an amount opens setCredit for that customer, passing Code_ as cusCode.
            DoubleField col2 = new DoubleField(grid, "授信额度", "AllowAmount_", 4);
            col2.createUrl((dataRow, ur) -> {
                ur.setSite("TFrmCusCreditLimit.setCredit");
                ur.putParam("cusCode", dataRow.getString("Code_"));
            });
            DoubleField col3 = new DoubleField(grid, "可用额度", "UsableAmount", 4);
            DoubleField col4 = new DoubleField(grid, "应收账款", "ARAmount_", 4);
            // The list index equals the stored Credit_ value, so 0 shows 未评级 and 5 shows 五星.
            List<String> creditStars = List.of("未评级", "一星", "两星", "三星", "四星", "五星");
            RadioField col6 = new RadioField(grid, "信用星级", "Credit_", 4).add(creditStars);

            // The operation column links each row to detail() with the customer code.
            OperaField field = new OperaField(grid);
            field.setShortName("");
            field.createUrl((dataRow, ur) -> {
                ur.setSite("TFrmCusCreditLimit.detail");
                ur.putParam("code", dataRow.getString("Code_"));
            });
            // 增加一行存放备注信息
            AbstractGridLine line = grid.getLine(1);
            // The blank cell fills the first column position so the remark starts under the second
            // column.
            new StringField(line, "", "blank");
            StringField col5 = new StringField(line, "备注", "Remark_", 2);
            col5.setReadonly(true);
            // Makes the blank cell plus the remark cell span the whole master line. With no plugin
            // columns the master line has 7 fields (index, name, three amounts, stars, operation),
            // giving a colspan of 6.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones regroup the columns into three stacked lines. Desktops keep the table and
            // instead hide the remark line of records whose remark is empty.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, field);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
            } else {
                // Runs before each grid line is written and makes the line invisible when the
                // current record's Remark_ is the empty string.
                grid.setBeforeOutput(dataLine -> {
                    var records = dataLine.dataSet();
                    String remark = records.getString("Remark_");
                    dataLine.setVisible(!"".equals(remark));
                });
            }
            // The download service can attach an informational message in its head; it is shown
            // above the grid.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }
            UISheetExportUrl sheet = new UISheetExportUrl(toolbar);
            UrlRecord exportUrl = sheet.addUrl();
            exportUrl.setName("导出到XLS");
            exportUrl.setSite("TFrmCusCreditLimit.export");
            // The export link carries this query's service id and export key to the export page.
            exportUrl.putParam("service", callLocal.id());
            exportUrl.putParam("exportKey", callLocal.getExportKey());
            // Shows a message queued by update() once, then blanks it so a reload does not repeat
            // it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 授信额度明细页面
     */
    public IPage detail() {
        // Shows one customer's credit settings in a form that posts to update(); the customer
        // comes from the "code" request parameter.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusCreditLimit", "信用额度设置");
        header.setPageTitle("客户信用额度设置");
        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The save button submits the form with operation "modify" to the form action update().
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
        String code = this.getRequest().getParameter("code");
        jspPage.add("code", code);
        form.setAction("TFrmCusCreditLimit.update");
        //客户简称
        StringField col1 = new StringField(form, "客户简称", "ShortName_");
        // This hidden field posts the customer code as parameter "code", which update() requires.
        // Its text is HTML-escaped because it comes straight from the request.
        AbstractField col2 = new StringField(form, "Code_", "code").setHidden(true);
        col2.createText((dataRow, textView) -> {
            textView.print(encodeHtml(code));
        });
        // 授信额度  url超链接
        DoubleField col3 = new DoubleField(form,
                String.format("<a href=\"TFrmCusCreditLimit.setCredit?cusCode=%s\">授信额度</a>", encodeHtml(code)),
                "AllowAmount_");
        // The amount is read-only here; its caption links to setCredit, where dated limits are
        // managed, with the code escaped before it goes into the link.
        col3.setReadonly(true);
        // 应收账款
        DoubleField col4 = new DoubleField(form, "应收账款", "ARAmount_");
        // 可用额度
        DoubleField col5 = new DoubleField(form, "可用额度", "");
        // Available credit is computed, not stored: for example, AllowAmount_ 10000 and ARAmount_
        // 3500 print "6500.0".
        col5.createText((dataRow, textView) -> {
            double value = dataRow.getDouble("AllowAmount_") - dataRow.getDouble("ARAmount_");
            textView.print(String.valueOf(value));
        });
        // 信用星级
        OptionField col6 = new OptionField(form, "信用星级", "Credit_");
        // Option keys "0" to "5" are the same indexes update() uses to pick the star label for its
        // message.
        col6.put("0", "未评级");
        col6.put("1", "一星");
        col6.put("2", "两星");
        col6.put("3", "三星");
        col6.put("4", "四星");
        col6.put("5", "五星");
        // 备注信息
        new StringField(form, "备注信息", "Remark_");
        // 自定义客户代码
        StringField col8 = new StringField(form, "自定义客户代码", "ERPCode_");
        // 设为只读
        col1.setReadonly(true);
        col4.setReadonly(true);
        col5.setReadonly(true);
        col8.setReadonly(true);
        // 用code查询客户资料
        if (code != null && !"".equals(code)) {
            ServiceSign callLocal = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Code_", code));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet cdsList = callLocal.dataOut();
            // Exactly one matching customer is required; zero or several rows both show the
            // not-found message.
            if (cdsList.size() != 1) {
                jspPage.setMessage("用户数据不存在，请您重新查询确认！");
                return jspPage;
            }

            // Loads the single customer record into the form, filling every bound field.
            form.setRecord(cdsList.current());
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusCreditLimit.detail");
            UISheetUrl sheet = new UISheetUrl(toolbar);
            sheet.setCaption("相关操作");
            UrlRecord ur = sheet.addUrl().setName("修改客户资料");
            ur.setSite("TFrmCusInfo.modify").putParam("code", code);
            ur = sheet.addUrl().setName("启用客户信用额度管理");
            // The option code is appended to the site string directly here rather than through
            // putParam.
            ur.setSite("TFrmVineOptions.modify?code=" + CusCreditLiit.class.getSimpleName());
            return jspPage;
        }
        jspPage.setMessage("客户代码不允许为空，请重新查询！");
        return jspPage;
    }

    /**
     * 修改授信额度内容
     */
    public IPage update() throws WorkingException {
        // Uses the list page's buffer key, so the message written here appears on execute() after
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusCreditLimit")) {
            String code = this.getRequest().getParameter("code");
            // Without a code nothing is updated; the user is sent back to the list with an error
            // message.
            if (code == null || "".equals(code)) {
                buff.setValue("msg", "客户代码为空，无法修改授信额度！");
                return new RedirectPage(this, "TFrmCusCreditLimit");
            }

            // Thousands separators are removed before parsing. For example "12,500.50" becomes
            // 12500.5, while a missing value or unparsable text gives 0.0.
            String initAllowAmount = this.getRequest().getParameter("AllowAmount_");
            double allowAmount = 0.0;
            if (initAllowAmount != null) {
                initAllowAmount = initAllowAmount.replaceAll(",", "");
                allowAmount = Utils.strToDoubleDef(initAllowAmount, 0.0);
            }

            var headIn = new DataRow();
            headIn.setValue("Code_", code);
            headIn.setValue("AllowAmount_", allowAmount);
            // Remark_ and Credit_ are forwarded as posted, including null when the fields are
            // absent.
            headIn.setValue("Remark_", this.getRequest().getParameter("Remark_"));
            headIn.setValue("Credit_", this.getRequest().getParameter("Credit_"));
            // A single service call stores the new limit, remark and star rating for the customer.
            ServiceSign callLocal = CrmServices.TAppCusInfo.UpdateAllowAmount.callLocal(this, headIn);
            // A failed update raises WorkingException instead of redirecting, so the error escapes
            // this page call.
            if (callLocal.isFail()) {
                // 异常信息
                throw new WorkingException(callLocal.dataOut().message());
            } else {
                // 服务执行情况
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                String name = cusList.getOrDefault(CusInfoEntity::getShortName_, code);
                List<String> creditStars = List.of("未评级", "一星", "两星", "三星", "四星", "五星");
                // Expects Credit_ to be "0" to "5", as posted by detail's option field; for
                // example "3" yields 三星 in the message.
                buff.setValue("msg", String.format("客户【%s】授信额度已修改为【%s】!信用等级为【%s】!", name, allowAmount,
                        creditStars.get(Integer.valueOf(this.getRequest().getParameter("Credit_")))));
                return new RedirectPage(this, "TFrmCusCreditLimit");
            }
        }
    }

    /**
     * 导出xls文件
     *
     * @throws WorkingException
     */
    public IPage export() throws WorkingException {
        // Delegates to the export queue, naming this form and the export entry; the query
        // identifiers travel in the request built by execute().
        return new ExportExcelQueue(this).export("TFrmCusCreditLimit",
                "TFrmCusCreditLimit.export");
    }

    /**
     * 各客户的授信额度设置
     */
    public IPage setCredit() {
        // Lists the dated credit-limit records of one customer, with filters for status,
        // effective-date range and change type, and links to add or modify records.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusCreditLimit", "信用额度设置");
        header.setPageTitle("设置客户额度");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 模块页面说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此可设置某一客户的授信额度有效期");

        // This page has its own buffer key, separate from the list page's.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusCreditLimit.setCredit")) {
            // 查询条件
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // 底部
            UIFooter footer = jspPage.getFooter();
            // The add button carries the customer code in the query string to appendCusCredit.
            footer.addButton("增加", "TFrmCusCreditLimit.appendCusCredit?cusCode=" + cusCode);
            // 查询字段
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binds the filter form to this page's buffer and a fresh row; strict(false) allows
            // fields without blocks.
            search.buffer(buff).action("TFrmCusCreditLimit.setCredit").dataRow (new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_setCredit_search");
            // 生效状态
            var status = style.getString("生效状态", "Status_").toMap("", "所有状态")
                    .toMap("0", "未生效").toMap("1", "已生效").toMap("2", "待生效")
                    .toMap("3", "失效");
            // Status options: an empty key means all statuses, and "0" to "3" are the stored
            // status codes.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(status));
            // 客户简称
            search.addBlock(style.getString("客户简称", "CusName").readonly(true)).display(ViewDisplay.强制显示.ordinal());
            // The read-only name is put both into the form row and into the buffer under CusName.
            search.dataRow().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            search.buffer().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            // 生效日期
            search.addBlock(style.getDateRange("生效日期", "Date_From", "Date_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // 变更类型
            search.addBlock(style.getString("变更类型", "Type_").toMap("", "所有类型")
                    .toMap("0", "增减").toMap("1", "调整"));
            // loadConfig and readAll run after all blocks and defaults exist, so request values
            // replace the defaults.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 组装查询条件
            DataRow headIn = new DataRow();
            // The search values are copied first and CusCode_ is set afterwards, so the page's
            // customer always wins over anything in the form.
            headIn.copyValues(search.dataRow());
            headIn.setValue("CusCode_", cusCode);

            // On failure only the message is shown and no grid is built.
            ServiceSign callLocal = CrmServices.SvrCusCreditLimit.search.callLocal(this, headIn);
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            // 创建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 生效日期
            DateField col1 = new DateField(grid, "生效日期", "EffectDate_");
            // 失效日期
            DateField col6 = new DateField(grid, "失效日期", "EndDate_");
            // 客户简称
            CusField col2 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col2.setShortName("");
            // 授信额度
            DoubleField col3 = new DoubleField(grid, "授信额度", "AllowAmount_");
            // 生效状态
            RadioField col5 = new RadioField(grid, "生效状态", "Status_", 4);
            // The status column's radio labels come from the entity's StatusEnum values.
            col5.add(CusCreditLimitEntity.StatusEnum.values());
            // 变更类型
            RadioField col7 = new RadioField(grid, "变更类型", "Type_", 4);
            col7.add(CusCreditLimitEntity.TypeEnum.values());
            // 更新时间
            DateTimeField col8 = new DateTimeField(grid, "更新时间", "UpdateDate_");
            // 备注
            StringField col4 = new StringField(grid, "备注", "Remark_", 12);
            // 操作
            OperaField fieldOpera = new OperaField(grid);
            fieldOpera.setShortName("");
            // Each row links to modifyCusCredit by its UID_.
            fieldOpera.createUrl((dataRow, ur) -> {
                ur.setSite("TFrmCusCreditLimit.modifyCusCredit");
                ur.putParam("uid", dataRow.getString("UID_"));
            });
            // Only phones get the stacked four-line layout; other clients use the plain table.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, fieldOpera);
                grid.addLine().addItem(col3, col5).setTable(true);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col8, col4).setTable(true);
            }

            // Shows a message left in this buffer once, then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 增加客户授信额度
     */
    public IPage appendCusCredit() {
        // Form for adding a credit-limit record to one customer. It posts back to itself and,
        // after a successful append, redirects to modifyCusCredit for the new record.
        UICustomPage jspPage = new UICustomPage(this);
        // 变更类型为“增减”时显示失效日期
        jspPage.addScriptCode(js -> {
            // Browser-side toggle: the EndDate_ row is shown when Type_ becomes "0" or when the
            // first six characters of the header menu text equal one of two fixed corporation
            // codes. These are the same two codes getCorpNo() is checked against on the server.
            js.print("$('#Type_').on('change', function() {");
            js.print("var corpNo = document.querySelector('.header-menu span').innerText.slice(0,6);");
            js.print("    if ($(this).val() === '0' || corpNo === '171005' || corpNo === '224025')");
            js.print("        $('#EndDate_').closest('li').show();");
            js.print("    else");
            js.print("        $('#EndDate_').closest('li').hide();");
            js.print("});");
        });

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusCreditLimit", "信用额度设置");
        header.addLeftMenu("TFrmCusCreditLimit.setCredit", "设置客户额度");
        header.setPageTitle("新增额度");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 模块页面说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增客户授信额度");
        // The type rules are explained only to corporations other than the two special codes,
        // matching the script's exception above.
        if (!"171005".equals(getCorpNo()) && !"224025".equals(getCorpNo())) {
            section.addLine("如果变更类型为“调整”，则设置初始信用额度，每个客户只允许调整一次，不允许设置失效时间");
            section.addLine("如果变更类型为“增减”，则在原有信用额度基础上增加或减少，可增减多次，必须设置失效时间");
        }
        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmCusCreditLimit.appendCusCredit");
        UIFooter footer = jspPage.getFooter();
        // Save resubmits to this method with operation "append", which the opera check below
        // detects.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        String cusCode = this.getRequest().getParameter("cusCode");
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

        // The customer code and name are prefilled before readAll, so they appear on the first
        // visit.
        form.current().setValue("CusCode_", cusCode);
        form.current().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));

        new StringField(form, "客户代码", "CusCode_").setHidden(true);
        new StringField(form, "客户简称", "CusName_").setReadonly(true);
        // Type "0" is increase or decrease and "1" is adjustment; the star only marks the field as
        // required on screen.
        OptionField fdChangeType = new OptionField(form, "变更类型", "Type_");
        fdChangeType.setShowStar(true);
        fdChangeType.put("0", "增减");
        fdChangeType.put("1", "调整");
        DateField col3 = new DateField(form, "生效日期", "EffectDate_");
        col3.setShowStar(true);
        col3.setPlaceholder("yyyy-MM-dd");
        DateField col4 = new DateField(form, "失效日期", "EndDate_");
        col4.setShowStar(true);
        col4.setPlaceholder("yyyy-MM-dd");
        StringField col5 = new StringField(form, "授信额度", "AllowAmount_");
        col5.setShowStar(true);
        TextAreaField col6 = new TextAreaField(form, "备注", "Remark_");
        col6.setRows(5);

        // readAll copies posted values into the form record that is later sent to the append
        // service.
        form.readAll();
        // With no opera parameter this is a first visit, and the empty form is returned.
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // The whole form record is sent as the new record. On success the service's new UID_
            // is used to open the modify page.
            ServiceSign callLocal = CrmServices.SvrCusCreditLimit.append.callLocal(this, form.current());
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            String uid = callLocal.dataOut().head().getString("UID_");
            return new RedirectPage(this, "TFrmCusCreditLimit.modifyCusCredit?uid=" + uid);
        }
        return jspPage;
    }

    /**
     * 客户信用额度修改
     */
    public IPage modifyCusCredit() {
        // Edit page for one credit-limit record. It offers save, activate or revoke buttons
        // depending on the record's Final_ and Status_, and saves changes when opera is posted.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusCreditLimit", "信用额度设置");
        header.addLeftMenu("TFrmCusCreditLimit.setCredit", "设置客户额度");
        header.setPageTitle("修改额度");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 模块页面说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改客户授信额度");
        section.addLine("注：客户授信额度需执行生效操作后才有效！");

        // Uses the same buffer key as updateFinal, which reads the effective date and writes its
        // result message here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusCreditLimit.modifyCusCredit")) {
            String uid = jspPage.getValue(buff, "uid");
            // An empty uid means neither the request nor the buffer supplied a record, so the page
            // stops with a message.
            if ("".equals(uid)) {
                jspPage.setMessage("授信额度记录为空，无法修改，请重新进入此页面！");
                return jspPage;
            }
            // 下载
            ServiceSign callLocal = CrmServices.SvrCusCreditLimit.download.callLocal(this, DataRow.of("UID_", uid));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.dataOut().message());
                return jspPage;
            }
            DataRow cdsFormHead = callLocal.dataOut().head();

            // The effective date is kept in the buffer because updateFinal reads it from there
            // rather than from its own request.
            FastDate effectDate = cdsFormHead.getFastDate("EffectDate_");
            buff.setValue("EffectDate_", effectDate);
            // Final_ controls edit buttons and read-only fields, Type_ decides whether the end
            // date is shown, and Status_ decides the revoke button.
            boolean fnl = cdsFormHead.getBoolean("Final_");
            int type = cdsFormHead.getInt("Type_");
            int status = cdsFormHead.getInt("Status_");

            // 基本资料
            UISheetHelp sheet = new UISheetHelp(toolbar);
            sheet.setCaption("基本资料");
            // Creator and updater lines link to the user info page, with code and name filled
            // through the format arguments.
            sheet.addLine("创建人员：<a href=\"UserInfo?code=%s\">%s</a>", cdsFormHead.getString("AppUser_"), cdsFormHead.getString("appUserName"));
            sheet.addLine("创建时间：" + cdsFormHead.getString("AppDate_"));
            sheet.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>", cdsFormHead.getString("UpdateUser_"), cdsFormHead.getString("UpdateName"));
            sheet.addLine("更新时间：" + cdsFormHead.getString("UpdateDate_"));

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusCreditLimit.modifyCusCredit");
            form.setRecord(cdsFormHead);
            // Hidden UID_ and Final_ fields are posted so updateFinal can identify the record and
            // flip its final flag.
            new StringField(form, "", "UID_").setHidden(true);
            new StringField(form, "", "Final_").setHidden(true);

            UIFooter footer = jspPage.getFooter();
            // Unfinalized records get save, posting "modify" to this page, and activate, posting
            // to updateFinal.
            if (!fnl) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
                footer.addButton("生效", String.format("javascript:submitForm('%s', '1', 'TFrmCusCreditLimit.updateFinal')", form.getId()));
            }
            // Status 2, the value setCredit's filter labels 待生效, also gets a revoke button that
            // posts to updateFinal.
            if (status == 2)
                footer.addButton("撤销", String.format("javascript:submitForm('%s', '0', 'TFrmCusCreditLimit.updateFinal')", form.getId()));


            new StringField(form, "客户简称", "CusName_").setReadonly(true);
            AbstractField col4 = new StringField(form, "生效日期", "EffectDate_").setReadonly(true);
            // Prints only the date part of the stored effective date.
            col4.createText((dataRow, textView) -> {
                FastDate date = dataRow.getFastDate("EffectDate_");
                textView.print(date.getDate());
            });
            // The end date row appears for type 0 (increase or decrease) or for the two special
            // corporation codes, mirroring appendCusCredit.
            if (type == 0 || "224025".equals(getCorpNo()) || "171005".equals(getCorpNo())) {
                // 失效日期只有变更类型为“增减”时才显示
                DateField col5 = new DateField(form, "失效日期", "EndDate_");
                col5.setReadonly(true);
            }
            DoubleField col6 = new DoubleField(form, "授信额度", "AllowAmount_");
            // 如果生效日期小于系统日期或已生效，设置成只读状态
            Datetime dateNow = new Datetime();
            // The amount is locked when the record is final, or when subtracting today from the
            // effective date in days gives a negative value.
            boolean readonly = (cdsFormHead.getFastDate("EffectDate_").subtract(Datetime.DateType.Day, dateNow)) < 0 || fnl;
            col6.setReadonly(readonly);
            new StringField(form, "变更类型", "TypeName").setReadonly(true);
            TextAreaField col8 = new TextAreaField(form, "备注", "Remark_");
            // The remark stays editable until the record is finalized.
            col8.setReadonly(fnl);
            col8.setRows(5);

            // readAll takes posted values into the form record. A non-empty opera then triggers
            // the modify call with the uid plus the form's fields.
            form.readAll();
            String submit = this.getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                var headIn = new DataRow();
                headIn.setValue("UID_", uid);
                headIn.copyValues(form.current());
                ServiceSign callLocal2 = CrmServices.SvrCusCreditLimit.modify.callLocal(this, headIn);
                if (callLocal2.isFail()) {
                    jspPage.setMessage(callLocal2.dataOut().message());
                    return jspPage;
                }
                // This success message can be replaced below if the buffer still holds a message
                // from updateFinal.
                jspPage.setMessage("保存成功！");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 修改生效状态
     */
    public IPage updateFinal() {
        // UID_ and Final_ come from the hidden fields of modifyCusCredit's form.
        String uid = this.getRequest().getParameter("UID_");
        // The posted flag is inverted before sending. A record posted with Final_ "false" is sent
        // as true (activate), and "true" is sent as false (revoke).
        boolean fnl = !Boolean.parseBoolean(this.getRequest().getParameter("Final_"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusCreditLimit.modifyCusCredit")) {
            // 取出 刚开始记录的生效日期
            FastDate effectDate = buff.getFastDate("EffectDate_");

            // The effective date saved by modifyCusCredit goes along with the new flag and the
            // uid.
            var headIn = new DataRow();
            headIn.setValue("Final_", fnl);
            headIn.setValue("UID_", uid);
            headIn.setValue("EffectDate_", effectDate);

            ServiceSign callLocal = CrmServices.SvrCusCreditLimit.updateFinal.callLocal(this, headIn);
            // Both outcomes only store a message; the redirect below always returns to the modify
            // page, where the message is shown.
            if (callLocal.isFail()) {
                // 异常信息
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                // 服务执行情况
                if (callLocal.dataOut().head().getInt("Status_") != 0) {
                    // A returned Status_ of 1 reports the limit as already effective, any other
                    // non-zero value reports it as pending, and 0 reports it as revoked.
                    buff.setValue("msg", String.format("该客户授信额度%s生效!", callLocal.dataOut().head().getInt("Status_") == 1 ? "已" : "待"));
                } else {
                    buff.setValue("msg", "该客户授信额度已撤销！");
                }
            }
            return new RedirectPage(this, "TFrmCusCreditLimit.modifyCusCredit?uid=" + uid);
        }
    }

    /**
     * 信用额度申请单
     */
    public IPage creditApply() throws ServiceExecuteException {
        // Lists credit-limit application documents with search criteria, a grid with a sign-off
        // progress line, links, and the total amount of the listed documents.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 模块页面说明
        UISheetHelp helpSheet = new UISheetHelp(toolbar);
        helpSheet.addLine("信用额度申请单");

        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        // 底部
        UIFooter footer = jspPage.getFooter();
        // Adding a document starts with customer selection in creditApplyAppendStep1.
        footer.addButton("增加单据", "TFrmCusCreditLimit.creditApplyAppendStep1");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusCreditLimit.creditApply")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // Criteria are bound to this page's buffer. creditApplyAppendHead also writes its
            // error messages into this buffer.
            search.buffer(buff).action("TFrmCusCreditLimit.creditApply")
                    .dataRow(new DataRow()).strict(false);

            var style = search.defaultStyle();
            // 搜索条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_creditApply_search");
            // Phones keep the hidden-by-default criteria and the plain template; other clients get
            // the "_pc" template and visible criteria.
            if (!this.isPhone()) {
                // 非手机客户端时显示查询条件到主界面
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_creditApply_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("搜索条件", "SearchText_")));

            // 单据编号
            var tbNo = style.getString("单据编号", "TBNo_").autofocus(true);
            search.addBlock(tbNo);
            // 客户简称
            var cusCode = style.getCodeName("客户简称", "CusCode_", new String[]{
                    DialogConfig.showCusDialog(), "true"}).placeholder("请点击获取客户");
            // The customer picker takes the same dialog as the list page plus an extra "true"
            // argument.
            search.addBlock(cusCode).display(display);
            // 日期范围
            var dateRange = style.getDateRange("日期范围", "dateFrom", "dateTo").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true);
            // The date range is required and must match the yyyy-MM-dd pattern.
            search.addBlock(dateRange);

            // 初始化日期范围
            search.dataRow().setValue("dateFrom", new FastDate());
            // Both ends default to today, so a first visit lists only today's documents unless the
            // request or saved configuration supplies a range.
            search.dataRow().setValue("dateTo", new FastDate());

            // 主责人员
            search.addBlock(style.getHiddenField("主责业务", "SalesCode_"));

            // 单据状态
            var statuses = new LinkedHashMap<String, String>();
            // Status filter keys: "" all, "-2" valid documents, "0" draft, "1" effective, "-1"
            // voided; "2" for sign-off is added below only when workflow is on.
            statuses.put("", "所有单据");
            statuses.put("-2", "有效单据");
            statuses.put("0", "草稿状态");
            statuses.put("1", "生效状态");
            statuses.put("-1", "作废状态");
            // 流程图打开才显示签核状态
            var callLocal = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.CA.name()));
            // Asks whether workflow is enabled for document type CA. getHeadOutElseThrow throws
            // when the call fails, which propagates out of this page.
            boolean workFlowEnabled = callLocal.getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled)
                statuses.put("2", "签核状态");
            search.addBlock(style.getString("单据状态", "Status_").toMap(statuses));
            // 初始值
            search.dataRow().setValue("Status_", "-2");

            // 查询条件
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The service gets the search row itself, not a copy, with every filter value read
            // from the request.
            DataRow headIn = search.dataRow();
            // 下载
            DataSet dataOut = CrmServices.SvrCreditLimitApply.search.callLocal(this, headIn).getDataOutElseThrow();

            // 创建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // 单号
            TBNoField col1 = new TBNoField(grid, "单号", "TBNo_", "Status_");
            col1.setShortName("");
            // The document number links to creditApplyModify with the number as tbNo.
            col1.createUrl((dataRow, ur) -> ur.setSite("TFrmCusCreditLimit.creditApplyModify")
                    .putParam("tbNo", dataRow.getString("TBNo_")));

            // 日期
            DateField col2 = new DateField(grid, "日期", "TBDate_");
            // 客户简称
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            // The customer link also passes this page's name as url.
            col3.createUrl((dataRow, ur) -> {
                ur.setSite("CusInfo");
                ur.putParam("code", dataRow.getString("CusCode_"));
                ur.putParam("url", this.getClass().getSimpleName());
            });
            // 主责人员
            UserField col4 = new UserField(grid, "主责人员", "SalesCode_", "SalesName_");
            // 金额
            DoubleField col5 = new DoubleField(grid, "金额", "Amount_", 4);
            // 更新时间
            DateTimeField col6 = new DateTimeField(grid, "更新时间", "UpdateDate_", 4);
            // 备注
            AbstractField col7 = new StringField(grid, "备注", "Remark_", 8).setReadonly(true);

            // 增加一行存放签核进度信息
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            // Sign-off progress sits on a second output line under each document.
            new StringField(line, "签核进度", "CheckRecord", 2).setReadonly(true);
            // Phones stack the columns. Desktops hide progress lines whose CheckRecord is empty
            // and let the progress cell span the full master width, one column more than in
            // execute() because no blank cell precedes it.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
                grid.addLine().addItem(col7);
            } else {
                grid.setBeforeOutput(dataLine -> {
                    var records = dataLine.dataSet();
                    String checkRecord = records.getString("CheckRecord");
                    dataLine.setVisible(!"".equals(checkRecord));
                });
                // 跨满整行显示
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 相关操作
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            // Both links open in a new tab, leaving this list in place.
            urlSheet.addUrl().setName("启用客户信用额度管理").setSite("TFrmVineOptions.modify")
                    .putParam("code", CusCreditLiit.class.getSimpleName()).setTarget("_blank");
            urlSheet.addUrl().setName("信用额度设置").setSite("TFrmCusCreditLimit").setTarget("_blank");

            // 数据合计
            UISheetLine lineSheet = new UISheetLine(toolbar);
            lineSheet.setCaption("数据合计");
            // Sums Amount_ over all loaded records; for example, documents of 1000, 2500 and 500
            // total 4000.
            double amount = dataOut.records().stream().mapToDouble(record -> record.getDouble("Amount_")).sum();
            var item = new StrongItem(lineSheet);
            item.setName("总金额").setValue(amount);

            // Reads the buffered message directly, for example the error left by
            // creditApplyAppendHead, and clears it once shown.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 新增信用额度申请单，选择客户
     */
    public IPage creditApplyAppendStep1() {
        // Prepares the customer selection page by writing its settings into the buffer keyed
        // SelectCusInfo, then redirects there. selectTarget names creditApplyAppendHead, and
        // proirPage names this module's list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            // 选择客户页面，点击确定后跳转到的页面
            buff.setValue("salesMode", "-2");
            buff.setValue("selectTarget", "TFrmCusCreditLimit.creditApplyAppendHead");
            buff.setValue("proirPage", "TFrmCusCreditLimit.creditApply");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 选择完客户后，真正新增 信用额度申请单
     */
    public IPage creditApplyAppendHead() {
        // Writes errors into the list page's buffer so creditApply shows them after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusCreditLimit.creditApply")) {
            // 获取从客户页面传进来的客户代码
            String cusCode = this.getRequest().getParameter("code");
            // The customer code arrives as the "code" parameter from the selection page; empty or
            // missing returns to the list.
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空！");
                return new RedirectPage(this, "TFrmCusCreditLimit.creditApply");
            }

            // Saving a row holding only CusCode_ creates the document header, and the service
            // returns its new TBNo_.
            ServiceSign callLocal = CrmServices.SvrCreditLimitApply.save.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
                return new RedirectPage(this, "TFrmCusCreditLimit.creditApply");
            }

            // 生成本单单号，跳转到修改单据页面
            String tbNo = callLocal.dataOut().head().getString("TBNo_");
            // Opens the new document for editing by passing its number as tbNo.
            return new RedirectPage(this, "TFrmCusCreditLimit.creditApplyModify").put("tbNo", tbNo);
        }
    }

    /**
     * 新增或修改 信用额度单据主体
     */
    public IPage creditApplyModify() {
        // Shows and edits one application document: header form, status buttons, body grid,
        // sign-off controls and help. A pressed status button is processed before the document is
        // reloaded.
        UICustomPage jspPage = new UICustomPage(this);
        // This buffer key is shared with the append-body, delete-body, save-data and sign-off
        // actions, which read tbNo from it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusCreditLimit.creditApplyModify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number the page returns only an error message.
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("单号为空，请重新进入该页面！");
            }

            // 创建主表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The header form gets the fixed id "search", which the waiting indicator refers to.
            search.setCssClass("modify").setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, "申请单号", "TBNo_").setReadonly(true);
            // 单据状态
            new StringField(search, "单据状态", "Status_").setHidden(true);
            // 客户简称
            new CodeNameField(search, "客户简称", "CusCode_").setNameField("CusName_").setReadonly(true);
            // 主责人员
            new UserField(search, "主责人员", "SalesCode_", "SalesName_").setReadonly(true);
            // 申请日期
            new DateField(search, "申请日期", "TBDate_").setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, "申请金额", "Amount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");
            // 最后更新人员
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // 按钮部分
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // Type "button" keeps save from submitting the form. The script posts the grid and
            // header to creditApplySaveData instead.
            bt0.setType("button").setOnclick("saveTran('TFrmCusCreditLimit.creditApplySaveData',this)");
            // Each button's data is the target status code: "1" activate, "-1" void, "0" revoke.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            // 修改状态时显示 撤销按钮
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            // On phones revoke gets the extra "revoke" CSS class.
            bt3.setOnclick("updateStatus()").setCSSClass_phone("revoke");

            // 从签核记录处过来  status == 2
            String statusStr = this.getRequest().getParameter("status");
            // Arriving from a sign-off record with status "2" changes the revoke button's data to
            // "2", so pressing it sends the document for sign-off instead of revoking.
            if (!Utils.isEmpty(statusStr) && "2".equals(statusStr)) bt3.setData(statusStr);

            // readAll returns the pressed button, or null when none was pressed; its data becomes
            // the requested status.
            var button = search.readAll();
            if (button != null) {
                // For example, pressing void gives "-1", which goes to updateStatus. Data "2" goes
                // to updateFlowH_B instead.
                int updateStatus = Integer.parseInt(button.getData());
                ServiceSign callLocal;
                if (updateStatus == 2) {
                    // 送签
                    callLocal = CrmServices.SvrCreditLimitApply.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (callLocal.isFail())
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", button.getName(), callLocal.message()));
                    else
                        jspPage.setMessage(String.format("单据%s成功！", button.getName()));
                } else {
                    // 生效或者作废或者撤销
                    callLocal = CrmServices.SvrCreditLimitApply.updateStatus.callLocal(this, DataRow.of(
                            "Status_", updateStatus, "TBNo_", tbNo));
                    // Failures report the button name and the service message; on success the
                    // response head is checked for a workflow marker.
                    if (callLocal.isFail())
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", button.getName(), callLocal.message()));
                    else {
                        // 判断单据是否已经送签了
                        if (callLocal.dataOut().head().hasValue("WorkFlow_")) {
                            // A WorkFlow_ value means the status change went into sign-off, so the
                            // page redirects with a buffered message instead of showing the old
                            // state.
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "TFrmCusCreditLimit.creditApplyModify").put("tbNo", tbNo);
                        } else
                            jspPage.setMessage(String.format("单据%s成功！", button.getName()));
                    }
                }
            }
            // The document is reloaded after any action so the form and grid reflect the latest
            // status.
            ServiceSign callLocal2 = CrmServices.SvrCreditLimitApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal2.isFail()) {
                return jspPage.setMessage(callLocal2.message());
            }
            DataSet cdsFormBody = callLocal2.dataOut();
            search.setRecord(cdsFormBody.head());

            // Status 2 also sets the revoke button's data to "2", as when arriving from a sign-off
            // record.
            int status = cdsFormBody.head().getInt("Status_");
            if (status == 2) {
                bt3.setData("2");
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/customer/FrmCreditLimitApply_modify.js");
            jspPage.addScriptCode(js -> {
                // Hands the status and the user's auto-save interval in seconds to the page
                // scripts.
                js.println("page_main(%s);trPosition();initTran('%s');", status,
                        TranAutoSave.getSecond(this));
            });
            // 增加签核备注窗口
            // 此div 容器用于加载签核备注元素
            jspPage.appendContent(html -> {
                // Hidden container for the sign-off remark prompt. Its confirm button submits to
                // creditApplyCheck.
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");//显示备注输入的弹窗消息
                html.println("<button onclick='submitCheck(\"TFrmCusCreditLimit.creditApplyCheck\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });
            // 最底部显示签核进度
            UICustomPage workflowAltert = ObvoroCommon.workFlowAltert(jspPage, buff);
            // When the workflow helper returns a page, that page is shown instead of this one.
            if (workflowAltert != null) return workflowAltert;

            UIHeader header = jspPage.getHeader();
            // After this, buttons are removed by status. Status 0 keeps save, activate and void
            // and drops revoke; status -1 drops all four; statuses 1 and 2 keep only revoke.
            header.setPageTitle(status == 0 ? "修改" : "详请");
            // 单据状态 != 0 时不显示保存
            search.getButtons().remove(status == 0 ? null : bt0);
            // 单据状态 != 0 时不显示生效
            search.getButtons().remove(status == 0 ? null : bt1);
            // 单据状态 != 0 时不显示作废
            search.getButtons().remove(status == 0 ? null : bt2);
            // 草稿状态或作废状态时不显示撤销按钮
            search.getButtons().remove(status == 0 ? bt3 : status == -1 ? bt3 : null);

            /** 下面是表格部分 */
            UIForm acForm = new UIForm(jspPage.getContent());
            // Body row deletion posts through this form, which also carries the empty sign-off
            // fields filled by scripts.
            acForm.setAction("TFrmCusCreditLimit.creditApplyDeleteBody").setId("deleteBody");
            // 签核页面相关的
            acForm.getItems().putAll(Map.of("isAgree", "", "flowRemark", "", "flowIt", "", "flowTBNo", ""));

            // The grid is bound to the downloaded document, so its rows are the body lines.
            DataGrid grid = new DataGrid(acForm).setDataSet(cdsFormBody);
            grid.setId("grid");
            AbstractField fdIt = new StringField(grid, "序", "It_", 3).setAlign("center");

            AbstractField col9 = new StringField(grid, "生效日期", "StartDate_", 4).setAlign("center");
            // Dates are editable only in draft state, and clicking one opens the date picker
            // script.
            col9.setReadonly(status != 0).setOnclick("selectDate(this)");
            AbstractField col10 = new StringField(grid, "失效日期", "EndDate_", 4).setAlign("center");
            col10.setReadonly(status != 0).setOnclick("selectDate(this)");

            DoubleField col11 = new DoubleField(grid, "信用金额", "Amount_");
            col11.setAlign("center").setReadonly(status != 0);
            // Edits to an amount call onGridEdit in the browser.
            col11.getEditor().setOnUpdate("onGridEdit()");
            StringField col12 = new StringField(grid, "备注", "Remark_", 10);
            col12.setReadonly(status != 0);

            OperaField fdDelete = null;
            // Only drafts get a delete column; each link passes the row's It_ to deleteAlter with
            // the delete action name.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((dataRow, ur) -> ur.setSite(String.format(
                        "javascript:deleteAlter('%s',%s)", "TFrmCusCreditLimit.creditApplyDeleteBody",
                        dataRow.getInt("It_"))));
            }
            // 手机端显示方式
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdIt, fdDelete);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col11);
                grid.addLine().addItem(col12);
            }

            // The help text states the business rules the services apply when the document becomes
            // effective or is revoked.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp sheet = new UISheetHelp(toolbar);
            sheet.addLine("维护申请单内容，申请单审核生效之后将直接设置并生效客户的授信额度");
            sheet.addLine("注：当同一客户已存在有效时间范围内的授信额度时，新的授信额度将会覆盖旧的授信额度！");
            sheet.addLine("注：当同一客户已存在有效时间范围内的申请单时不可重复申请！");
            sheet.addLine("注：若申请单撤销，将把对应已生效的客户授信额度撤销！");

            // 下面是相关操作
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName("信用额度设置").setSite("TFrmCusCreditLimit").setTarget("_blank");
            // The sign-off record link appears only while the document is in status 2.
            if (status == 2)
                urlSheet.addUrl().setName("查看签核记录").setSite("javascript:showFlowRecord('" + tbNo + "')");

            // 底部显示增加按钮
            UIFooter footer = jspPage.getFooter();
            // New body lines can be added only in draft state.
            if (status == 0)
                footer.addButton("增加", "javascript: appendBody()");

            // 申请单签核流程
            String flowIt = this.getRequest().getParameter("flowIt");
            // Status 2 loads the signature script and adds the workflow buttons for this document
            // and the flowIt from the request.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "TFrmCusCreditLimit.creditApplyCheck");
            }

            //显示消息弹窗
            String msg = jspPage.getValue(buff, "msg");
            // Shows a buffered message once, for example from a redirect after sign-off, then
            // clears it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * 追加单据明细
     */
    public IPage creditApplyAppendBody() throws DataValidateException, ServiceExecuteException {
        // Appends one body line using the document number kept by creditApplyModify. Validation
        // failures throw DataValidateException out of the page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusCreditLimit.creditApplyModify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws with the message when the condition is true, here when no document
            // number is buffered.
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));

            String startDate = this.getRequest().getParameter("startDate");
            DataValidateException.stopRun("生效时间不允许为空！", Utils.isEmpty(startDate));

            String endDate = this.getRequest().getParameter("endDate");
            DataValidateException.stopRun("失效时间不允许为空！", Utils.isEmpty(endDate));

            // The whole document is downloaded first so the new line can be saved together with
            // the existing ones.
            DataSet cdsFormBody = CrmServices.SvrCreditLimitApply.download.
                    callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();
            cdsFormBody.append();
            cdsFormBody.setValue("Remark_", this.getRequest().getParameter("remark"));
            cdsFormBody.setValue("StartDate_", startDate).setValue("EndDate_", endDate);
            // An unparsable or missing amount becomes 0.
            cdsFormBody.setValue("Amount_", Utils.strToDoubleDef(this.getRequest().getParameter("amount"), 0d));
            // TB_ is the CA document type, the same type creditApply checks for workflow. The full
            // document is then saved, and a failed save throws ServiceExecuteException.
            cdsFormBody.setValue("TB_", TBType.CA.name()).setValue("TBNo_", tbNo)
                    .setValue("It_", cdsFormBody.size() + 1);

            // 保存单据
            CrmServices.SvrCreditLimitApply.save.callLocal(this, cdsFormBody).isOkElseThrow();
            // 重定向到 执行修改页面
            return new RedirectPage(this, "TFrmCusCreditLimit.creditApplyModify").put("tbNo", tbNo);
        }
    }

    /**
     * 删除申请单行
     */
    public IPage creditApplyDeleteBody() throws DataValidateException {
        // Deletes one body line and answers with JSON instead of a page.
        var json = new JsonPage(this);
        ResultMessage result = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusCreditLimit.creditApplyModify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));
            // It_ is passed as posted text to the delete service.
            String it = this.getRequest().getParameter("it");

            // A failed delete throws ServiceExecuteException, which the catch below turns into a
            // failure message. A DataValidateException from the missing-number check is not caught
            // and leaves the method.
            CrmServices.SvrCreditLimitApply.deleteBody.callLocal(this, DataRow.of("It_", it,
                    "TBNo_", tbNo)).isOkElseThrow();
            result.setResult(true);
            result.setMessage("删除成功！");
        } catch (ServiceExecuteException e) {
            result.setMessage(String.format("删除失败：%s", e.getMessage()));
        }
        return json.setData(result);
    }

    /**
     * 表格保存数据
     */
    public IPage creditApplySaveData() {
        var json = new JsonPage(this);
        ResultMessage result = new ResultMessage();
        // The "data" parameter holds JSON with a header and the edited grid rows sent by the page
        // script.
        var records = new DataSet().setJson(this.getRequest().getParameter("data"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusCreditLimit.creditApplyModify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));
            DataSet cdsFormBody = CrmServices.SvrCreditLimitApply.download.
                    callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();
            // 复制头信息
            cdsFormBody.head().copyValues(records.head());

            // Only these fields are copied from each posted row, so other columns keep their
            // downloaded values.
            String defs[] = {"It_", "Amount_", "StartDate_", "EndDate_", "Remark_"};

            records.first();
            // Each posted row must match an existing line by It_; an unknown It_ stops the save
            // with a message naming it.
            while (records.fetch()) {
                boolean locateIt = cdsFormBody.locate("It_", records.getInt("It_"));
                DataValidateException.stopRun(String.format("找不到序号为 %s 的记录", records.getInt("It_")), !locateIt);
                cdsFormBody.copyRecord(records.current(), defs);
            }

            // The merged document is saved in one call. Any exception here, including validation
            // and JSON errors, is reported as "保存失败：" plus its message.
            CrmServices.SvrCreditLimitApply.save.callLocal(this, cdsFormBody).isOkElseThrow();
            result.setResult(true);
            result.setMessage("保存成功！");
        } catch (Exception e) {
            result.setMessage(String.format("保存失败：%s", e.getMessage()));
        }
        return json.setData(result);
    }

    /**
     * 签核单据
     */
    public IPage creditApplyCheck() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusCreditLimit.creditApplyModify")) {
            // These parameters come from the sign-off fields carried by creditApplyModify's form.
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // 拒签单据强制填写备注
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                // A rejection without a remark returns to the document, keeping flowIt so the
                // sign-off controls stay available.
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s",
                        tbNo, it));
            }

            // The head holds the decision and remark, and a single body row names the document and
            // sign-off step.
            DataSet headIn = new DataSet();
            var dataRow = headIn.head();
            // Every value other than "0" counts as agreement, including a missing parameter.
            dataRow.setValue("IsAgree_", !"0".equals(isAgree));
            dataRow.setValue("CheckRemark_", remark);
            // The document type is taken as the first two characters of the document number.
            dataRow.setValue("TB_", tbNo.substring(0, 2));
            headIn.append().setValue("TBNo_", tbNo).setValue("It_", it);

            // The signature checks and fields apply only when the signature option is on.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                // Reusing a signature requires a number of days.
                if ("true".equals(isReuse)) {
                    if (Utils.isEmpty(expirationTime)) {
                        buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                        return new RedirectPage(this, String.format("TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s",
                                tbNo, it));
                    }
                }

                // 签核同意时判定是否已经存储了签名，没有的话说明是没有填写或未编辑成功
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    // Only an explicit "1" requires a signature, so a missing isAgree passes this
                    // check.
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s",
                            tbNo, it));
                }
                dataRow.setValue("expiration_time_", expirationTime);
                dataRow.setValue("isReuse", isReuse);
                dataRow.setValue("sign_", sign);

                dataRow.setValue("choose", choose);
            }

            // 调用签核服务
            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.check.callLocal(this, headIn);
            // A failed sign-off returns to the same step with the service message.
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, String.format("TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s",
                        tbNo, it));
            } else {
                // The flag goes into the buffer that creditApplyModify hands to the workflow
                // helper on its next load.
                buff.setValue("work_flow_", true);//执行签核后置事件的判定标识
            }

            // On success the redirect omits flowIt, so the step just handled is not reopened.
            return new RedirectPage(this, "TFrmCusCreditLimit.creditApplyModify?tbNo=" + tbNo);
        }
    }

    /**
     * 信用额度申请单
     * 显示签核记录
     */
    public IPage creditApplyShowFlowRecord() {
        // Shows the sign-off information of one document without the page header.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(js -> {
            js.print("$('header').hide();");
        });

        // The parameter is named "TBNo" here, not "tbNo" as on the edit pages.
        String tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入申请单号！");
            return jspPage;
        }

        ServiceSign callLocal = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (callLocal.isFail()) {
            jspPage.setMessage(callLocal.message());
            return jspPage;
        }
        DataRow cdsTranH = callLocal.dataOut().head();
        // 主表
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // A head row with no fields means the service returned no sign-off data.
        if (cdsTranH.size() != 0) {
            section.setCaption("签核信息");
            UIComponent component = new UIComponent(section);
            new UIText(component).setText(String.format("发票单号：%s", tbNo));

            component = new UIComponent(section);
            new UIText(component).setText(String.format("%s", cdsTranH.getString("Subject_")));

            component = new UIComponent(section);
            new UIText(component).setText(String.format("备注：%s", cdsTranH.getString("Remark_")));


            component = new UIComponent(section);
            // 流程
            new UIText(component).setText("<hr>签核记录：");
            // Remark holds the sign-off history text, printed between two rules.
            new UIText(component).setText(cdsTranH.getString("Remark"));
            new UIText(component).setText("<hr>");
        } else {
            jspPage.setMessage("暂无签核记录");
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML-special characters for output into markup or attributes; null stays
     * null. For example A&B<1> becomes A&amp;B&lt;1&gt;.
     */
    private static String encodeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Routes a function code to the default dispatch of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
