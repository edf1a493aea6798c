/*
 * Serves a web form for a customer's sales area, its blacklist or whitelist of products, its price
 * level and its responsible salesperson. The execute page lists customers and sends the checked
 * ones to batch pages. Those pages keep the codes in the "TFrmCusArea" memory buffer, keyed as
 * length and cusCode0..n-1, then save each code on submit. The detail page opens a second buffer,
 * "TFrmCusArea.detail", which every per-customer sub-page and action reopens. Action methods write
 * a "msg" entry into the buffer and redirect, and the target page shows that message once and then
 * clears it. All reads and writes go through local calls to CrmServices and StockServices.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "Crm", name = "区域专卖设置", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class TFrmCusArea extends CustomForm {
    /**
     * Customer-category code prefix used by execute: rows whose Code_ starts with it become
     * category links instead of grid rows, and it is the default value of the "enabled" category
     * option.
     */
    public static final String ObjCusType = "1001";

    /**
     * Builds the customer list: a search form, a bar of category links taken from the service
     * result, then either a phone card layout or a desktop grid with checkboxes. The footer
     * buttons post the checked rows to moveCategory, setAllPartMonopoly and updateSales.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("分类授权管控", "javascript:postForm('TFrmCusArea.moveCategory')");
            footer.addButton("专卖设置", "javascript:postForm('TFrmCusArea.setAllPartMonopoly')");
            footer.addButton("更改业务", "javascript:postForm('TFrmCusArea.updateSales')");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("区域专卖设置");

        // The buffer is shared with setAllPartMonopoly and updateSales. Try-with-resources closes
        // it on every return path, including the early return after a failed query.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea")) {
            jspPage.addScriptFile("js/base/customer/TFrmCusInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("TFrmCusArea");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                            .field("SearchText_").maxRecord("MaxRecord_")
                            .autofocus(true)
            );

            // Phones get the optional search blocks hidden by default and the plain template.
            // Other clients get selectable blocks and the "_pc" template, which is why the
            // template id is set twice.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.addBlock(style.getDateRange("建档日期", "AppDate_From", "AppDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);

            // 特殊管理权限，能够查看或取到所有的客户数据
            boolean showAllCus = ShowAllCus.isOn(this);
            // The filter by responsible salesperson is added only when the ShowAllCus option is on
            // for this user.
            if (showAllCus) {
                search.addBlock(style.getCodeName("责任业务", "SalesCode_", DialogConfig.showUserDialog())
                        .placeholder("请点击获取责任业务")).display(display);
            }
            search.addBlock(style.getString("取价设置", "OutUPLevel_")
                    .toMap("", "所有取价").toMap("0", "出厂价").toMap("1", "批发价").toMap("2", "零售价")
                    ).display(display);

            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("", "不启用");
            String currentObjType = jspPage.getValue(buff, "objType");
            // When no category is buffered, the "enabled" option carries the root prefix.
            // Otherwise it carries the buffered code, so re-rendering keeps the user inside the
            // category they drilled into, for example "10010002" rather than falling back to
            // "1001".
            String newType = (currentObjType == null || "".equals(currentObjType.trim())) ? TFrmCusArea.ObjCusType : currentObjType;
            objTypeMap.put(newType, "启用");
            search.addBlock(style.getString("分类授权管控", "objType").toMap(objTypeMap))
                    .display(display);

            LinkedHashMap<String, String> salesAreaMap = new LinkedHashMap<>();
            salesAreaMap.put("", "所有区域");
            // getCusArea throws on a service failure, so a failed area lookup aborts the whole
            // page instead of showing a message. A repeated area name collapses into one map
            // entry.
            for (String item : getCusArea()) {
                salesAreaMap.put(item, item);
            }
            search.addBlock(style.getString("专卖区域", "SalesArea_").toMap(salesAreaMap))
                    .display(display);

            search.addBlock(style.getString("使用状态", "Disable_")
                    .toMap("0", "使用中").toMap("1", "已停用")
                    ).display(display);
            // The defaults for status "in use" and 500 records are set before loadConfig and
            // readAll, which run afterwards and may replace them with saved or submitted values.
            search.dataRow().setValue("Disable_", "0");

            search.dataRow().setValue("MaxRecord_", 500); // 默认提取500笔资料

            // 初始化加载默认值
            search.loadConfig(this);

            search.readAll(getRequest(), "submit", "search");

            UrlMenu urlParent = null;
            String objType = search.dataRow().getString("objType");
            // A parent link is offered only for codes longer than four characters, and it strips
            // the last four. For example, "10010002" links back to "1001", while the root "1001"
            // itself gets no parent link.
            if (objType != null && !"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmCusArea?objType=%s", objType.substring(0, objType.length() - 4)));
            }

            // 查询服务
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // ObjType_ is added to the service input only when a category code was chosen.
            // Otherwise the query runs with the copied search values alone.
            if (!"".equals(objType)) {
                headIn.setValue("ObjType_", objType);
            }

            // The same Download service backs the list, the detail page and setCusArea. Here it
            // receives every search field, while the others pass only Code_.
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            {// 将1001客户类别从列表滤除并生成客户分类
                UIGroupBox levels = new UIGroupBox(jspPage.getContent());
                levels.setId("category");
                // Rewinds and scans the result. Every row under the root prefix becomes a link
                // that reopens this page filtered to that code, and the row is deleted from
                // dataOut, so the grid and cards below show only the rows left over.
                dataOut.first();
                while (dataOut.fetch()) {
                    if (dataOut.getString("Code_").startsWith(ObjCusType)) {
                        UrlMenu url = new UrlMenu(levels);
                        url.setName(dataOut.getString("ShortName_"));
                        url.setUrl(String.format("TFrmCusArea?objType=%s", dataOut.getString("Code_")));
                        url.setCssStyle("padding-right:1.5em;");
                        dataOut.delete();
                    }
                }
                // The "return to parent" link is appended after the category links, so it always
                // sits at the end of the bar.
                if (urlParent != null) {
                    levels.addComponent(urlParent);
                }
            }

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form3");

            // 用于保留点击上一级时上一级菜单的PCode值
            acform.addHidden("PCode", ObjCusType);
            // cusArea 表示当前page页面是“客户/区域专卖设置”的form表单
            acform.addHidden("categoryTag", "cusArea");

            // This branch tests getClient().isPhone(), while the search form above tests
            // isPhone(). Both decide between the phone and desktop layouts.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", "Code_"));
                // These lambdas read dataOut's current record when the chunk renders, so each card
                // shows the row the chunk is positioned on. The short name links to the CusInfo
                // page for that code in a new window.
                block1.slot1(chunkCommonStyle.getCustomString("", "Code_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setSite("CusInfo");
                    url.setTarget("_blank");
                    url.putParam("code", dataOut.getString("Code_"));
                    url.setText(dataOut.getString("ShortName_"));
                    return url.toString();
                }));
                // The operation link opens detail for the card's customer, and detail then opens
                // the shared detail buffer for that customer.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmCusArea.detail");
                    url.putParam("cusCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("专卖区域", "SalesArea_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // The labels map by position to the stored codes 0, 1 and 2, the same codes the
                // "专卖控制" option offers in setCusArea and setAllPartMonopoly.
                block3.slot0(
                        chunkStyle.getRowNumber("专卖管控", "CusAreaControl_").toList("暂时未启用", "黑名单控制", "白名单控制"));
                // A blank SalesCode_ renders as an empty string instead of a link, so customers
                // with no responsible salesperson show nothing.
                block3.slot1(chunkCommonStyle.getCustomRowString("主责业务", "SalesCode_", () -> {
                    String userCode = dataOut.getString("SalesCode_");
                    if (Utils.isEmpty(userCode))
                        return "";
                    UIUrl url = new UIUrl(null);
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    url.setTarget("_blank");
                    url.setText(dataOut.getString("SalesName_"));
                    return url.toString();
                }));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowNumber("取价设置", "OutUPLevel_").toList("出厂价", "批发价", "零售价", "进货价", "会员价"));
                block4.slot1(chunkStyle.getRowNumber("销售方式", "SalesMode_").toList("批发流程", "零售流程", "批发 + 零售（异常）"));

            } else {
                // 创建表格
                DataGrid grid = jspPage.createGrid(acform, dataOut);
                {
                    // Each row's checkbox value is the customer code. The footer's post actions
                    // receive the checked codes as the checkBoxName parameter array, which
                    // setAllPartMonopoly and updateSales read.
                    AbstractField select = new StringField(grid, "选择", "checkbox", 3);
                    select.setAlign("center").setShortName("");
                    select.createText((record, html) -> {
                        html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                                record.getString("Code_"));
                    });

                    new ItField(grid);
                    CusField col = new CusField(grid, "客户简称", "Code_", "ShortName_");
                    col.setShortName("");
                    new StringField(grid, "专卖区域", "SalesArea_", 4);

                    RadioField col3 = new RadioField(grid, "专卖管控", "CusAreaControl_", 6);
                    col3.add("暂时未启用", "黑名单控制", "白名单控制");
                    col3.setAlign("center");

                    RadioField col4 = new RadioField(grid, "取价设置", "OutUPLevel_", 4);
                    col4.add("出厂价", "批发价", "零售价", "进货价", "会员价");
                    col4.setAlign("center");

                    RadioField col5 = new RadioField(grid, "销售方式", "SalesMode_", 6);
                    col5.add("批发流程", "零售流程", "批发 + 零售（异常）");
                    col5.setAlign("center");

                    new UserField(grid, "主责业务", "SalesCode_", "SalesName_");

                    OperaField opera = new OperaField(grid);
                    opera.setShortName("");
                    opera.createUrl((field, url) -> {
                        url.setSite("TFrmCusArea.detail");
                        url.putParam("cusCode", field.getString("Code_"));
                    });

                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank1");
                    new StringField(line1, "地址", "Address_");
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
            }

            // Besides a failure message, the service can return an informational message in its
            // head, and that message is shown above the list.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            // Shows once, then clears, the message that setAllPartMonopoly or updateSales left in
            // this buffer before redirecting here, so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            // The export link carries the id and export key of the query that produced this list,
            // so TFrmCusArea.export can queue the same result for Excel.
            section.addUrl().setName("导出到Excel").setSite("TFrmCusArea.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    /**
     * Hands the export request to ExportExcelQueue under this form's name and export entry.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCusArea", "TFrmCusArea.export");
    }

    // 客户详情页面
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("客户详情");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("客户详情");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // An empty customer code stops here with a message, before any service call.
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码不允许为空");
                return jspPage;
            }

            // 查询服务
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Code_", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // An unknown code only sets a message. The form below is still bound to dataOut's
            // current record, so the fields render empty rather than the page returning early.
            if (dataOut.eof()) {
                jspPage.setMessage(String.format("未找到此客户 %s 的相关信息！", cusCode));
            }

            // 表单布局
            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());
            new CusField(form, "客户简全称", "Code_", "Name_").setReadonly(true);
            new StringField(form, "客户类别", "CusType_").setReadonly(true);
            new StringField(form, "联系人", "Contact_").setReadonly(true);
            new StringField(form, "联系方式", "Mobile_").setReadonly(true);
            new StringField(form, "联系地址", "Address_").setReadonly(true);
            new StringField(form, "传真号码", "Fax_").setReadonly(true);
            new StringField(form, "备注信息", "Remark_").setReadonly(true);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("销售区域设置").setSite("TFrmCusArea.setCusArea").putParam("cusCode", cusCode);
            section2.addUrl().setName("销售黑白名单设置").setSite("TFrmCusArea.setBlackWhiteList")
                    .putParam("cusCode", cusCode);
            section2.addUrl().setName("销售历史设为白名单").setSite("TFrmCusArea.sellReturnHistoryList")
                    .putParam("cusCode", cusCode).putParam("history", "sell");
            section2.addUrl().setName("退货历史设为黑名单").setSite("TFrmCusArea.sellReturnHistoryList")
                    .putParam("cusCode", cusCode).putParam("history", "return");
            section2.addUrl().setName("商品专卖设置测试").setSite("TFrmCusArea.partMonopolyTest")
                    .putParam("cusCode", cusCode);

            // These buffered values outlive this request. saveAreaByCus reads salesArea from the
            // same buffer key when it saves history-based lists.
            buff.setValue("cusName", dataOut.getString("ShortName_"));
            buff.setValue("salesArea", dataOut.getString("SalesArea_"));
            buff.setValue("cusAreaControl", dataOut.getString("CusAreaControl_"));
        }
        return jspPage;
    }

    // 设置商品的黑白名单（打开页面）
    public IPage setBlackWhiteList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", "区域专卖设置");
        header.addLeftMenu("TFrmCusArea.detail", "客户详情");
        header.setPageTitle("销售黑白名单设置");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("删除", "javascript:submitForm('form2','delete')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("销售黑白名单设置");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("黑名单").setSite("TFrmCusArea.registerList").putParam("registerType", "black");
        section2.addUrl().setName("白名单").setSite("TFrmCusArea.registerList").putParam("registerType", "white");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCusArea.setBlackWhiteList");

            String cusCode = jspPage.getValue(buff, "cusCode");
            // Looks up the customer's short name for the help text from a batch cache of customer
            // entities.
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            section1.addLine("客户简称：%s", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));

            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");

            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            AbstractField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 查询服务
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            headIn.setValue("CusCode_", cusCode);
            // The class picker fills PartClass_ as levels joined by "->". For example, "A->B->C"
            // gives Class1_=A, Class2_=B and Class3_=C. An empty field still splits into one empty
            // element, so Class1_ is then sent as "".
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = CrmServices.TAppCusArea.DownloadAreaDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 创建表格
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            // The form's action is deleteList. The footer's "删除" button submits form2, so the
            // checked product codes go there.
            acform.setAction("TFrmCusArea.deleteList");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            {
                AbstractField select = new StringField(grid, "选择", "checkbox", 3);
                select.setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("Code_"));
                });
                ItField it = new ItField(grid);
                RadioField col1 = new RadioField(grid, "销售控制", "Control_", 4);
                col1.add("黑名单控制", "白名单控制");
                StringField col2 = new StringField(grid, "商品品牌", "Brand_", 4);
                PartClassField col3 = new PartClassField(grid, "商品类别", "Class1_");
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "Code_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "商品单位", "Unit_", 4);

                // On phones the same columns are regrouped into stacked lines: checkbox, row
                // number and product on the first line, then brand, class, and control with unit
                // as separate table lines.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col4);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col1, col5).setTable(true);
                }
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
     * Runs the category-authorisation page of a TFrmMoveCategory bean obtained from the
     * application context. The footer's "分类授权管控" button posts here.
     */
    public IPage moveCategory() throws Exception {
        TFrmMoveCategory obj = Application.getBean(TFrmMoveCategory.class);
        return obj.execute();
    }

    // 给客户添加授权商品对象
    public IPage appendCusObject() {
        TFrmMoveCategory obj = Application.getBean(TFrmMoveCategory.class);
        return obj.appendCusObject();
    }

    // 给客户删除授权商品对象
    public IPage deleteCusObject() {
        TFrmMoveCategory obj = Application.getBean(TFrmMoveCategory.class);
        return obj.deleteCusObject();
    }

    // 登记黑白名单页面（打开页面）
    public IPage registerList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", "区域专卖设置");
        header.addLeftMenu("TFrmCusArea.detail", "客户详情");
        header.addLeftMenu("TFrmCusArea.setBlackWhiteList", "销售黑白名单设置");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("销售黑白名单设置");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCusArea.registerList");

            String registerType = jspPage.getValue(buff, "registerType");
            if ("black".equals(registerType)) {
                header.setPageTitle("登记黑名单");
                // Both branches add the same "加入" button. Only the page title differs between
                // blacklist and whitelist.
                footer.addButton("加入", "javascript:submitForm('form2','register')");
            } else {
                header.setPageTitle("登记白名单");
                footer.addButton("加入", "javascript:submitForm('form2','register')");
            }

            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");

            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            StringField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(true);
            new BooleanField(search, "库存不等于零", "Stock_");
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // The 500-record default is set before readAll, so a submitted MaxRecord_ value can
            // replace it.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 调用服务
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Candidates come from the stock product selector, not from the customer's existing
            // list, and the request passes every search field including the Stock_ checkbox.
            ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 创建表格
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            acform.setAction("TFrmCusArea.appendList");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setDataSet(dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((field, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        field.getString("Code_"));
            });

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 6);
            PartClassField col2 = new PartClassField(grid, "商品类别", "Class1_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    // 登记黑/白名单（执行动作）
    public IPage appendList() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            String registerType = jspPage.getValue(buff, "registerType");
            String cusCode = jspPage.getValue(buff, "cusCode");

            // 获取选中的复选框的PartCodes
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // With nothing checked, the message is buffered and the user is sent back to the
            // picker, and no service is called.
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", "请选择需要加入的商品");
                return new RedirectPage(this, "TFrmCusArea.registerList");
            }

            DataSet headIn = new DataSet();
            headIn.head().setValue("CusCode_", cusCode);
            if ("black".equals(registerType)) {
                headIn.head().setValue("Control_", false);
            } else {
                headIn.head().setValue("Control_", true);
            }
            for (String partCode : partCodes) {
                headIn.append();
                headIn.setValue("PartCode_", partCode);
            }

            // 增加黑/白名单
            ServiceSign svr = CrmServices.TAppCusArea.Append.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusArea.registerList");
            }

            if ("black".equals(registerType)) {
                buff.setValue("msg", "黑名单设置成功");
            } else {
                buff.setValue("msg", "白名单设置成功");
            }
        }
        return new RedirectPage(this, "TFrmCusArea.registerList");
    }

    // 删除已有的黑/白名单 （执行动作）
    public IPage deleteList() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            // 获取选中的复选框的PartCode
            String cusCode = jspPage.getValue(buff, "cusCode");
            String[] partCodes = getRequest().getParameterValues("checkBoxName");

            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", "请选择需要删除的商品");
                return new RedirectPage(this, "TFrmCusArea.setBlackWhiteList");
            }

            DataSet headIn = new DataSet();
            headIn.head().setValue("CusCode_", cusCode);
            for (String partCode : partCodes) {
                headIn.append();
                headIn.setValue("PartCode_", partCode);
            }

            // 调用删除服务
            ServiceSign svr = CrmServices.TAppCusArea.Delete.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusArea.setBlackWhiteList");
            }

            buff.setValue("msg", "删除成功！");
        }
        return new RedirectPage(this, "TFrmCusArea.setBlackWhiteList");
    }

    // 将销售历史设为白名单 退货历史设为黑名单（打开页面）
    public IPage sellReturnHistoryList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", "区域专卖设置");
        header.addLeftMenu("TFrmCusArea.detail", "客户详情");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
            });

            // 标题栏
            String history = jspPage.getValue(buff, "history");
            if ("sell".equals(history)) {
                header.setPageTitle("将销售历史设为白名单");
                section1.addLine("将销售历史设为白名单");
                footer.addButton("加入", "javascript:submitForm('form2','register')");
            } else {
                header.setPageTitle("将退货历史设为黑名单");
                section1.addLine("将退货历史设为黑名单");
                footer.addButton("加入", "javascript:submitForm('form2','register')");
            }
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码不允许为空");
                return jspPage;
            }

            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            section1.addLine("客户简称：%s", cusName);

            // 查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCusArea.sellReturnHistoryList");

            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");

            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(true);
            StringField fdPushMonth = new StringField(search, "上市年月", "PushMonth_");
            fdPushMonth.setPlaceholder("yyyyMM");
            fdPushMonth.setPattern("\\d{4}\\d{2}");

            DateField fdDateFrom = new DateField(search, "起始时间", "TBDateFm_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both dates default to today, and readAll runs after, so without submitted dates the
            // search covers only the current day.
            search.current().setValue(fdDateFrom.getField(), new FastDate());
            DateField fdDateTo = new DateField(search, "截止时间", "TBDateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // The customer-order filter appears only for sales history and is passed along to
            // Search_Detail_OD with the other search fields.
            if ("sell".equals(history)) {
                new StringField(search, "客户订单", "CusOrdNo_");
            }

            new StringField(search, "单据编号", "TBNo_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 调用服务
            ServiceSign svr;
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            headIn.setValue("CusCode_", cusCode);
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Sales history is queried through Search_Detail_OD and return history through
            // Search_Detail_AG. The same headIn goes to whichever is chosen.
            if ("sell".equals(history)) {
                svr = CrmServices.TAppCusArea.Search_Detail_OD.callLocal(this, headIn);
            } else {
                svr = CrmServices.TAppCusArea.Search_Detail_AG.callLocal(this, headIn);
            }

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 创建表格
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            acform.setAction("TFrmCusArea.saveAreaByCus");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setDataSet(dataOut);

            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((field, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        field.getString("Code_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 6);
            PartClassField col2 = new PartClassField(grid, "商品类别", "Class1_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 销售历史设为白名单 退货历史设为黑名单（执行动作）
    public IPage saveAreaByCus() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            String history = jspPage.getValue(buff, "history");
            String salesArea = jspPage.getValue(buff, "salesArea");
            String cusCode = jspPage.getValue(buff, "cusCode");
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // With nothing checked, the message is buffered and the user returns to the history
            // page without a service call.
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", "请选择需要加入的商品");
                return new RedirectPage(this, "TFrmCusArea.sellReturnHistoryList");
            }

            DataSet headIn = new DataSet();
            headIn.head().setValue("CusCode_", cusCode);
            headIn.head().setValue("AreaCode_", salesArea);

            for (String partCode : partCodes) {
                headIn.append();
                headIn.setValue("PartCode_", partCode);
                if ("sell".equals(history)) {
                    headIn.setValue("Control", 2); // 白名单
                } else {

                    headIn.setValue("Control", 1); // 黑名单
                }
            }
            // Success or failure is reported only through the buffered message, and the method
            // always redirects back to sellReturnHistoryList.
            ServiceSign svr = CrmServices.TAppCusArea.SaveAreaByCus.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                String result = "sell".equals(history) ? "商品白名单专卖设置完成" : "商品黑名单专卖设置完成";
                buff.setValue("msg", result);
            }
        }
        return new RedirectPage(this, "TFrmCusArea.sellReturnHistoryList");
    }

    // 商品专卖设置测试（打开页面）
    public IPage partMonopolyTest() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", "区域专卖设置");
        header.addLeftMenu("TFrmCusArea.detail", "客户详情");
        header.setPageTitle("商品专卖设置测试");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("检测", "javascript:submitForm('search','validate')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品专卖设置测试");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码不允许为空");
                return jspPage;
            }

            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            section1.addLine("客户简称：%s", cusName);

            // 窗栏布局
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusArea.partMonopolyTest");

            StringField fdPartCode = new StringField(form, "商品编号", "PartCode_");
            fdPartCode.setDialog(DialogConfig.showProductDialog());

            form.readAll();
            String submit = getRequest().getParameter("opera");
            // Without an "opera" parameter the request is a plain page view, so the form is
            // returned before any check runs.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 获取专卖流程的服务参数
            String partCode = fdPartCode.getString();
            if (partCode == null || "".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空，请输入需要检测的商品编号！");
                return jspPage;
            }

            // 业务 - 获取专卖流程
            ServiceSign svr = CrmServices.TAppCusInfo.GetAreaSale.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "PartCode_", partCode));
            if (!svr.isFail()) {
                // A true AreaControl_ means the sale is allowed. False is reported as forbidden,
                // or as data that could not be found, because the flag alone cannot tell the two
                // apart.
                boolean areaControl = svr.dataOut().head().getBoolean("AreaControl_");
                String message = String.format("商品编号 %s 对此客户 %s 的专卖设置为：%s", partCode, cusName,
                        areaControl ? "允许销售" : "禁止销售, 或者无法查询相关资料！");
                jspPage.setMessage(message);
                return jspPage;
            }

            jspPage.setMessage(svr.dataOut().message());
        }
        return jspPage;
    }

    // 销售区域设置（打开页面）
    public IPage setCusArea() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", "区域专卖设置");
        header.addLeftMenu("TFrmCusArea.detail", "客户详情");
        header.setPageTitle("销售区域设置");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('search','modify')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("销售区域设置");
        section1.addLine("说明：区域变更不会影响已有的商品专卖设置，只会影响区域统计报表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea.detail")) {
            // 获取当前客户查询服务
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码不允许为空");
                return jspPage;
            }

            ServiceSign svr1 = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Code_", cusCode));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            DataSet dataOut1 = svr1.dataOut();

            // 查询
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusArea.setCusArea");

            // The form is bound to the downloaded record before readAll, so submitted values
            // override the stored ones while unsubmitted fields keep the current data.
            form.setRecord(dataOut1.current());
            new StringField(form, "客户简称", "Name_").setReadonly(true);

            StringField fdSalesArea = new StringField(form, "区域设置", "SalesArea_");
            fdSalesArea.setDialog("showCusAreaDialog");

            OptionField fdControl = new OptionField(form, "专卖控制", "CusAreaControl_");
            fdControl.put("0", "不受控制");
            fdControl.put("1", "黑名单控制");
            fdControl.put("2", "白名单控制");

            form.readAll();
            String submit = getRequest().getParameter("opera");
            // Only the view path shows and clears a pending message. The save path leaves it for
            // the page that the redirect below opens.
            if (submit == null || "".equals(submit)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            // 调用服务
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("SalesArea_", fdSalesArea.getString());
            headIn.setValue("CusAreaControl_", fdControl.getString());
            ServiceSign svr2 = CrmServices.TAppCusInfo.update_SalesArea.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            buff.setValue("msg", "销售区域设置成功");
            return new RedirectPage(this, "TFrmCusArea.setCusArea");

        }
    }

    // 批次商品专卖设置（打开页面）
    public IPage setAllPartMonopoly() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", "区域专卖设置");
        header.setPageTitle("批次商品专卖设置");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('search','update')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("批次商品专卖设置");
        section1.addLine("说明：区域变更不会影响已有的商品专卖设置，只会影响区域统计报表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea")) {
            String[] cusCodes = getRequest().getParameterValues("checkBoxName");

            String submit = getRequest().getParameter("opera");
            // Arriving with neither checked customers nor a submit means nothing was selected, so
            // the user is sent back to the list with a message in the shared buffer.
            if (cusCodes == null && submit == null) {
                buff.setValue("msg", "请您先选择您需要修改专卖设置的客户！");
                return new RedirectPage(this, "TFrmCusArea");
            }

            // Stores the selection as a count plus indexed keys. For example, three checked
            // customers give length 3 and keys cusCode0, cusCode1 and cusCode2, which the save
            // loop below reads back.
            if (cusCodes != null && cusCodes.length > 0) {
                buff.setValue("length", cusCodes.length);
                for (int i = 0; i < cusCodes.length; i++) {
                    buff.setValue("cusCode" + i, cusCodes[i]);
                }
            }

            // 查询
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusArea.setAllPartMonopoly");

            StringField fdSalesArea = new StringField(form, "区域设置", "SalesArea_");
            fdSalesArea.setDialog("showCusAreaDialog");

            OptionField fdControl = new OptionField(form, "专卖控制", "CusAreaControl_");
            fdControl.put("0", "不受控制");
            fdControl.put("1", "黑名单控制");
            fdControl.put("2", "白名单控制");

            form.readAll();
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 调用服务
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "length")); i++) {
                DataRow headIn = new DataRow();
                headIn.setValue("CusCode_", jspPage.getValue(buff, "cusCode" + i));
                headIn.setValue("SalesArea_", fdSalesArea.getString());
                headIn.setValue("CusAreaControl_", fdControl.getString());
                ServiceSign svr = CrmServices.TAppCusInfo.update_SalesArea.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
            }
            // The message goes into the "TFrmCusArea" buffer that execute reads, so it appears
            // once on the list page after the redirect.
            buff.setValue("msg", "批次商品专卖设置已完成！");
            return new RedirectPage(this, "TFrmCusArea");
        }
    }

    // 设置主责业务人(打开页面)
    public IPage updateSales() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusArea", "区域专卖设置");
        header.setPageTitle("更改主责业务");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('search','update')");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("更改主责业务");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusArea")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            String[] cusCodes = getRequest().getParameterValues("checkBoxName");

            // 首次进入
            String submit = getRequest().getParameter("opera");
            if (cusCodes == null && submit == null) {
                // With no selection, every field of the "TFrmCusArea" buffer, which execute also
                // opens, is set to null before the message is written and the user is redirected
                // to the list.
                for (String key : buff.getRecord().fields().names()) {
                    buff.setValue(key, null);
                }
                buff.setValue("msg", "请您先选择您需要修改主责业务的客户！");
                return new RedirectPage(this, "TFrmCusArea");
            }

            // 创建多个客户的编号
            if (cusCodes != null && cusCodes.length > 0) {
                buff.setValue("length", cusCodes.length);
                for (int i = 0; i < cusCodes.length; i++) {
                    buff.setValue("cusCode" + i, cusCodes[i]);
                }
            }

            // 窗栏布局
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusArea.updateSales");

            // The chosen option code is sent as OPSelect: 1 replaces, 2 adds and 3 removes the
            // selected salesperson on each customer.
            OptionField fdOPSelect = new OptionField(form, "变更", "OPSelect");
            fdOPSelect.put("1", "更换主责业务");
            fdOPSelect.put("2", "添加主责业务");
            fdOPSelect.put("3", "删除主责业务");

            CodeNameField fdsalesCode = new CodeNameField(form, "主责业务", "SalesCode_");
            fdsalesCode.setDialog(DialogConfig.showUserDialog());
            fdsalesCode.setPlaceholder("请点击选择获取主责业务");

            form.readAll();

            // 提交后开始调用服务
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 调用服务
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "length")); i++) {
                DataRow headIn = new DataRow();
                headIn.setValue("CusCode_", jspPage.getValue(buff, "cusCode" + i));
                headIn.setValue("SalesCode_", fdsalesCode.getString());
                headIn.setValue("OPSelect", fdOPSelect.getString());

                ServiceSign svr = CrmServices.TAppCusInfo.update_Sales.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
            }
            buff.setValue("msg", "责任业务变更成功");
            return new RedirectPage(this, "TFrmCusArea");

        }
    }

    /**
     * Returns the SalesArea_ value of every row from GetAreaList in service order, for the area
     * filter in execute. A failed call is rethrown as a RuntimeException.
     */
    private List<String> getCusArea() {
        ServiceSign svr = CrmServices.TAppCusInfo.GetAreaList.callLocal(this, new DataSet());
        if (svr.isFail()) {
            throw new RuntimeException(svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();

        List<String> items = new ArrayList<>();
        while (dataOut.fetch()) {
            String area = dataOut.getString("SalesArea_");
            items.add(area);
        }
        return items;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
