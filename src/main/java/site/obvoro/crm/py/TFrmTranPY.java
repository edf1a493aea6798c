/*
 * Web pages for price adjustment notices. execute searches and lists notices, and each notice
 * number links to modify. append takes a date range saved in the TFrmPriceChange buffer, creates a
 * notice through the append service and redirects to modify. modify downloads one notice and
 * either shows its head and detail grid or applies the status carried by a pressed button.
 * modifyHead is called from the page script to save edited head fields. Per-user MemoryBuffer
 * entries named after each form carry the search values, the current tbNo and a one-time msg
 * across requests and redirects.
 */
package site.obvoro.crm.py;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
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
import cn.cerc.ui.page.ResultMessage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Request-scoped form; each public method is a page entry such as TFrmTranPY.modify or
 * TFrmTranPY.modifyHead.
 */
@Webform(module = "Crm", name = "调价通知单", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmTranPY extends CustomForm {
    /**
     * Builds the search form, passes the whole current search row to the search service and lists
     * the returned notices.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPriceChange", "历史单价查询");
        header.setPageTitle("调价通知单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("点击蓝色字体链接可查看、修改单据信息。");


        // The buffer named after this form holds the user's search values between visits.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranPY")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(TFrmTranPY.class.getSimpleName());
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setRequired(true);
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date range defaults to the first day of the current month through today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setRequired(true);
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());
            StringField fdTBNo = new StringField(search, "单据编号", "TBNo_");
            // 默认查询开头为“PY*”的
            search.current().setValue(fdTBNo.getField(), "PY*");
            new StatusField(search, "Status_");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // On failure only the message is shown and no grid is built.
            ServiceSign svr = CrmServices.TAppTranPY.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            /* 输出表格 */
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            //单据编号
            TBNoField col1 = new TBNoField(grid, "单据编号 ", "TBNo_", "Status_");
            col1.setShortName("");
            // Each notice number links to TFrmTranPY.modify with its own TBNo_ as the tbNo
            // parameter.
            col1.createUrl((dataSet, url) -> {
                url.setSite("TFrmTranPY.modify");
                url.putParam("tbNo", dataSet.getString("TBNo_"));
            });
            // 生成日期
            DateField col2 = new DateField(grid, "单据日期 ", "TBDate_");
            col2.setAlign("center");
            col2.setShortName("生成日期 ");
            //调价摘要
            StringField col3 = new StringField(grid, "调价摘要 ", "Remark_", 12);
            // Only phone clients get these stacked lines; other clients keep the plain column
            // layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Creates a notice from the date range that the TFrmPriceChange form left in its buffer, so it
     * must run after that form has stored dateFrom and dateTo.
     */
    public IPage append() throws DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPriceChange")) {
            /* 接收参数 */
            Datetime dateFrom = buff.getDatetime("dateFrom");
            Datetime dateTo = buff.getDatetime("dateTo");

            // stopRun throws when its condition is true, so an empty date aborts before any
            // service call.
            DataValidateException.stopRun("缓存出错，起始日期不允许为空！", dateFrom.isEmpty());
            DataValidateException.stopRun("缓存出错，截止日期不允许为空！", dateTo.isEmpty());

            String updateFrom = dateFrom.toString();
            // The service receives the day after the chosen end date, not the end date itself.
            String updateTo = dateTo.inc(Datetime.DateType.Day, 1).toString();
            ServiceSign svr = CrmServices.TAppTranPY.append.callLocal(this,
                    DataRow.of("dateFrom", updateFrom, "dateTo", updateTo));
            if (svr.isFail()) {
                // The failure message goes into the TFrmPriceChange buffer under msg before the
                // redirect back to that form.
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPriceChange");
            }
            // The head of the service result carries the new notice number, which becomes the tbNo
            // of the redirect.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranPY.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Shows one notice for editing or viewing, or applies a status change when a status button was
     * submitted.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranPY", "调价通知单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品调价详情");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranPY.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            // modifyHead later reads tbNo from this same buffer, so this page must be opened first
            // for saves to reach the right notice.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，单据编号丢失！");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            // Ties the page's waiting indicator to the search form by its id.
            jspPage.setSearchWaitingId(search.getId());

            // 下载
            ServiceSign svr1 = CrmServices.TAppTranPY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            // 显示
            new DateField(search, "单据日期", "TBDate_");
            new StringField(search, "单据编号", "TBNo_").setReadonly(true);
            new StringField(search, "调价摘要", "Remark_");
            new StringField(search, "更新人员", "UpdateName_").setReadonly(true);
            new StringField(search, "建档人员", "AppName_").setReadonly(true);

            // The head status selects the buttons: 0 allows save, activate and void, and any other
            // value shows a read-only view with revoke.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/TFrmTranPY_modify.js");
            // The page script receives the status and the user's auto-save interval from
            // TranAutoSave.
            jspPage.addScriptCode(html -> {
                html.println("page_main('%s');", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            if (status == 0) {
                header.setPageTitle("修改调价通知单");
                ButtonField bt1 = new ButtonField(search.getButtons(), "保存", "status", "save");
                // Save is a plain button that posts through saveTran to modifyHead, so it does not
                // submit the form.
                bt1.setType("button").setOnclick("saveTran('TFrmTranPY.modifyHead', this)");
                new ButtonField(search.getButtons(), "生效", "status", "1");
                new ButtonField(search.getButtons(), "作废", "status", "-1").setType("button").setOnclick("cancelAlter(this)");
            } else {
                header.setPageTitle("查看调价通知单");
                ButtonField bt4 = new ButtonField(search.getButtons(), "撤销", "status", "0");
                bt4.setCSSClass_phone("revoke");
                // A voided notice (-1) keeps no revoke button, so it offers no status action.
                if (status == -1) {
                    search.getButtons().remove(bt4);
                }
            }
            // readAll returns the pressed button, or null when the page is only being displayed.
            ButtonField submit = search.readAll();
            // The form fields are filled from the downloaded head after reading the request.
            search.setRecord(dataOut.head());

            if (submit != null) {
                // The button data is the target status, so 生效 sends 1 and 撤销 sends 0.
                int updateStatus = Integer.valueOf(submit.getData());
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo);
                headIn.setValue("Status_", updateStatus);

                ServiceSign svr2 = CrmServices.TAppTranPY.update_status.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "Status_", updateStatus));
                if (svr2.isFail()) {
                    // Success and failure both redirect back to this page, which then shows the
                    // stored msg.
                    buff.setValue("msg", String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                    return new RedirectPage(this, "TFrmTranPY.modify");
                }
                buff.setValue("msg", String.format("单据%s成功！", submit.getName()));
                return new RedirectPage(this, "TFrmTranPY.modify");
            } else {
                DataGrid grid = new DataGrid(search);
                grid.setId("grid");
                grid.setDataSet(dataOut);
                // Up to 500 detail rows appear per grid page.
                grid.getPages().setPageSize(500);
                grid.setOwner(jspPage.getContent());

                // Detail columns read It_, PartCode_, PriceType_, OldPrice_, NewPrice_ and Remark_
                // from each downloaded row.
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                RadioField col2 = new RadioField(grid, "价格类型 ", "PriceType_", 4);
                // The four labels are the options offered for PriceType_.
                col2.add("进货价", "出厂价", "批发价", "零售价");
                col2.setAlign("center");

                DoubleField col3 = new DoubleField(grid, "原售价 ", "OldPrice_");
                DoubleField col4 = new DoubleField(grid, "现售价 ", "NewPrice_");
                DoubleField col5 = new DoubleField(grid, "调整额 ", "DiffPrice_");
                // 调整额 = 现售价 - 原售价
                col5.createText((record, html) -> {
                    // The stored DiffPrice_ is not printed; the value is recomputed per row, so an
                    // old price of 10 and a new price of 12.5 print 2.5.
                    double newPrice = record.getDouble("NewPrice_");
                    double oldPrice = record.getDouble("OldPrice_");
                    double diffPrice = newPrice - oldPrice;
                    html.print(String.valueOf(diffPrice));
                });
                StringField col6 = new StringField(grid, "备注 ", "Remark_", 12);

                // Phone clients get a compact layout of two fields per table line.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col2, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
                // 提示消息
                String msg = buff.getString("msg");
                // Clearing msg after showing it keeps the message from reappearing on the next
                // load.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Ajax endpoint; it writes a ResultMessage straight to the response and returns null, so no
     * page is rendered.
     */
    public IPage modifyHead() throws Exception {
        ResultMessage rm = new ResultMessage();
        String json = this.getRequest().getParameter("data");
        DataSet dataOut = new DataSet();
        // The posted data parameter is JSON from the page script, and only its head values are
        // used below.
        dataOut.setJson(json);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranPY.class.getSimpleName() + ".modify")) {
            // 接收参数
            String tbNo = buff.getString("tbNo");

            // Stops with a message when the buffer holds no notice number from an earlier modify
            // visit.
            DataValidateException.stopRun("缓存出错，找不到通知单号！", "", tbNo);

            ServiceSign svr = CrmServices.TAppTranPY.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));

            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut1 = svr.dataOut();
            // Posted head values overwrite the downloaded head, while the detail rows stay as
            // downloaded.
            dataOut1.head().copyValues(dataOut.head());
            DataSet dataIn = new DataSet();
            // The modify service gets a fresh DataSet holding the downloaded rows and the merged
            // head.
            dataIn.appendDataSet(dataOut1);
            dataIn.head().copyValues(dataOut1.head());

            ServiceSign svr1 = CrmServices.TAppTranPY.modify.callLocal(this, dataIn);
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                this.getResponse().getWriter().print(rm);
                return null;
            } else {
                // The result flag is set only on success, which the page script can check.
                rm.setResult(true);
                rm.setMessage("保存成功！");
                this.getResponse().getWriter().print(rm);
            }
        }
        return null;
    }

    /**
     * Routes the requested function id through the base form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
