/*
 * Serves the member customer archive: a searchable customer list, pages to add and edit a
 * customer, pages to manage a customer's responsible salespeople, bulk Excel import with
 * downloadable results, bulk effective/revoke and enable/disable toggles, and a map of member
 * positions. Each public method is a page action reached by a URL such as TFrmCusInfo1.modify.
 * Each one reads request parameters, calls CRM or PDM services through callLocal, and then either
 * renders a page or redirects. Pages hand state to one another through per-user MemoryBuffer
 * entries: the "TFrmCusInfo1.Save" buffer carries the one-shot "msg" and the chosen "objType", and
 * the "TFrmCusInfo1.importExcel" buffer holds the import results that resultExport later streams.
 * Actions that change data write a message into a buffer and redirect, and the target page shows
 * that message once and then blanks it.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.local.amap.AMapInfo;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.write.WriteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import site.obvoro.common.admin.options.corp.EnableCustomerCare;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Cussales;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusInfoRecord;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.mall.bo.ShopPlatformDiaoyou;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.LinkBothField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.amap.UIHotMap;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.crm.forms.TFrmMoveCategory;

/**
 * Registered as a web form of the Crm module and guarded by the other.vipcard.manage permission.
 * Prototype scope means each lookup of this bean yields a new instance.
 */
@Webform(module = "Crm", name = "会员档案管理", group = MenuGroupEnum.日常操作)
@Permission("other.vipcard.manage")
@Component
@Scope("prototype")
public class TFrmCusInfo1 extends CustomForm {
    /**
     * Code prefix that marks category nodes. Rows in the list download whose Code_ starts with it
     * become category links instead of grid rows. It is also the fallback value of the
     * category-control search option, and it is posted as the PCode hidden field.
     */
    private static final String ObjCusType = "1001";

    /**
     * Builds the customer list. Values from the search form decide the filter row headIn sent to
     * TAppCusInfo1.Download. Category rows in the result are moved out into links above the grid,
     * and the remaining customers fill a grid with select boxes, price level, status and links.
     * Toolbar actions, import and export are added only while in-use customers are listed.
     */
    @Override
    public IPage execute() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmCusInfo1.append");

        // The Save buffer is shared with updateStatus, append, modify and stopOrEable. On this
        // page it stores the chosen objType and supplies the one-shot msg shown near the end.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusInfo1.Save")) {
            jspPage.addScriptFile("js/base/customer/TFrmCusInfo1.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // A default limit of 500 rows is seeded into the search row before the request is
            // read.
            DataRow dataIn = new DataRow();
            dataIn.setValue("MaxRecord_", 500);
            search.action("TFrmCusInfo1").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the secondary filters are hidden by default. Other clients can choose to
            // show them and get a PC-specific template. The display value is applied to the
            // salesperson, price, effective and disable blocks below.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("searchText").autofocus(true).maxRecord("MaxRecord_"));
            // The date range, customer type and category-control filters exist only off the phone.
            // On phones their variables below stay null, which keeps them out of headIn.
            if (!getClient().isPhone()) {
                search.addBlock(formStyle.getDateRange("建档日期", "dateFrom", "dateTo").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                search.addBlock(formStyle.getString("客户类别", "cusType"));
                // The "enable" choice of the category filter takes its code from the objType
                // request parameter, so a drilled-into category stays selectable. A missing or
                // blank parameter falls back to ObjCusType.
                final String requestType = getRequest().getParameter("objType");
                final String newType = (requestType != null && !"".equals(requestType.trim())) ? requestType : ObjCusType;
                search.addBlock(formStyle.getString("分类授权管控", "objType").toMap("", "不启用").toMap(newType, "启用"));
            }
            search.addBlock(formStyle.getCodeName("责任业务", "salesCode", DialogConfig.showsalesmanDialog())).display(display);
            search.addBlock(formStyle.getString("取价设置", "outUPLevel").toMap("", "所有取价").toMap("1", "零售价").toMap("2", "会员价")).display(display);
            search.addBlock(formStyle.getString("生效状态", "fnl").toMap("", "所有客户").toMap("1", "已生效").toMap("0", "未生效")).display(display);
            search.addBlock(formStyle.getString("使用状态", "disable").toMap("0", "使用中").toMap("1", "已停用")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            FastDate dateFrom = null, dateTo = null;
            String cusType = null, objType = null;
            String searchText = search.dataRow().getString("searchText");
            UrlMenu urlParent = null;
            if (!getClient().isPhone()) {
                if (search.dataRow().hasValue("dateFrom")) {
                    dateFrom = new FastDate(search.dataRow().getString("dateFrom"));
                }
                if (search.dataRow().hasValue("dateTo")) {
                    dateTo = new FastDate(search.dataRow().getString("dateTo"));
                }

                cusType = search.dataRow().getString("cusType");
                objType = search.dataRow().getString("objType");
                // Category codes grow by four characters per level. A code longer than four
                // therefore gets a "return to parent" link that drops the last four characters;
                // for example, 10010002 leads back to 1001. The link submits updateBuff so the
                // parent code is stored as well.
                if (!(objType == null || "".equals(objType)) && objType.length() > 4) {
                    urlParent = new UrlMenu(null);
                    urlParent.setName("返回上级");
                    urlParent.setUrl(String.format("TFrmCusInfo1?%s=%s&submit=updateBuff", "objType", objType.substring(0, objType.length() - 4)));
                }
            }
            String salesCode = search.dataRow().getString("salesCode");
            String outUPLevel = search.dataRow().getString("outUPLevel"); //1:零售价
            String fnl = search.dataRow().getString("fnl");  //1：生效

            // An empty disable filter counts as 0, so the default view lists in-use customers.
            String disable = search.dataRow().getString("disable");
            if ("".equals(disable)) {
                disable = "0";
            }
            // The effective (1) and revoke (0) buttons call updateFinish with the target status.
            // The check-all control targets the checkBoxName boxes, which the grid renders only in
            // this same in-use view.
            if ("0".equals(disable)) {
                footer.addButton("生效", "javascript:updateFinish('1')");
                footer.addButton("撤销", "javascript:updateFinish('0')");
                footer.setCheckAllTargetId("checkBoxName");
            }
            // SalesMode_ is fixed at 1 for every list query. A MaxRecord_ of 0 falls back to 500.
            DataRow headIn = new DataRow();
            headIn.setValue("SalesMode_", 1);
            int maxRecord = search.dataRow().getInt("MaxRecord_");
            headIn.setValue("MaxRecord_", maxRecord == 0 ? 500 : maxRecord);
            // An fnl of 0 or 1 filters on Final_. Any other value, including empty, sends no
            // Final_, so both states come back.
            if ("0".equals(fnl)) {
                headIn.setValue("Final_", false);
            } else if ("1".equals(fnl)) {
                headIn.setValue("Final_", true);
            }

            String pageno = getRequest().getParameter("pageno");
            String submit = getRequest().getParameter("submit");
            // Filters are applied only after an explicit submit or a page change. A first visit
            // with neither parameter sends only CusViewTop_ true instead of the filters.
            if (!(submit == null || "".equals(submit)) || !(pageno == null || "".equals(pageno))) {
                // updateBuff is the submit value used by the category links. Following one stores
                // the chosen objType in the Save buffer, where append later reads it for new
                // customers.
                if ("updateBuff".equals(submit)) {
                    buff.setValue("objType", objType);
                }
                if (!(dateFrom == null || "".equals(dateFrom.toString()))) {
                    headIn.setValue("AppDate_From", dateFrom);
                }
                if (!(dateTo == null || "".equals(dateTo.toString()))) {
                    headIn.setValue("AppDate_To", dateTo);
                }
                if (!(salesCode == null || "".equals(salesCode))) {
                    headIn.setValue("SalesCode_", salesCode);
                }
                if (!(cusType == null || "".equals(cusType))) {
                    headIn.setValue("CusType_", cusType);
                }
                // A non-empty price level is sent as an integer; for example, "2" becomes 2.
                if (!"".equals(outUPLevel)) {
                    headIn.setValue("OutUPLevel_", Integer.parseInt(outUPLevel));
                }
                if (!(objType == null || "".equals(objType))) {
                    headIn.setValue("ObjType_", objType);
                }
                // Disable_ is sent on every filtered query. It is false for 0 and true for any
                // other value, such as 1.
                if ("0".equals(disable)) {
                    headIn.setValue("Disable_", false);
                } else {
                    headIn.setValue("Disable_", true);
                }
                //判断是否输入查询关键字
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
            } else {
                headIn.setValue("CusViewTop_", true);
            }

            //搜索条件查询
            ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this, headIn);
            // A failed download ends the page early with the service message, before any grid,
            // toolbar or buffer message is added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.size() == 0) {
                //如果没有符合条件的数据
                if (submit != null && !"".equals(searchText)) {
                    String msg = String.format("找不到【%s】，请重新查询，或直接<a href=\"TFrmCusInfo.append?text=%s\">建立此客户</a>！",
                            HtmlUtils.htmlEscape(searchText), URLEncoder.encode(searchText, StandardCharsets.UTF_8));
                    jspPage.setMessageHtml(msg);
                }
            }
            // 分类节点显示为链接，并从表格数据中移除
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            dataOut.first();
            while (dataOut.fetch()) {
                if (dataOut.getString("Code_").startsWith(ObjCusType)) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("ShortName_"));
                    url.setUrl(String.format("TFrmCusInfo1?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            // The parent link is added to the same box, after the child category links.
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }

            //数据表格
            if (dataOut.size() > 0) {

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");

                // These hidden fields are posted with form2. newStatus is the parameter
                // updateStatus reads as the target state, and PCode and categoryTag travel along
                // with the same form.
                form2.addHidden("newStatus", "0");
                form2.addHidden("PCode", ObjCusType);
                form2.addHidden("categoryTag", "cus1");
                DataGrid grid = jspPage.createGrid(form2, dataOut);

                AbstractField select = null;
                // The select column exists only in the in-use view, matching the effective/revoke
                // buttons added earlier.
                if ("0".equals(disable)) {
                    select = new StringField(grid, "选择", "checkbox", 2);
                    select.setAlign("center");
                    select.setShortName("");
                    select.createText((dataRow, html) -> {
                        // Each checkbox value packs the code and the current state as
                        // Code_=Final_, for example C001=true. updateStatus splits it on "=" to
                        // refuse repeated operations.
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s=%s\"/>", dataRow.getString("Code_"), dataRow.getString("Final_"));
                    });
                }

                ItField it = new ItField(grid);
                AbstractField col1 = new LinkBothField(grid, "客户简称", "ShortName_", "VineCorp_").setShortName("");
                // The short-name link opens the CusInfo page with the customer code, and passes
                // this form's class name as the url parameter.
                col1.createUrl((record, linkUrl) -> {
                    linkUrl.setSite("CusInfo");
                    linkUrl.putParam("code", record.getString("Code_"));
                    linkUrl.putParam("url", this.getClass().getSimpleName());
                });

                // The five labels follow the 0-to-4 price numbering listed on the import page:
                // factory, wholesale, retail, purchase, member.
                RadioField col3 = new RadioField(grid, "取价设置", "OutUPLevel_", 6);
                col3.setAlign("center");
                col3.add("出厂价", "批发价", "零售价", "进货价", "会员价");

                StringField col5 = new StringField(grid, "主责业务", "SalesName_", 6);

                DoubleField col6 = new DoubleField(grid, "折扣率", "Discount_", 4);
                DoubleField col7 = new DoubleField(grid, "应收账款", "ARAmount", 4);

                StringField col4 = new StringField(grid, "状态", "Final_", 3);
                // Final_ is rendered as text, "effective" when true and "not effective" otherwise,
                // instead of the raw boolean.
                col4.createText((dataRow, html) -> {
                    if (dataRow.getBoolean("Final_")) {
                        html.print("已生效");
                    } else {
                        html.print("未生效");
                    }
                });

                DoubleField col8 = new DoubleField(grid, "会员数量", "CardNum_");
                OperaField opera1 = new OperaField(grid, "查看", 3);
                opera1.setShortName("");
                // View opens modify for the row's customer code.
                opera1.createUrl((rs, linkUrl) -> {
                    linkUrl.setSite("TFrmCusInfo1.modify");
                    linkUrl.putParam("code", rs.getString("Code_"));
                });

                OperaField opera2 = new OperaField(grid, "操作", 4);
                opera2.setShortName("");
                opera2.setValue("会员明细");
                // Member details opens TFrmVipCard filtered by this customer's code.
                opera2.createUrl((rs, linkUrl) -> {
                    linkUrl.setSite("TFrmVipCard");
                    linkUrl.putParam("cusCode", rs.getString("Code_"));
                });

                // Phones get an explicit three-line layout. Other clients keep the grid's own
                // column order.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col1, opera2);
                    grid.addLine().addItem(col3, col7).setTable(true);
                    grid.addLine().addItem(col4, col8).setTable(true);
                }
            } else if (getClient().isPhone()) {
                new UINoData(jspPage.getContent());
            }

            //帮助按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Attaches this form's help entry to the toolbar.
            PageHelp.get(toolbar, "TFrmCusInfo1");

            // Related operations, import and export links are added only while in-use customers
            // are listed.
            if ("0".equals(disable)) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("相关操作");
                // Category control is offered only while viewing inside a category. It posts the
                // page form to moveCategory, which hands off to TFrmMoveCategory.
                if (objType != null && objType.startsWith(ObjCusType)) {
                    section3.addUrl().setName("分类授权管控").setSite("javascript:postForm('TFrmCusInfo1.moveCategory')");
                }
                section3.addUrl().setName("增加会员（默认零售）").setSite("TFrmVipCard.appendDef");
                // The extra statistics links appear only when the current corporation is in the
                // list returned by ShopPlatformDiaoyou.getCorpList for this session.
                if (ShopPlatformDiaoyou.getCorpList(this.getSession()).contains(this.getCorpNo())) {
                    section3.addUrl().setName("会员防伪验证统计").setSite("TFrmUserAuthenticity");
                    section3.addUrl().setName("每日防伪验证统计").setSite("FrmAuthenticityStat");
                    section3.addUrl().setName("钓友积分统计").setSite("FrmVipIntegral");
                    section3.addUrl().setName("钓友装备统计").setSite("FrmVipMaterial");
                    section3.addUrl().setName("钓友区域统计").setSite("FrmVipCardAreaReport");
                    section3.addUrl().setName("钓友登录统计").setSite("FrmVipLoginHistory");
                    section3.addUrl().setName("钓友活动管理").setSite("FrmVipActivityInfo");
                }
                UISheetUrl section4 = new UISheetUrl(toolbar);
                section4.setCaption("导入Excel");
                UrlRecord url4 = section4.addUrl();
                url4.setSite("TFrmCusInfo1.importExcel");
                url4.setName("+批次导入客户");

                // The export link carries the id and export key of the download call that produced
                // this list, which ties the export to this query.
                UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
                UrlRecord url5 = section5.addUrl();
                url5.setName("导出到XLS");
                url5.setSite("TFrmCusInfo1.export");
                url5.putParam("service", svr.id());
                url5.putParam("exportKey", svr.getExportKey());
            }

            // Messages left by redirecting actions are shown once. Reading msg and then blanking
            // it keeps the message from reappearing on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the list URL with submit set, the Save buffer name and this action's name to
     * ExportExcelQueue, which builds the export page.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCusInfo1?submit=true",
                "TFrmCusInfo1.Save", "TFrmCusInfo1.export");
    }

    /**
     * moveCategory, appendCusObject and deleteCusObject pass straight to a TFrmMoveCategory bean.
     * Category handling lives there, while the URLs stay under this form.
     */
    public IPage moveCategory() throws Exception {
        TFrmMoveCategory obj = Application.getBean(TFrmMoveCategory.class);
        return obj.execute();
    }

    public IPage appendCusObject() {
        TFrmMoveCategory obj = Application.getBean(TFrmMoveCategory.class);
        return obj.appendCusObject();
    }

    public IPage deleteCusObject() {
        TFrmMoveCategory obj = Application.getBean(TFrmMoveCategory.class);
        return obj.deleteCusObject();
    }

    /**
     * Applies the bulk effective/revoke action. Each posted checkbox value has the form
     * Code_=Final_. The whole batch is refused if any item already has the requested state; for
     * example, C001=true with newStatus 1 is refused. Otherwise, one row per customer with the new
     * Final_ goes to update_CusInfo, and the outcome is left in the Save buffer for the list page.
     */
    public IPage updateStatus() {
        String[] cusCodes = getRequest().getParameterValues("checkBoxName");
        String newStatus = getRequest().getParameter("newStatus");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusInfo1.Save")) {
            // With nothing ticked, the action stores a prompt and returns to the list without
            // calling the service.
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", "您未选中任何一个客户，请您先选择一个客户再执行生效或者撤销！");
                return new RedirectPage(this, "TFrmCusInfo1");
            }
            DataSet dataIn = new DataSet();
            for (String cusCode : cusCodes) {
                String[] arr = cusCode.split("=");
                // This check runs while the input is still being built. One repeated item
                // therefore cancels the whole batch, not just that item, and nothing is sent.
                if ("true".equals(arr[1]) && "1".equals(newStatus)) {
                    buff.setValue("msg", "不允许重复生效已生效的客户资料！");
                    return new RedirectPage(this, "TFrmCusInfo1");
                } else if ("false".equals(arr[1]) && "0".equals(newStatus)) {
                    buff.setValue("msg", "不允许重复撤销未生效的客户资料！");
                    return new RedirectPage(this, "TFrmCusInfo1");
                }
                dataIn.append();
                dataIn.setValue("Code_", arr[0]);
                // Any newStatus other than 1 is treated as revoke and sets Final_ to false.
                if ("1".equals(newStatus)) {
                    dataIn.setValue("Final_", true);
                } else {
                    dataIn.setValue("Final_", false);
                }

            }

            // One service call covers all selected customers. Its failure message or a success
            // message goes to the buffer, and the list shows it after the redirect.
            ServiceSign svr = CrmServices.TAppCusInfo1.update_CusInfo.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusInfo1");
            } else {
                if ("1".equals(newStatus)) {
                    buff.setValue("msg", "执行生效操作成功！");
                } else {
                    buff.setValue("msg", "执行撤销操作成功！");
                }
            }
        }
        return new RedirectPage(this, "TFrmCusInfo1");
    }

    /**
     * Lists the responsible salespeople of one customer from SvrCusSales.download. Each row has a
     * delete link, and the page has an add button that carries the customer code. This page has
     * its own buffer, and deleteSales writes its message into that buffer before redirecting back
     * here.
     */
    public IPage registResbusiness() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo1.modify", "修改客户资料");
        header.setPageTitle("设置责任业务");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("责任业务主要用于设置指定的业务人员管理客户，便于业务上的分类和管理");
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url1 = section1.addUrl();
        url1.setName("主责业务统计");
        url1.setSite("TSchCurrentSale04");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusInfo1.registResbusiness")) {
            // cusCode is read through this page's buffer. deleteSales redirects here with no
            // parameters.
            String cusCode = jspPage.getValue(buff, "cusCode");

            UIFooter footer = jspPage.getFooter();
            // The add button passes the customer as code, the key appendSales reads.
            footer.addButton("增加", String.format("TFrmCusInfo1.appendSales?code=%s", cusCode));

            ServiceSign svr = PdmServices.SvrCusSales.download.callLocal(this,
                    DataRow.of("CusCode", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // An empty result still renders the empty grid, along with a notice.
            if (dataOut.eof()) {
                jspPage.setMessage("该客户当前还没有责任业务！");
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField col1 = new StringField(grid, "层级", "Level_", 4);
            col1.setShortName("");

            StringField col2 = new StringField(grid, "业务代码", "SalesCode_", 4);
            // Both this column and the one above read SalesCode_. One shows the raw code, and the
            // UserField pairs it with SalesName_.
            UserField col3 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");

            StringField col4 = new StringField(grid, "备注信息", "Remark_", 4);
            UserField col5 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
            DateTimeField col6 = new DateTimeField(grid, "更新日期", "UpdateDate_", 4);
            col6.setShortName("");
            UserField col7 = new UserField(grid, "建档人员", "AppUser_", "AppName");
            DateTimeField col8 = new DateTimeField(grid, "建档日期", "AppDate_", 4);
            col8.setShortName("");

            OperaField col9 = new OperaField(grid);
            col9.setValue("删除");
            col9.setShortName("");
            // The delete link takes the salesperson and customer codes from the row itself, so
            // deleteSales needs no buffer lookup for them.
            col9.createUrl((record, linkUrl) -> {
                linkUrl.setSite("TFrmCusInfo1.deleteSales");
                linkUrl.putParam("salesCode", record.getString("SalesCode_"));
                linkUrl.putParam("cusCode", record.getString("CusCode_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, col3, col9);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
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
     * Shows and handles the add-salesperson form. The customer's current salespeople are
     * downloaded first. The highest Level_ among them, or a larger level parameter, plus one
     * becomes the suggested level. On submit it checks the level and the salesperson, refuses a
     * salesperson already attached, appends one row through SvrCusSales.append, and stays on the
     * page so more can be added.
     */
    public IPage appendSales() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo1.modify", "修改客户资料");
        header.addLeftMenu("TFrmCusInfo1.registResbusiness", "设置责任业务");
        header.setPageTitle("增加责任业务");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("增加责任业务");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusInfo1.appendSales")) {
            String cusCode = jspPage.getValue(buff, "code");
            DataSet ds = new DataSet();
            getDataSet(ds, cusCode);

            // The level starts from the level parameter, or 0 if it is missing or not numeric, and
            // is raised to the highest existing Level_. For example, existing levels 1 and 3 with
            // no parameter suggest 4.
            int level = Utils.strToIntDef(getRequest().getParameter("level"), 0);
            ds.first();
            while (ds.fetch()) {
                if (ds.getInt("Level_") > level) {
                    level = ds.getInt("Level_");
                }
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo1.appendSales");
            form.setId("appendSales");

            StringField fdLevel = new StringField(form, "层级", "Level_");
            fdLevel.setShowStar(true);
            form.current().setValue(fdLevel.getField(), level + 1);

            CodeNameField fdSalesCode = new CodeNameField(form, "业务人员", "SalesCode_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            // The salesperson field is read-only, so a value arrives only through the salesman
            // dialog.
            fdSalesCode.setReadonly(true);

            StringField fdRemark = new StringField(form, "备注", "Remark_");

            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String cmd_opera = getRequest().getParameter("opera");
            // Without opera the request is a plain view, so validation and saving are skipped.
            if (cmd_opera == null) {
                return jspPage;
            }

            String salesCode = getRequest().getParameter("SalesCode_");
            String remark = fdRemark.getString();
            // After a submit the level is re-read from the posted field, and 0 is refused.
            level = fdLevel.getInt();
            if (level == 0) {
                jspPage.setMessage("业务人员的层级不能为空！");
                return jspPage;
            }

            if ("".equals(salesCode)) {
                jspPage.setMessage("业务人员不能为空，请您选择一个业务人员！");
                return jspPage;
            }
            // The duplicate check uses the list downloaded at the top of this call. A salesperson
            // already attached is refused before any service call.
            if (ds.locate("SalesCode_", salesCode)) {
                jspPage.setMessage("您已添加过该业务人员，无需重复添加！");
                return jspPage;
            }

            DataSet dataIn = new DataSet();
            dataIn.append()
                    .setValue("CusCode_", cusCode)
                    .setValue("Level_", level)
                    .setValue("SalesCode_", salesCode)
                    .setValue("Source_", Cussales.CusSalesSource.业务人员)
                    .setValue("Remark_", remark);

            ServiceSign svr = PdmServices.SvrCusSales.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
            } else {
                jspPage.setMessage("业务人员添加成功，您可以继续添加或返回！");
            }
        }
        return jspPage;
    }

    /**
     * Removes one salesperson from a customer and redirects to registResbusiness. The result is
     * left in that page's buffer so it is shown there once.
     */
    public IPage deleteSales() throws WorkingException {
        String salesCode = getRequest().getParameter("salesCode");
        String cusCode = getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusInfo1.registResbusiness")) {
            ServiceSign svr = PdmServices.SvrCusSales.delete.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "SalesCode_", salesCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusInfo1.registResbusiness");
            } else {
                buff.setValue("msg", String.format("责任业务%s删除成功！", salesCode));
            }
        }
        return new RedirectPage(this, "TFrmCusInfo1.registResbusiness");
    }

    /**
     * Appends the customer's salesperson rows to the caller's DataSet and returns that same set. A
     * failed download is raised as WorkingException rather than shown as a page message.
     */
    private DataSet getDataSet(DataSet ds, String cusCode) throws WorkingException {
        ServiceSign svr = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        } else {
            ds.appendDataSet(svr.dataOut());
        }
        return ds;
    }


    /**
     * Shows and saves the new-customer form. Without insert rights on sell.base.manage, it
     * redirects to the list with a message. On submit, the fields plus fixed values (SalesMode_ 1,
     * CNY, empty SalesArea_ and VineCorp_, and objType from the Save buffer) go to
     * TAppCusInfo1.Append. Success redirects to modify for the new code.
     */
    public IPage append() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加客户资料");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();
        url.setName("信用额度设置");
        url.setSite("TFrmCusCreditLimit");
        UrlRecord url1 = section1.addUrl();
        url1.setName("未下单客户榜");
        url1.setSite("TSchDistributor_5");

        // Two buffers are open here. Save supplies msg and the current objType, while the buffer
        // named after the form supplies showCusType for the preset price level.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusInfo1.Save");
             MemoryBuffer buffSelect = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "TFrmCusInfo1")) {
            String showCusType = buffSelect.getString("showCusType");
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode(html -> html.print("page_main();"));

            // The refusal message is written to Save so that the list page, reached by the
            // redirect, can show it.
            if (!SecurityPolice.check(this, "sell.base.manage", "insert")) {
                buff.setValue("msg", "您没有增加权限，请您与管理员联系！");
                return new RedirectPage(this, "TFrmCusInfo1");
            }
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo1.append");
            form.setId("append");

            StringField fdShortName = new StringField(form, "客户简称", "ShortName_");
            fdShortName.setShowStar(true);
            fdShortName.setPlaceholder("必填项，不允许为空");
            fdShortName.setMark(new UIText().setText("根据客户类型，企业客户可填写企业名称、个人客户可直接填写客户姓名"));

            StringField fdName = new StringField(form, "客户全称", "Name_");

            StringField fdContact = new StringField(form, "主要联系人", "Contact_");
            fdContact.setMark(new UIText().setText("在此处填写主要联系人姓名"));
            StringField fdTel1 = new StringField(form, "电话号码", "Tel1_");
            StringField fdMobile = new StringField(form, "手机号码", "Mobile_");
            fdMobile.setShowStar(true);

            fdMobile.setMark(new UIText().setText("新建零售客户时，系统会同时建立一个同名的零售会员，为了方便系统管理，请务必填写手机号码，谢谢合作！"));
            StringField fdEmail = new StringField(form, "电子邮箱", "Email_");
            OptionField fdPayType = new OptionField(form, "付款类别", "PayType_");
            fdPayType.copyValues(Tranb2h.PayTypeEnum.values());

            //省市区县街道
            BaseArea base = Application.getBean(BaseArea.class);

            OptionField fdArea1 = new OptionField(form, "省份", "Area1_");

            // Province options come from the fixed key Area1_. An empty result leaves the province
            // list empty, and the empty province value stops the cascade.
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                }
            }

            OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
            OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
            OptionField fdArea4 = new OptionField(form, "街道", "Area4_");

            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                }
            }

            if (!"".equals(fdArea2.getString())) {
                List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                }
            }

            if (!"".equals(fdArea3.getString())) {
                String code1 = String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString());
                List<String> area4 = base.getBaseArea(code1);
                for (String area : area4) {
                    fdArea4.put(area, area);
                }
            }

            TextAreaField fdArea5 = new TextAreaField(form, "详细地址", "Area5_");
            StringField fdDiscount = new StringField(form, "折扣率", "Discount_");
            fdDiscount.setMark(new UIText().setText("修改此栏位后，将影响后续新开的销售订单、销售单等单据的取价，请您务必小心！"));
            // New customers start with discount 1.
            form.current().setValue(fdDiscount.getField(), "1");
            StringField fdCusType = new StringField(form, "客户类别", "CusType_");
            StringField fdFax = new StringField(form, "传真号码", "Fax_");

            StringField fdFreightWay = new StringField(form, "货运方式", "FreightWay_");
            OptionField fdOutUPLevel = new OptionField(form, "销货价设置", "OutUPLevel_");
            fdOutUPLevel.put("2", "零售价");
            fdOutUPLevel.put("4", "会员价");
            fdOutUPLevel.setMark(new UIText()
                    .setText("选项前面的数字是可以替代该栏位的编号，在批次导入客户资料时可以在该栏位直接输入对应编号。"
                            + " 如该客户若是属于代理商则选择“出厂价”编号为0，专卖店/批发商选择“批发价”编号为1，零售客户选择“零售价”编号为2，"
                            + "若要设置为进货价（编号3），您需要有进货价的修改权限才可以 （普及版用户没有出厂价和批发价选项）"));
            // showCusType from the form's buffer presets the price level: 1 selects code 1 and 2
            // selects code 2. Any other value leaves it unset.
            if ("1".equals(showCusType)) {
                form.current().setValue(fdOutUPLevel.getField(), "1");
            } else if ("2".equals(showCusType)) {
                form.current().setValue(fdOutUPLevel.getField(), "2");
            }

            StringField fdInitAmount = new StringField(form, "期初应收账款", "InitAmount_");
            // The initial receivable is preset to 0 and made read-only, yet its value is still
            // sent with the save below.
            form.current().setValue(fdInitAmount.getField(), "0");
            fdInitAmount.setMark(new UIText().setText("新增该客户资料，若还有该客户的应收账款，请填写。若为此客户的预存款则，以负数填写，若为欠款，则以正数填写。填写完成后，"
                    + " 需要到【基本资料】模组下的【财务期初录入】程式进行生效。生效后，即在【销售对账单】显示为该客户的“应收账款”。"));
            fdInitAmount.setReadonly(true);

            StringField fdVineCorp = new StringField(form, "企业编号", "VineCorp_");
            fdVineCorp.setReadonly(true);
            StringField fdERPCode = new StringField(form, "ERP客户代码", "ERPCode_");
            StringField fdERPSalesCode = new StringField(form, "ERP业务代码", "ERPSalesCode_");

            TextAreaField fdRemark = new TextAreaField(form, "备注", "Remark_");

            BooleanField fdGetLastUP = new BooleanField(form, "销货时，取上次交易价", "GetLastUP_");
            BooleanField fdPayForFast = new BooleanField(form, "允许代收其它客户款项", "PayForFast_");
            fdPayForFast.setMark(new UIText().setText("若此项勾选表示此客户为“代收企业”，可代收其他客户的货款。如在做A客户的销售单，"
                    + " A客户的款可选择该B客户为代收方，则B客户的应收账款增加。"));

            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            // opera marks a submit. A plain view returns the form without saving.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            } else {
                DataRow headIn = new DataRow();
                headIn.setValue("ShortName_", fdShortName.getString());
                headIn.setValue("Name_", fdName.getString());
                headIn.setValue("Contact_", fdContact.getString());
                headIn.setValue("Mobile_", fdMobile.getString());
                headIn.setValue("Tel1_", fdTel1.getString());

                headIn.setValue("Fax_", fdFax.getString());
                headIn.setValue("Email_", fdEmail.getString());
                headIn.setValue("PayType_", fdPayType.getString());

                headIn.setValue("InitAmount_", fdInitAmount.getDouble());

                headIn.setValue("Remark_", fdRemark.getString());
                headIn.setValue("OutUPLevel_", fdOutUPLevel.getInt());
                headIn.setValue("FreightWay_", fdFreightWay.getString());
                headIn.setValue("CusType_", fdCusType.getString());
                headIn.setValue("ERPCode_", fdERPCode.getString());
                headIn.setValue("ERPSalesCode_", fdERPSalesCode.getString());
                headIn.setValue("Discount_", fdDiscount.getDouble());

                headIn.setValue("Area1_", fdArea1.getString());
                headIn.setValue("Area2_", fdArea2.getString());
                headIn.setValue("Area3_", fdArea3.getString());
                headIn.setValue("Area4_", fdArea4.getString());
                headIn.setValue("Area5_", fdArea5.getString());
                headIn.setValue("SalesMode_", 1);
                headIn.setValue("SalesArea_", "");
                headIn.setValue("VineCorp_", "");
                headIn.setValue("Currency_", "CNY");
                headIn.setValue("GetLastUP_", fdGetLastUP.getBoolean());
                headIn.setValue("PayForFast_", fdPayForFast.getBoolean());
                // objType comes from the Save buffer. A customer created after browsing into a
                // category is therefore sent with that category code.
                headIn.setValue("ObjType_", jspPage.getValue(buff, "objType"));
                // The short name is checked after headIn is built but before the service call. An
                // empty name returns the form with a message and saves nothing.
                if ("".equals(fdShortName.getString())) {
                    jspPage.setMessage("客户简称不能为空！");
                    return jspPage;
                }
                ServiceSign svr = CrmServices.TAppCusInfo1.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                } else {
                    // The service returns the new customer code in its head, and that code is used
                    // to open the edit page.
                    String newCusCode = svr.dataOut().head().getString("Code_");
                    return new RedirectPage(this, String.format("TFrmCusInfo1.modify?code=%s", newCusCode));
                }
            }
        }
    }

    /**
     * Shows and saves the edit form for one customer. The entity's Final_ decides the rights: an
     * effective customer needs both update and finish on other.vipcard.manage, otherwise update
     * alone is enough. The record from TAppCusInfo1.Download prefills every field. On submit, the
     * posted fields plus kept values go to Modify, and success redirects back here with a message
     * in the Save buffer.
     */
    public IPage modify() throws WorkingException, UserNotFindException, CusNotFindException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改客户资料");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusInfo1.Save")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmCusInfo_modify-2.js");
            // code is read through the Save buffer. The redirect after saving has no parameters.
            String code = jspPage.getValue(buff, "code");
            if (code == null || "".equals(code)) {
                jspPage.setMessage("客户代码不允许为空!");
                return jspPage;
            }
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            
            // A customer code with no entity throws CusNotFindException out of the page rather
            // than showing a message.
            boolean fnl = cl.get(code)
                    .orElseThrow(() -> new CusNotFindException(code))
                    .getFinal_();

            // Without rights the form still renders, with a message explaining why.
            // modifyCompetence later hides Save and the enable/disable button, and it is passed to
            // the page script.
            boolean modifyCompetence = false;
            if (fnl) {
                if (SecurityPolice.check(this, "other.vipcard.manage", "update")
                        && SecurityPolice.check(this, "other.vipcard.manage", "finish")) {
                    modifyCompetence = true;
                } else {
                    jspPage.setMessage("该客户已生效，您没有审核与修改权限，所以无法修改，若要修改，请与管理员联系！");
                }
            } else {
                if (SecurityPolice.check(this, "other.vipcard.manage", "update")) {
                    modifyCompetence = true;
                } else {
                    jspPage.setMessage("您没有修改权限，所以无法修改，若要修改，请与管理员联系！");
                }
            }
            
            // With customer care on, the contact field is read-only and is not sent on save.
            boolean enableCusCare = EnableCustomerCare.isOn(this);

            // superUser is true for every corporation except the one checked below, where it
            // follows isSuperUser. It only feeds the indexHandle call in the page script.
            boolean superUser = true;
            //超级用户权限管控
            if ("152025".equals(getCorpNo())) {
                superUser = this.isSuperUser();
            }

            //判断查询到的客户资料信息
            ServiceSign svr = CrmServices.TAppCusInfo1.Download.callLocal(this,
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet ds = svr.dataOut();
            if (ds.eof()) {
                jspPage.setMessage(String.format("找不到客户【%s】信息", code));
                return jspPage;
            }

            // These copies are effectively final, so the script lambda below can capture them.
            boolean modifyAllowed = modifyCompetence;
            boolean superUserAllowed = superUser;
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("indexHandle(%s,%s,%s);", modifyAllowed, ds.getBoolean("Disable_"), superUserAllowed);
            });
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("基本资料");
            section.addLine("客户代码：" + ds.getString("Code_"));
            section.addLine("客户分组：" + ds.getString("ObjType_"));
            section.addLine("使用状态：" + (ds.getBoolean("Disable_") ? "已停用" : "使用中"));
            section.addLine("生效状态：" + (ds.getBoolean("Final_") ? "已生效" : "未生效"));
            section.addLine("帐套编号：" + ds.getString("VineCorp_"));

            section.addLine("建档人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("AppUser_"), ds.getString("AppName"));
            section.addLine("建档时间：" + ds.getString("AppDate_"));
            section.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("UpdateUser_"), ds.getString("UpdateName"));
            section.addLine("更新时间：" + ds.getString("UpdateDate_"));
            // The member details link is added only when editing is allowed and the customer is in
            // use.
            if (modifyCompetence && !ds.getBoolean("Disable_")) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName("会员明细");
                url.setSite("TFrmVipCard");
                url.putParam("cusCode", ds.getString("Code_"));
            }
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo1.modify");
            form.setId("modify");

            // Hidden code and forbid fields carry the customer code and the current Disable_ into
            // the page. stopOrEable reads parameters named code and forbid, and inverts forbid to
            // get the new state.
            StringField fdhid = new StringField(form, "", "code");
            form.current().setValue(fdhid.getField(), code);
            fdhid.setHidden(true);

            StringField fdhid1 = new StringField(form, "", "forbid");
            form.current().setValue(fdhid1.getField(), ds.getBoolean("Disable_"));
            fdhid1.setHidden(true);

            StringField fdShortName = new StringField(form, "客户简称", "ShortName_");
            fdShortName.setShowStar(true);
            fdShortName.setPlaceholder("必填项，不允许为空");
            fdShortName.setMark(new UIText().setText("根据客户类型，企业客户可填写企业名称、个人客户可直接填写客户姓名"));
            form.current().setValue(fdShortName.getField(), ds.getString("ShortName_"));

            StringField fdName = new StringField(form, "客户全称", "Name_");
            // 直接读取信息
            form.current().setValue(fdName.getField(), ds.getString("Name_"));

            StringField fdContact = new StringField(form, "主要联系人", "Contact_");
            fdContact.setShowStar(true);
            fdContact.setMark(new UIText().setText("在此处填写主要联系人姓名"));
            form.current().setValue(fdContact.getField(), ds.getString("Contact_"));
            if (enableCusCare) fdContact.setReadonly(true);
            StringField fdTel1 = new StringField(form, "电话号码", "Tel1_");
            // 直接读取信息
            form.current().setValue(fdTel1.getField(), ds.getString("Tel1_"));
            StringField fdMobile = new StringField(form, "手机号码", "Mobile_");
            fdMobile.setShowStar(true);
            form.current().setValue(fdMobile.getField(), ds.getString("Mobile_"));

            StringField fdEmail = new StringField(form, "电子邮箱", "Email_");
            form.current().setValue(fdEmail.getField(), ds.getString("Email_"));
            OptionField fdPayType = new OptionField(form, "付款类别", "PayType_");
            fdPayType.copyValues(Tranb2h.PayTypeEnum.values());
            form.current().setValue(fdPayType.getField(), ds.getString("PayType_"));
            //省市区县街道
            BaseArea base = Application.getBean(BaseArea.class);

            // Each area list is filled as in append, and the stored value is selected only if it
            // appears among the options. A stored name that is missing leaves that level empty, so
            // the levels below it are not queried.
            OptionField fdArea1 = new OptionField(form, "省份", "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(ds.getString("Area1_"))) {
                        form.current().setValue(fdArea1.getField(), area);
                    }
                }
            }

            OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
            OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
            OptionField fdArea4 = new OptionField(form, "街道", "Area4_");

            if (!"".equals(fdArea1.getString())) {
                List<String> area2 = base.getBaseArea(fdArea1.getString());
                for (String area : area2) {
                    fdArea2.put(area, area);
                    if (area.equals(ds.getString("Area2_"))) {
                        form.current().setValue(fdArea2.getField(), area);
                    }
                }
            }

            if (!"".equals(fdArea2.getString())) {
                List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3) {
                    fdArea3.put(area, area);
                    if (area.equals(ds.getString("Area3_"))) {
                        form.current().setValue(fdArea3.getField(), area);
                    }
                }
            }

            if (!"".equals(fdArea3.getString())) {
                String code1 = String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString());
                List<String> area4 = base.getBaseArea(code1);
                for (String area : area4) {
                    fdArea4.put(area, area);
                    if (area.equals(ds.getString("Area4_"))) {
                        form.current().setValue(fdArea4.getField(), area);
                    }
                }
            }

            TextAreaField fdArea5 = new TextAreaField(form, "详细地址", "Area5_");
            form.current().setValue(fdArea5.getField(), ds.getString("Area5_"));

            StringField fdDiscount = new StringField(form, "折扣率", "Discount_");
            fdDiscount.setMark(new UIText().setText("修改此栏位后，将影响后续新开的销售订单、销售单等单据的取价，请您务必小心！"));
            // Discount is shown from a double but saved as the field's string.
            form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
            StringField fdCusType = new StringField(form, "客户类别", "CusType_");
            // 直接读取信息
            form.current().setValue(fdCusType.getField(), ds.getString("CusType_"));

            StringField fdFreightWay = new StringField(form, "货运方式", "FreightWay_");
            // 直接读取信息
            form.current().setValue(fdFreightWay.getField(), ds.getString("FreightWay_"));

            StringField fdInitAmount = new StringField(form, "期初应收账款", "InitAmount_");
            fdInitAmount.setMark(new UIText().setText("新增该客户资料，若还有该客户的应收账款，请填写。若为此客户的预存款则，以负数填写，若为欠款，则以正数填写。填写完成后，"
                    + " 需要到【基本资料】模组下的【财务期初录入】程式进行生效。生效后，即在【销售对账单】显示为该客户的“应收账款”。"));
            form.current().setValue(fdInitAmount.getField(), ds.getDouble("InitAmount_"));

            TextAreaField fdRemark = new TextAreaField(form, "备注", "Remark_");
            form.current().setValue(fdRemark.getField(), ds.getString("Remark_"));

            OptionField fdOutUPLevel = new OptionField(form, "销货价设置", "OutUPLevel_");
            fdOutUPLevel.put("2", "2:零售价");
            fdOutUPLevel.put("4", "4:会员价");
            fdOutUPLevel.setMark(new UIText()
                    .setText("选项前面的数字是可以替代该栏位的编号，在批次导入客户资料时可以在该栏位直接输入对应编号。"
                            + " 如该客户若是属于代理商则选择“出厂价”编号为0，专卖店/批发商选择“批发价”编号为1，零售客户选择“零售价”编号为2，"
                            + "若要设置为进货价（编号3），您需要有进货价的修改权限才可以 （普及版用户没有出厂价和批发价选项）"));
            form.current().setValue(fdOutUPLevel.getField(), ds.getInt("OutUPLevel_"));

            // Sales mode is shown read-only, and the save reuses the stored SalesMode_, so this
            // form never changes it.
            OptionField fdSalesMode = new OptionField(form, "销售方式", "SalesMode_");
            fdSalesMode.put("0", "0:批发流程");
            fdSalesMode.put("1", "1:零售流程");
            fdSalesMode.setMark(new UIText()
                    .setText("选项前面的数字是可以替代该栏位的编号，在批次导入客户资料时可以在该栏位直接输入对应编号。 “批发流程”（销售订单+销售单）数字编号为0；“零售流程”（零售单）数字编号为1，"
                            + " “批发+零售”表示该不管是批发流程还是零售操作都可以做该客户的销售单，数字编号为2"));
            form.current().setValue(fdSalesMode.getField(), ds.getInt("SalesMode_"));
            fdSalesMode.setReadonly(true);

            BooleanField fdGetLastUP = new BooleanField(form, "销货时，取上次交易价", "GetLastUP_");
            form.current().setValue(fdGetLastUP.getField(), ds.getBoolean("GetLastUP_"));
            BooleanField fdPayForFast = new BooleanField(form, "允许代收其它客户款项", "PayForFast_");
            fdPayForFast.setMark(new UIText().setText("若此项勾选表示此客户为“代收企业”，可代收其他客户的货款。如在做A客户的销售单，"
                    + " A客户的款可选择该B客户为代收方，则B客户的应收账款增加。"));
            form.current().setValue(fdPayForFast.getField(), ds.getBoolean("PayForFast_"));

            BooleanField fdCusViewTop = new BooleanField(form, "置顶显示", "CusViewTop_");
            fdCusViewTop.setMark(new UIText().setText("若勾选了此项，在做单选择客户页面将默认显示该客户"));
            form.current().setValue(fdCusViewTop.getField(), ds.getBoolean("CusViewTop_"));
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            if (modifyCompetence) {
                footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            }

            // The toggle label follows Disable_: "enable" for a disabled customer and "disable"
            // otherwise. Both labels call the same script function.
            if (modifyCompetence) {
                if (ds.getBoolean("Disable_")) {
                    footer.addButton("启用", "javascript:enableCus1();");
                } else {
                    footer.addButton("停用", "javascript:enableCus1();");
                }
            }

            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {

                // On submit only the short name is required; the other fields go through as
                // posted.
                if ("".equals(fdShortName.getString())) {
                    jspPage.setMessage("客户简称不能为空！");
                    return jspPage;
                }

                DataRow head = new DataRow();
                head.setValue("Code_", code);
                head.setValue("ShortName_", fdShortName.getString());
                head.setValue("CusType_", fdCusType.getString());
                head.setValue("OutUPLevel_", fdOutUPLevel.getInt());
                head.setValue("Name_", fdName.getString());
                head.setValue("Tel1_", fdTel1.getString());
                head.setValue("Discount_", fdDiscount.getString());

                // SalesArea_, SalesMode_ and VineCorp_ are copied from the loaded record, so the
                // save keeps their stored values.
                head.setValue("SalesArea_", ds.getString("SalesArea_"));
                head.setValue("SalesMode_", ds.getString("SalesMode_"));

                head.setValue("Area1_", fdArea1.getString());
                head.setValue("Area2_", fdArea2.getString());
                head.setValue("Area3_", fdArea3.getString());
                head.setValue("Area4_", fdArea4.getString());
                head.setValue("Area5_", fdArea5.getString());

                if(!enableCusCare) head.setValue("Contact_", fdContact.getString());
                head.setValue("VineCorp_", ds.getString("VineCorp_"));
                head.setValue("Mobile_", fdMobile.getString());
                head.setValue("Remark_", fdRemark.getString());
                head.setValue("FreightWay_", fdFreightWay.getString());
                head.setValue("Email_", fdEmail.getString());
                head.setValue("PayType_", fdPayType.getString());
                head.setValue("Currency_", "CNY");
                // InitAmount_ is taken straight from the request parameter, not from the field.
                head.setValue("InitAmount_", getRequest().getParameter("InitAmount_"));
                head.setValue("GetLastUP_", fdGetLastUP.getBoolean());
                head.setValue("PayForFast_", fdPayForFast.getBoolean());
                head.setValue("CusViewTop_", fdCusViewTop.getBoolean());

                ServiceSign svr1 = CrmServices.TAppCusInfo1.Modify.callLocal(this, head);
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    return jspPage;
                }
                String salesMode = ds.getString("SalesMode_");
                String msg = String.format("零售会员【%s】资料修改成功！", code);
                // A note about becoming a wholesale customer is appended when the stored
                // SalesMode_ is 0.
                if ("0".equals(salesMode)) {
                    msg += "且已成功转为  批发客户！";
                }
                buff.setValue("msg", msg);
                // Redirecting after a successful save reloads the stored values, and the Save
                // buffer carries the message across.
                return new RedirectPage(this, "TFrmCusInfo1.modify");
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
     * Loads one customer for a JSP view. The download must return exactly one row, or
     * WorkingException is thrown. The object type code is swapped for its ObjectTypeEntity name
     * when one exists and kept as the code otherwise. The record is then placed in the request
     * attribute "item" and returned.
     */
    public CusInfoRecord download(JspPageDialog jspPage, String code) throws WorkingException {
        ServiceSign callHandle = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", code));
        if (callHandle.isFail())
            throw new WorkingException(callHandle.dataOut().message());

        DataSet ds = callHandle.dataOut();
        if (ds.size() != 1)
            throw new WorkingException(String.format("找不到客户【%s】信息", code));

        if (ds.eof()) {
            return null;
        } else {
            CusInfoRecord item = new CusInfoRecord().init(ds.current());
            String objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, item.getObjType())
                    .map(ObjectTypeEntity::getName_)
                    .orElse(item.getObjType());
            item.setObjType(objectName);
            getRequest().setAttribute("item", item);
            return item;
        }
    }

    /**
     * Toggles a customer's Disable_. forbid arrives as the current state and is inverted; for
     * example, forbid=false (in use) sends NewDisable true. The code goes as a single row, the
     * result message goes to the Save buffer, and the modify page for that code shows it.
     */
    public IPage stopOrEable() {
        String code = getRequest().getParameter("code");
        String ownerPage = getRequest().getParameter("ownerPage");
        if (ownerPage == null || "".equals(ownerPage)) {
            ownerPage = "TFrmCusInfo1.select";
        }
        // Boolean.parseBoolean treats anything other than "true" (ignoring case) as false. A
        // missing forbid therefore yields true, which disables the customer.
        boolean forbid = !Boolean.parseBoolean(getRequest().getParameter("forbid"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmCusInfo1.Save")) {
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewDisable", forbid);
            if (code != null && !"".equals(code)) {
                dataIn.append();
                dataIn.setValue("Code_", code);
            }

            ServiceSign svr = CrmServices.TAppCusInfo1.update_CusInfo_Disable.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                if (forbid) {
                    buff.setValue("msg", "该客户已成功停用！");
                } else {
                    buff.setValue("msg", "该客户已成功启用！");
                }
            }
            return new RedirectPage(this, "TFrmCusInfo1.modify?code=" + code);
        }
    }

    /**
     * Renders the upload page and, on the same URL, handles its two buttons. exportTemplate
     * streams the import template. importFile reads each uploaded file and passes its rows to
     * excelAppend, which appends result text to the form. Column validation errors are shown with
     * row and column counted from 1, and other exceptions show their message inside the form.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("导入资料");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("注：取价设置栏位需填写数字：");
        section.addLine("0.出厂价<br/>1.批发价<br/>2.零售价<br/>3.进货价<br/>4.会员价");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p style=\"margin: 1em 0 1em 1em\">请选择要上传的excel文件：</p>");

        // 文件上传输入框
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons are built without a grid and then attached to the form. Their data value
        // "true" is what the exportTemplate and importFile head flags are compared against below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // Shows a progress message when import is clicked, and indents the file input.
        jspPage.addScriptCode(html -> {
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    showMsg('系统正在导入您的会员资料...');");
            html.println("});");

            html.println("$(\"#%s\").css('margin-left', '1em');", input.getId());
        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmCusInfo.importExcel");
            imp.init();

            // When the template is requested, null is returned, so no page is rendered over the
            // exported template.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                // An import with no file shows a prompt instead of importing.
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each row of dset describes one uploaded file, and that file's rows are read
                    // and passed to excelAppend separately.
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column in the exception start at 0, so 1 is added to each. For example, row
            // 2, col 0 reads as row 3, column 1.
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Imports one file's rows as members. Rows with price level 0, 1 or 3 fail without a service
     * call. All other rows get SalesMode_ 1 and a boolean GetLastUP_, then go to
     * TAppCusInfo1.Append. Service failures whose message contains the repeat text are counted as
     * ignored, and other failures as failed. The message lists are shown in the form, and each row
     * set is stored as JSON in the import buffer for resultExport.
     */
    private void excelAppend(DataSet data, UIForm form) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmCusInfo1.importExcel")) {
            // The buffer is cleared for each file, so with several files only the last file's
            // results remain downloadable.
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());
            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            data.first();
            while (data.fetch()) {
                // Only levels 0, 1 and 3 are blocked here; 2, 4 and any other number go to the
                // service.
                if (data.getInt("OutUPLevel_") == 0
                        || data.getInt("OutUPLevel_") == 1 || data.getInt("OutUPLevel_") == 3) {
                    msgMap.get("fail").add(String.format("会员资料取价只允许为零售价或会员价，会员简称 %s 取价设置有误，请修正后再导入！", data.getString("ShortName_")));
                    fail.append().copyRecord(data.current());
                } else {
                    DataRow dataIn = new DataRow();
                    dataIn.copyValues(data.current());
                    dataIn.setValue("SalesMode_", "1");
                    // GetLastUP_ cells become a boolean: exactly "Y" is true and anything else is
                    // false.
                    dataIn.setValue("GetLastUP_", "Y".equals(dataIn.getString("GetLastUP_")));

                    ServiceSign svr = CrmServices.TAppCusInfo1.Append.callLocal(this, dataIn);
                    if (svr.isFail()) {
                        // Repeats are recognized by the message containing 不允许重复. Such a row is
                        // counted as ignored, and the loop moves on without adding a fail entry.
                        if (svr.dataOut().message().indexOf("不允许重复") > -1) {
                            msgMap.get("ignore").add(svr.dataOut().message());
                            ignore.append().copyRecord(data.current());
                            continue;
                        }

                        fail.append().copyRecord(data.current());
                        msgMap.get("fail").add(String.format("客户简称 %s 导入失败，原因：%s", data.getString("ShortName_"), svr.dataOut().message()));
                    } else {
                        String msg = String.format("[%s,%s]导入成功！", svr.dataOut().head().getString("Code_"), dataIn.getString("ShortName_"));
                        msgMap.get("success").add(msg);
                        success.append().copyRecord(data.current());
                    }
                }
            }
            // Each download link calls resultExport with a category name, which is also the buffer
            // key written below.
            new UIText(form).setText("<p>导入成功:<a href='TFrmCusInfo1.resultExport?type=success'>点击下载导入成功的会员资料</a></p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(form).setText("<p>导入失败:<a href='TFrmCusInfo1.resultExport?type=fail'>点击下载导入失败的会员资料</a></p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            new UIText(form).setText("<p>重复导入忽略:<a href='TFrmCusInfo1.resultExport?type=ignore'>点击下载忽略的会员资料</a></p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("ignore")) + "</textarea>");

            // The row sets are kept as JSON so that resultExport can rebuild them in a later
            // request.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());

        }
    }

    /**
     * Streams one result category back as an Excel file in the import template's layout. It reads
     * the JSON row set that excelAppend stored under the type key.
     */
    public void resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmCusInfo1.importExcel")) {

            String type = getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmCusInfo.importExcel");
            imp.init();
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }

    }

    /**
     * Joins the messages with newlines and no trailing separator. An empty list gives an empty
     * string.
     */
    private String getListString(List<String> list) {
        String item = "";
        for (String str : list) {
            if (item.length() > 0) {
                item += "\n" + str;
            } else
                item += str;
        }
        return item;
    }

    /**
     * Builds the member map page. The toolbar shows the in-use member count from VipCardPosition,
     * and UIHotMap fetches its points from getPositionList. The page script sizes the map box to
     * the window height below the header.
     */
    public IPage hotmap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.setPageTitle("会员地图分布");
        jspPage.addScriptFile("js/hotmap.js");
        jspPage.addScriptCode(html -> {
            html.println("$('#group').css('height',$(window).height() - $('header').outerHeight(true));");
            html.println("$('article[role=\"document\"]').css('padding','0 10px');");
        });

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、滑动鼠标滚轮可放大和缩小地图页面");
        section1.addLine("2、对着地图按住鼠标左键滑动可移动地图");

        VipCardPosition vipCard = Application.getBean(this, VipCardPosition.class);
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("数据汇总");
        section2.addLine(String.format("使用中会员数量：%s", vipCard.getTotal(this)));

        UIGroupBox mapBox = new UIGroupBox(jspPage.getContent());
        mapBox.setCssClass("map-block");
        UIGroupBox group = new UIGroupBox(mapBox);
        group.setId("group");

        UIHotMap map = new UIHotMap(jspPage, group, "TFrmCusInfo1.getPositionList");
        map.setPosition("108.919244,34.539972");
        return jspPage;
    }

    /**
     * Returns the member positions as JSON under "list". Any exception becomes a false result
     * carrying its message instead of an error page.
     */
    public IPage getPositionList() {
        JsonPage jspPage = new JsonPage(this);
        VipCardPosition vipCard = Application.getBean(this, VipCardPosition.class);
        try {
            Set<AMapInfo> list = vipCard.getList(this);
            jspPage.put("list", list);
        } catch (Exception e) {
            return jspPage.setResultMessage(false, e.getMessage());
        }
        return jspPage.setResultMessage(true, "success");
    }

    /**
     * Passes every function id to callDefault.
     */
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }
}
