/*
 * Serves one web form for managing customer records: a search list, create and edit pages, and the
 * many sub-pages a customer record links to. These cover responsible salespeople, contacts,
 * receiving addresses, brand sharing, a registration request, a logo, attachments, Excel import
 * and export, channel suppliers and a queue sync. Each action reads request parameters and calls
 * CRM, PDM, admin or finance services locally or through a remote token, then renders a page or
 * redirects. Actions share state through per-user MemoryBuffer entries keyed by a form name. A
 * mutating action stores a customer code or a "msg" text there and redirects; the target page
 * reads that value back, shows the message once and then blanks it. Nested plugin interfaces let
 * other modules add search blocks, grid columns, form columns, checks and a replacement append
 * service at fixed points in execute, append, modify and the contact pages.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.local.amap.AMapInfo;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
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
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.base.UISsrBlock;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import cn.jiguang.common.utils.StringUtils;
import com.google.gson.Gson;
import com.mongodb.client.gridfs.model.GridFSFile;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import jxl.write.WriteException;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.common.MongoTable;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.EnableCustomerCare;
import site.obvoro.common.admin.options.user.AllowExportCusInfo;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.FileUtils;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Cussales;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.FileIcon;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusChannelEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.crm.option.IObjOption;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.csm.queue.QueueSyncCus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.papi.PApiServices;
import site.obvoro.common.papi.PApiToken;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.style.SupplierLinkBoth;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.MyOptionField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.amap.UIHotMap;
import site.obvoro.common.ui.docs.MarkdownHelp;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

// Customer archive management form
@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {
    /**
     * Root object-type code for customer categories. append and the list's category option use it
     * as the default ObjType_. addParentList treats any downloaded row whose Code_ starts with it
     * as a category link rather than a customer. The list only offers the category-control menu
     * when the selected objType begins with it.
     */
    private static final String ObjCusType = "1001";

    /**
     * Injected by Spring. append and modify use it to fill the default Currency_ and the currency
     * option map, and excelAppend uses the same map to reject unknown currency codes in imported
     * rows.
     */
    @Autowired
    public CurrencyRate currencyRate;


    /**
     * Extension point for the list page. execute calls execute_attachSearch for every plugin after
     * the built-in search blocks and before form.loadConfig. On PC it calls execute_attachGrid
     * after the built-in columns and before grid.loadConfig, so plugin blocks pass through the
     * same user configuration. Phone layouts never call execute_attachGrid.
     */
    public static interface TFrmCusInfo_executeImpl extends PluginsImpl {
        //增加搜索框页面
        public void execute_attachSearch(IHandle handle, VuiForm form);

        //增加表格列
        public void execute_attachGrid(IHandle handle, VuiGrid grid);

    }


    /**
     * Builds the customer list. It reads the search form into a DataRow, turns it into a Download
     * request row, runs the request locally or against a sub-corp, and renders a phone chunk or a
     * PC grid inside form3 so the checkboxes can be posted to batch actions. It then adds toolbar
     * menus that depend on the disable filter, and shows any message left in the buffer by a
     * previous action.
     */
    @Override
    public IPage execute() throws ServiceExecuteException, UserNotFindException {
        // Users with the 货主 role never see the list. They are redirected to modify, which finds
        // the customer code through its own buffer or through the modify plugins.
        RolePassport.RoleEnum role = RolePassport.getRole(this);
        if (RolePassport.RoleEnum.货主 == role) {
            return new RedirectPage(this, "TFrmCusInfo.modify");
        }
        UICustomPage page = new UICustomPage(this);
        UIFooter footer = page.getFooter();

        page.addScriptFile("js/accounting/FrmAccountingObj.js");
        // On phones the footer's check-all control is pointed at the checkBoxName inputs that
        // block1 renders for each row.
        if (getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }
        if (OurInfoList.build().isPermit(this.getCorpNo())) {
            footer.addButton("增加", "TFrmCusInfo.append");
        }

        // The key (user code, "TFrmCusInfo") is the same one that updateStatus, batchStopOrEnable
        // and syncToCSM write "msg" into, and the same one append reads "objType" from. Messages
        // from those actions therefore surface at the end of this method, and the category chosen
        // here becomes the ObjType_ of new customers.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCusInfo.class.getSimpleName())) {

            page.addScriptFile("js/base/customer/TFrmCusInfo.js");
            page.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // current is the search form's data row. Defaults go in before form.readAll, so
            // submitted or buffered values replace them. MaxRecord_ starts at 500, which is passed
            // on as the Download row limit.
            DataRow current = new DataRow();
            // 查询笔数
            current.setValue("MaxRecord_", 500);
            // 是否可以看全部客户
            boolean showAllCus = ShowAllCus.isOn(this);
            // 不可查看全部客户的情况下，默认为自己的客户
            if (!showAllCus) {
                // Only the display name of the current user is preset for users without the
                // show-all option. The salesman code-name block is added below only when
                // showAllCus is true, so these users get no control to change it.
                current.setValue("salesCode_name", UserList.getName(this.getUserCode()));
            }

            VuiForm form = new VuiForm(page.getContent());
            form.buffer(buff);
            form.dataRow(current);
            form.strict(false);
            form.action("TFrmCusInfo");

            SsrFormStyleDefault style = form.defaultStyle();
            int display;
            // Phones hide the optional filters by default and use a separate template id; PC lets
            // the user choose which filters to show. display feeds every block added after this
            // point.
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            form.addBlock(style.getSearchTextButton().field("searchText").autofocus(true));
            String dateFrom = null, dateTo = null;
            // The creation-date range exists only on PC. On phones dateFrom and dateTo stay null,
            // so the date filter is never sent from a phone.
            if (!getClient().isPhone()) {
                form.addBlock(style.getDateRange("建档时间", "AppDate_From", "AppDate_To")).display(0);
            }
            form.addBlock(style.getString("客户类别", "cusType").dialog(new String[]{"showCusTypeDialog"})).display(display);
            // The "enable" option's key is the category already stored in the buffer, or
            // ObjCusType when none is stored. Picking it keeps the user at the category level they
            // navigated to. For example, a buffered "10010002" gives the option key "10010002",
            // while an empty buffer gives "1001". The empty key switches category control off.
            FormStringField cusTypeField = style.getString("分类授权管控", "objType");
            cusTypeField.toMap("", getClient().isPhone() ? "不启用分类授权管控" : "不启用");
            String objTypeTemp = page.getValue(buff, "objType");
            cusTypeField.toMap(Utils.isEmpty(objTypeTemp) ? ObjCusType : objTypeTemp, getClient().isPhone() ? "启用分类授权管控" : "启用");
            form.addBlock(cusTypeField).display(display);

            //有权看全部客户
            if (showAllCus) {
                form.addBlock(style.getCodeName("责任业务", "salesCode", new String[]{DialogConfig.showsalesmanDialog()}).placeholder("请点击获取责任业务")).display(display);
            }
            // The keys "0" to "3" are the only values parsed into OutUPLevel_ below; the empty key
            // means every price level.
            form.addBlock(style.getString("取价设置", "outUPLevel")
                            .toMap("", "所有取价").toMap("0", "出厂价")
                            .toMap("1", "批发价").toMap("2", "零售价")
                            .toMap("3", "进货价"))
                    .display(display);

            // A LinkedHashMap keeps "all customers" first in the drop-down. The empty key leaves
            // Final_ out of the request, "1" asks for final records and "0" for non-final ones.
            LinkedHashMap<String, String> fnlMap = new LinkedHashMap<>();
            fnlMap.put("", "所有客户");
            fnlMap.put("1", getClient().isPhone() ? "已生效客户" : "已生效");
            fnlMap.put("0", getClient().isPhone() ? "未生效客户" : "未生效");
            form.addBlock(style.getString("生效状态", "fnl").toMap(fnlMap)).display(display);
            form.addBlock(style.getString("使用状态", "disable").toMap("0", "使用中").toMap("1", "已停用")).display(display);

            form.addBlock(style.getString("地区搜索", "searchArea").dialog(new String[]{"showAreaDialog"}).readonly(true).placeholder("请点击选择地区")).display(display);
            form.addBlock(style.getNumber("载入笔数", "MaxRecord_")).display(display);

            // 插件
            List<TFrmCusInfo_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmCusInfo_executeImpl.class);
            for (TFrmCusInfo_executeImpl plugins : pluginsList) {
                plugins.execute_attachSearch(this, form);
            }
            form.loadConfig(this);

            // After this call current holds the submitted or buffered filter values, and every
            // value the method reads below comes from it.
            form.readAll(this.getRequest(), "submit", "search");
            String searchText = current.getString("searchText");
            if (!getClient().isPhone()) {
                dateFrom = current.getString("AppDate_From");
                dateTo = current.getString("AppDate_To");
            }
            String cusType = current.getString("cusType");
            String objType = current.getString("objType");
            String salesCode = current.getString("salesCode");
            String outUPLevel = current.getString("outUPLevel");
            String fnl = current.getString("fnl");
            String disable = current.getString("disable");
            // An empty disable filter is treated as "0", so a first visit lists customers in use
            // and shows the 生效/撤销 buttons and the in-use menus.
            if ("".equals(disable))
                disable = "0";

            Boolean enableButton = EnableBusiCenterMode.enableButton(this);
            // The final/revoke buttons are offered only while listing customers in use. Their
            // argument is the target final state, which matches the newStatus values that
            // updateStatus checks.
            if ("0".equals(disable)) {
                footer.addButton("生效", "javascript:updateFinish('1')");
                footer.addButton("撤销", "javascript:updateFinish('0')");
            }

            // headIn is the request row for TAppCusInfo.Download. SalesMode_ 0, NotSearchPayee and
            // CusSearch are fixed flags, and MaxRecord_ limits the rows returned.
            DataRow headIn = new DataRow();
            headIn.setValue("SalesMode_", 0);
            headIn.setValue("NotSearchPayee", true);
            headIn.setValue("MaxRecord_", current.getString("MaxRecord_"));
            headIn.setValue("CusSearch", true); // 让查询站点知道,不要返回其他不要字段

            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);
            }
            // sub_corp_no_ is not one of the built-in blocks. It is only present when a plugin
            // block or the loaded form configuration supplied it, and it later decides between the
            // remote and the local Download.
            if (current.hasValue("sub_corp_no_"))
                headIn.setValue("sub_corp_no_", current.getString("sub_corp_no_"));

            // With fnl empty neither branch runs, so Final_ is absent and both final and non-final
            // customers come back.
            if ("0".equals(fnl)) {
                headIn.setValue("Final_", false);
            } else if ("1".equals(fnl)) {
                headIn.setValue("Final_", true);
            }

            String pageno = this.getRequest().getParameter("pageno");
            String submit = this.getRequest().getParameter("submit");

            // 提交查询或翻页时按条件查询
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // submit=updateBuff is what the category links built by addParentList send.
                // Storing objType in the buffer lets the next render key the "enable" option on it
                // and lets append file new customers under it.
                if ("updateBuff".equals(submit)) {
                    buff.setValue("objType", objType);
                }

                if (dateFrom != null && !"".equals(dateFrom)) {
                    headIn.setValue("AppDate_From", dateFrom);
                }

                if (dateTo != null && !"".equals(dateTo)) {
                    headIn.setValue("AppDate_To", dateTo);
                }
                if (cusType != null && !"".equals(cusType)) {
                    headIn.setValue("CusType_", cusType);
                }

                // outUPLevel can only be "" or one of the option keys "0" to "3", so
                // Integer.parseInt receives a digit here.
                if (!"".equals(outUPLevel)) {
                    headIn.setValue("OutUPLevel_", Integer.parseInt(outUPLevel));
                }
                if (objType != null && !"".equals(objType)) {
                    headIn.setValue("ObjType_", objType);
                }

                // Disable_ is sent as a boolean: false for "0" (in use) and true for any other
                // value, so "1" lists stopped customers.
                headIn.setValue("Disable_", !"0".equals(disable));
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
                // 加入时间查询
                if (!Utils.isEmpty(current.getString("joinFrom"))) {
                    headIn.setValue("JoinDate_From", current.getDatetime("joinFrom"));
                }
                if (!Utils.isEmpty(current.getString("joinTo"))) {
                    headIn.setValue("JoinDate_To", current.getDatetime("joinTo"));
                }

                // 加入地区查询
                if (!Utils.isEmpty(current.getString("searchArea"))) {
                    String[] area = current.getString("searchArea").split("/");
                    if (area.length > 2) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                        headIn.setValue("Area3_", area[2]);
                    } else if (area.length > 1) {
                        headIn.setValue("Area1_", area[0]);
                        headIn.setValue("Area2_", area[1]);
                    } else {
                        headIn.setValue("Area1_", area[0]);
                    }
                }
            } else {
                // 首次进入时仅显示靠前的客户
                headIn.setValue("CusViewTop_", true);
            }
            // CusCorpNo_ is forwarded whether or not a search was submitted.
            if (current.hasValue("CusCorpNo_")) {
                headIn.setValue("CusCorpNo_", current.getString("CusCorpNo_"));
            }

            // 业务中心查询其它公司的客户时走远程服务，否则查本地
            ServiceSign svr;
            String subCorpNo = headIn.getString("sub_corp_no_");
            boolean enableBusiCenterMode = EnableBusiCenterMode.isOn(this);
            // The remote call is chosen only when business-center mode is on, this corp is a
            // service center, and sub_corp_no_ names a different corp. In every other case the
            // Download runs against the local corp.
            if (enableBusiCenterMode && ObvoroCommon.isServiceCenter(this) && !Utils.isEmpty(subCorpNo) && !subCorpNo.equals(this.getCorpNo())) {
                if (headIn.hasValue("SalesCode_"))
                    headIn.setValue("Sales_phone_", UserList.build().get(headIn.getString("SalesCode_")).map(UserInfoEntity::getMobile_).orElse(headIn.getString("SalesCode_")));
                headIn.setValue("showAllCus", showAllCus);
                svr = CrmServices.TAppCusInfo.Download.callRemote(new RemoteToken(this, subCorpNo), headIn);
            } else
                svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            // A failed Download ends the action with only the service message; no grid or menus
            // are built.
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            // 如果数据集合长度为0并且搜索的是客户名称并搜索过
            if (dataOut.size() == 0 && submit != null && !"".equals(searchText)) {
                String text = searchText != null ? searchText : "";
                String msg = String.format("找不到【%s】，请重新查询，或直接<a href=\"TFrmCusInfo.append?text=%s\">建立此客户</a>！",
                        HtmlUtils.htmlEscape(text), URLEncoder.encode(text, StandardCharsets.UTF_8));
                page.setMessageHtml(msg);
            }

            // When a category is selected, addParentList removes the category rows from dataOut
            // before any grid reads it and shows them as navigation links instead.
            if (objType != null && !"".equals(objType)) {
                addParentList(page, objType, dataOut);
            }

            // form3 wraps the grid or chunk, so its checkboxes and these hidden fields are what
            // the JavaScript batch actions submit. For example, the sync menu posts form3 to
            // syncToCSM, and the batch stop/enable menus submit it to batchStopOrEnable.
            UIForm acform = new UIForm(page.getContent());
            acform.setId("form3");
            acform.addHidden("newStatus", "0");
            acform.addHidden("PCode", ObjCusType);
            acform.addHidden("categoryTag", "cus");

            boolean isServiceCenter = ObvoroCommon.isServiceCenter(this);
            // 以下是显示表格
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // Each checkbox value is "code=final", for example "C001=true". updateStatus
                // splits it to reject duplicate state changes; batchStopOrEnable and syncToCSM
                // keep only the part before "=".
                block1.slot0(style4.getCheckboxIt("checkBoxName", () -> {
                    return String.format("%s=%s", dataOut.getString("Code_"), dataOut.getString("Final_"));
                }));
                block1.slot1(style5.getLinkBothField(dataOut, "", "ShortName_").url(() -> {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("CusInfo");
                    url2.putParam("code", dataOut.getString("Code_"));
                    // The customer link carries subCorpNo only for records that the remote
                    // sub-corp branch above returned; local records link without it.
                    if (enableBusiCenterMode && isServiceCenter && !subCorpNo.equals(this.getCorpNo()))
                        url2.putParam("subCorpNo", subCorpNo);
                    url2.putParam("url", "TFrmCusInfo");
                    return url2.getUrl();
                }));

                block1.slot2(style4.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmCusInfo.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style5.getCustomString("取价设置", "OutUPLevel_", () -> {
                    // OutUPLevel_ holds an ordinal, and the enum's title is what the phone card
                    // shows.
                    return dataOut.getEnum("OutUPLevel_", CusInfoEntity.OutUPLevelEnum.class).title();
                }));

                block2.slot1(style4.getString2("主责业务", "SalesName_").url(() -> {
                    // A blank SalesCode_ yields an empty URL, so customers without a responsible
                    // salesman show the name without a link.
                    if (dataOut.getString("SalesCode_").trim().length() > 0) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("SalesCode_"));
                        if (enableBusiCenterMode && isServiceCenter && !subCorpNo.equals(this.getCorpNo()))
                            url.putParam("subCorpNo", subCorpNo);
                        url.setTarget("_blank");
                        return url.getUrl();
                    }
                    return "";
                }));

                block2.slot2(style5.getCustomString("折扣率", "Discount_", () -> {
                    return String.valueOf(dataOut.getDouble("Discount_"));
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style5.getCustomString("期初应收账款", "InitAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("InitAmount_"));
                }));

                // Users holding the acc.ar.manage passport see the receivable amount in this slot;
                // everyone else sees the final/non-final status.
                PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
                if (ps.isExecute()) {
                    block3.slot1(style4.getString2("应收账款", "ARAmount"));
                } else {
                    block3.slot1(style5.getCustomString("状态", "Final_", () -> {
                        return dataOut.getBoolean("Final_") ? "已生效" : "未生效";
                    }));
                }
                // Tapping the mobile number opens a new customer-care record prefilled with this
                // customer's code and mobile number.
                block3.slot2(style4.getString2("手机", "Mobile_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCare.append");
                    url.putParam("cusCode", dataOut.getString("Code_"));
                    url.putParam("mobile", dataOut.getString("Mobile_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style4.getRowString2("地址", "Address_"));
            } else {
                // The PC grid is built only when rows came back, so an empty result shows just the
                // page message, if any.
                if (dataOut.size() > 0) {
                    VuiGrid grid = new VuiGrid(acform);
                    grid.dataSet(dataOut);
                    grid.templateId(this.getClass().getSimpleName() + "_grid");
                    SsrGridStyleDefault style2 = grid.defaultStyle();
                    grid.addBlock(style2.getBoolean("选择", "checkBoxName", 2).readonly(false).allowCheckedAll(true).value(() -> {
                        return String.format("%s=%s", dataOut.getString("Code_"), dataOut.getString("Final_"));
                    })).option("checkBoxName", "");
                    grid.addBlock(style2.getIt());
                    // The sub-corp number is placed in the dataset head before the dataset is
                    // handed to SupplierLinkBoth, which receives the whole dataset rather than
                    // single values.
                    if (isServiceCenter && !subCorpNo.equals(this.getCorpNo()))
                        dataOut.head().setValue("subCorpNo", subCorpNo);
                    grid.addBlock(new SupplierLinkBoth("客户简称").setDataSet(dataOut));
                    grid.addBlock(style2.getString("取价设置", "OutUPLevel_", 4));
                    // Remote results may lack OutUPLevel_ or Final_, so the text converters are
                    // only attached when the field exists. They turn the stored ordinal or boolean
                    // into its display title.
                    if (dataOut.fields().exists("OutUPLevel_"))
                        dataOut.fields().get("OutUPLevel_").onGetText(data -> {
                            return data.source().getEnum(data.key(), CusInfoEntity.OutUPLevelEnum.class).title();
                        });
                    grid.addBlock(style2.getString("主责业务", "SalesName_", 4).url(() -> {
                        if (dataOut.getString("SalesCode_").trim().length() > 0) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("UserInfo");
                            url.putParam("code", dataOut.getString("SalesCode_"));
                            if (enableBusiCenterMode && ObvoroCommon.isServiceCenter(this) && !subCorpNo.equals(this.getCorpNo()))
                                url.putParam("subCorpNo", subCorpNo);
                            url.setTarget("_blank");
                            return url.getUrl();
                        } else
                            return "";
                    }));
                    grid.addBlock(style2.getDouble("折扣率", "Discount_"));
                    grid.addBlock(style2.getDouble("期初应收账款", "InitAmount_"));
                    PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
                    if (ps.isExecute())
                        grid.addBlock(style2.getDouble("应收账款", "ARAmount"));
                    grid.addBlock(style2.getString("状态", "Final_", 4));
                    if (dataOut.fields().exists("Final_"))
                        dataOut.fields("Final_").onGetText(data -> {
                            return data.source().getBoolean("Final_") ? "已生效" : "未生效";
                        });

                    grid.addBlock(style2.getString("手机", "Mobile_", 8));
                    grid.addBlock(style2.getString("电话", "Tel1_", 7)).display(2);
                    grid.addBlock(style2.getString("所属分类", "ObjName_", 4)).display(2);
                    // The option map turns the stored AreaLevel_ value into the label shown in the
                    // cell.
                    grid.addBlock(style2.getString("代发等级", "AreaLevel_", 4).toMap(TradeZoneEnum.ordinals())).display(2);
                    grid.addBlock(style2.getDatetime("更新时间", "UpdateDate_")).display(2);

                    grid.addBlock(style2.getString("地址", "Address_", 20));
                    // The remark column is shown only to users who are allowed to export customer
                    // information.
                    if (AllowExportCusInfo.isOn(this)) {
                        grid.addBlock(style2.getString("备注", "Remark_", 10));
                    }
                    // The operation column links to modify for the current row, adding subCorpNo
                    // when the grid shows another corp's customers.
                    grid.addBlock(style2.getOpera(4)).onCallback("url", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCusInfo.modify");
                        url.putParam("code", dataOut.getString("Code_"));
                        if (enableBusiCenterMode && ObvoroCommon.isServiceCenter(this) && !subCorpNo.equals(this.getCorpNo()))
                            url.putParam("subCorpNo", subCorpNo);
                        return url.getUrl();
                    });

                    grid.template().forEach(ssr -> ssr.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                    // Plugin columns are added before grid.loadConfig, so saved user column
                    // settings apply to them as well.
                    for (TFrmCusInfo_executeImpl plugins : pluginsList) {
                        plugins.execute_attachGrid(this, grid);
                    }
                    grid.loadConfig(this);
                    // 有所属公司列时，将其移至第3列并填入公司名称
                    if (grid.columns().remove("所属公司")) {
                        Map<String, String> corpMap = ObvoroCommon.getCorpMap(this, getCorpNo());
                        corpMap.put(getCorpNo(), "业务中心");
                        grid.columns().add(2, "所属公司");
                        grid.dataSet().forEach(item -> {
                            if (item.hasValue("sub_corp_no_"))
                                item.setValue("corp_name", corpMap.get(item.getString("sub_corp_no_")));
                            else
                                item.setValue("corp_name", corpMap.get(item.getString("CorpNo_")));
                        });
                    }
                    // Removing and re-adding "操作" moves the operation column to the end after any
                    // configuration reorder.
                    if (grid.columns().remove("操作"))
                        grid.columns().add("操作");
                }
                // The Download service can pass a notice in its head row; on PC it is shown as the
                // page message.
                if (dataOut.head().exists("message")) {
                    page.setMessage(dataOut.head().getString("message"));
                }
            }

            UIToolbar toolbar = page.getToolBar(this);
            // 加载 MD 提示
            new MarkdownHelp(toolbar).loadResourceFile(this, "base/FrmCusInfo_subject.md");

            page.addScriptCode(html -> {
                html.print("initSheetClamp();");
            });
            UISheetUrl section = new UISheetUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setName("客户生日提醒");
            url.setSite("TFrmCusBirthday");

            // The trade-zone menu follows the same TFrmTranOC menu check that modify uses to
            // decide whether to show the trade-zone level column.
            if (CusMenus.isOrderMenu(this, "TFrmTranOC")) {
                section.addUrl().setName("代发区域维护").setSite("FrmTradeZone");
            }
            if (this.isSuperUser()) {
                section.addUrl().setName("客户地图分布").setSite("TFrmCusInfo.hotmap");
            }
            section.addUrl().setName("生成对象代码").setSite("javascript:appendAll('FrmAccountingObj.appendAll', '0')");
            Plugins.attachMenu(this, section, "execute", this.getClient().isPhone());
            // The sync menu opens a dialog to pick the target corp, then posts form3 with the
            // checked codes to syncToCSM.
            if (ObvoroCommon.checkCsmVerify(this))
                section.addUrl().setName("同步客户至云仓").setSite("javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmCusInfo.syncToCSM','form3',row))");
            if ("0".equals(disable)) {

                // 分类授权管控
                if (objType != null && objType.startsWith(ObjCusType)) {
                    section.addUrl().setName("分类授权管控").setSite("javascript:postForm('TFrmCusInfo.moveCategory')");
                }
                // 批次停用
                if (Original.getOriginal(ServerConfig.getAppOriginal()) != Original.FPL)
                    section.addUrl().setName("批次停用").setSite("javascript:submitForm('form3','1','TFrmCusInfo.batchStopOrEnable')");

                if (enableButton) {
                    //导入客户
                    UrlRecord url3 = section.addUrl();
                    url3.setName("+批次导入客户");
                    url3.setSite("TFrmCusInfo.importExcel");
                    url3.putParam("objType", objType);
                }
                // The export link carries the Download service id and its export key, so the
                // queued export repeats exactly the query that produced this list.
                section.addUrl().setName("导出到文件").setSite(String.format("javascript:exportExcel('TFrmCusInfo.export?service=%s&exportKey=%s')", svr.id(), svr.getExportKey()));
            } else {
                section.addUrl().setName("批次启用").setSite("javascript:submitForm('form3','0','TFrmCusInfo.batchStopOrEnable')");
            }

            // 批次操作
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("批次操作");


            // This read, show and clear sequence is how messages left by updateStatus,
            // batchStopOrEnable, append and syncToCSM reach the user once, after their redirect
            // back to this page.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }


    /**
     * Turns category rows in the Download result into links. The parent is objType minus its last
     * four characters; for example, "100100020003" has the parent "10010002". A four-character
     * objType has no back link, and its fallback parent is ObjCusType. Every row whose Code_
     * starts with ObjCusType becomes a link, keyed by code, and is deleted from dataOut, so the
     * grid built afterwards shows customers only.
     */
    private void addParentList(UICustomPage page, String objType, DataSet dataOut) {
        String urlParent;
        if (objType.length() > 4)
            urlParent = objType.substring(0, objType.length() - 4);
        else
            urlParent = ObjCusType;
        LinkedHashMap<String, String> categoryMap = new LinkedHashMap<>();
        if (objType.length() > 4) {
            categoryMap.put(urlParent, "返回上级");
        }
        while (dataOut.fetch()) {
            if (dataOut.getString("Code_").startsWith(ObjCusType)) {
                categoryMap.put(dataOut.getString("Code_"), dataOut.getString("ShortName_"));
                dataOut.delete();
            }
        }
        // The block template repeats the anchor between ${map.begin} and ${map.end} once per map
        // entry, in insertion order, so the back link comes first. Each link reloads the list with
        // that objType and submit=updateBuff.
        new UISsrBlock(page.getContent(), """
                                        <div role="group" id="category">
                        ${map.begin}
                        <a style="padding-right:1.5em;"
                            href="TFrmCusInfo?objType=${map.key}&submit=updateBuff">${map.value}</a>
                        ${map.end}
                    </div>""").block().toMap(categoryMap);
    }


    /**
     * Category moving, adding and deleting are handled by the TFrmMoveCategory bean; these three
     * actions only forward to it.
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
        var obj = Application.getBean(TFrmMoveCategory.class);
        return obj.deleteCusObject();
    }


    /**
     * Sets or revokes final status for the checked rows. Every checkbox value is "code=final". Any
     * selected row already in the requested state rejects the whole batch before the service is
     * called; for example, "C1=true" with newStatus "1" stops here. Otherwise one row per code is
     * sent with Final_ true when newStatus is "1". Both outcomes redirect with submit=true, so the
     * list re-runs its query.
     */
    public IPage updateStatus() {
        String[] cusCodes = getRequest().getParameterValues("checkBoxName");
        String newStatus = getRequest().getParameter("newStatus");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", "您未选中任何一个客户，请您先选择一个客户再执行生效或者撤销！");
                return new RedirectPage(this, "TFrmCusInfo");
            }
            DataSet dataIn = new DataSet();
            for (String str : cusCodes) {
                String[] arr = str.split("=");
                if ("true".equals(arr[1]) && "1".equals(newStatus)) {
                    buff.setValue("msg", "不允许重复生效已生效的客户资料！");
                    return new RedirectPage(this, "TFrmCusInfo");
                }
                if ("false".equals(arr[1]) && "0".equals(newStatus)) {
                    buff.setValue("msg", "不允许重复撤销未生效的客户资料！");
                    return new RedirectPage(this, "TFrmCusInfo");
                } else
                    dataIn.append().setValue("Code_", arr[0]).setValue("Final_", "1".equals(newStatus));
            }
            var svr = CrmServices.TAppCusInfo.update_CusInfo.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo?submit=true");
            }
            if ("1".equals(newStatus))
                buff.setValue("msg", "执行生效操作成功！");
            else
                buff.setValue("msg", "执行撤销操作成功！");
        }
        return new RedirectPage(this, "TFrmCusInfo?submit=true");
    }


    /**
     * Shows the responsible salespeople of one customer. It looks the customer up to learn its
     * final status, then lists the SvrCusSales rows as a phone chunk or a PC grid, with delete
     * links. Its buffer key is the one deleteSales writes "msg" into, so a delete result appears
     * here after the redirect.
     */
    public IPage registResbusiness() throws CusNotFindException, DataQueryException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("责任业务主要用于设置指定的业务人员管理客户，便于业务上的分类和管理");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url1 = section1.addUrl();
        url1.setName("主责业务统计");
        url1.setSite("TSchCurrentSale04");

        boolean isModify = SecurityPolice.check(this, "sell.base.manage", "finish");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.registResbusiness")) {
            // The customer code is read through this buffer, so deleteSales can redirect back here
            // without a code parameter.
            String cusCode = jspPage.getValue(buff, "cusCode");

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // An unknown customer code raises DataQueryException instead of rendering an empty
            // page.
            boolean fnl = cl.get(cusCode).orElseThrow(() -> new DataQueryException("没有找到客户代码：%s", cusCode)).getFinal_();

            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, "修改客户资料");
            header.setPageTitle("设置授权和主责业务");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", String.format("TFrmCusInfo.appendSales?code=%s", cusCode));

            // for this corp, a finalized customer's sales list is locked unless the user has the finish right
            if ("131001".equals(getCorpNo()) && fnl && !isModify) {
                jspPage.addScriptCode(html -> html.print("$('#button1').hide();"));
            }

            var svr = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            final DataSet dataOut = svr.dataOut();
            // An empty list still renders the layout below; only the notice is added.
            if (dataOut.eof()) {
                jspPage.setMessage("该客户当前还没有责任业务！");
            }

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                    headBlock.slot0(style4.getNumber("", "Level_"));
                    headBlock.slot1(style5.getCustomString("", "SalesName_", () -> {
                        UIUrl url = new UIUrl();
                        url.setText(dataOut.getString("SalesName_"));
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("SalesCode_"));
                        return url.toString();
                    }));
                    headBlock.slot2(style5.getCustomString("", "status_", () -> {
                        if ("131001".equals(getCorpNo()) && fnl && !isModify) {
                            return "";
                        }
                        UIUrl url = new UIUrl();
                        url.setText("删除");
                        url.setHintMsg("是否确认删除？");
                        url.setSite("TFrmCusInfo.deleteSales");
                        url.putParam("salesCode", dataOut.getString("SalesCode_"));
                        url.putParam("cusCode", dataOut.getString("CusCode_"));
                        return url.toString();
                    }));
                }
                {
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(style5.getCustomRowString("状态", "Status_", () -> {
                        // Status_ is read as an enum; authorized rows are coloured green, stopped
                        // rows red, and other states use the default style.
                        var cusStatus = dataOut.getEnum("Status_", Cussales.CusSalesStatus.class);
                        String cssStyle = "";
                        if (Cussales.CusSalesStatus.已授权 == cusStatus) {
                            cssStyle = "color: green;" + "display: inline-block;";
                        } else if (Cussales.CusSalesStatus.已停用 == cusStatus) {
                            cssStyle = "color: red;" + "display: inline-block;";
                        }
                        UISpan span = new UISpan();
                        span.setText(cusStatus.name());
                        span.setCssStyle(cssStyle);
                        return span.toString();
                    }));
                    block3.slot1(style4.getNumber("", "Source_").toList(Cussales.CusSalesSource.values()));
                }
                {
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(style4.getString2("更新人员", "UpdateName").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("UpdateUser_"));
                        return url.getUrl();
                    }));
                    block4.slot1(style4.getString2("", "UpdateDate_"));
                }
                {
                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(style4.getString2("建档人员", "AppName").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("AppUser_"));
                        return url.getUrl();
                    }));
                    block5.slot1(style4.getString2("", "AppDate_"));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "_execute_grid_pc");
                grid.dataSet(dataOut);

                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                {
                    grid.addBlock(defaultStyle.getString("层级", "Level_", 4));
                    grid.addBlock(defaultStyle.getNumber("类型", "Source_", 5).toList(Cussales.CusSalesSource.values()));
                    grid.addBlock(defaultStyle.getString("账号", "SalesName_", 4).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("SalesCode_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(style2.getCustomString("状态", "Status_", () -> {
                        var cusStatus = dataOut.getEnum("Status_", Cussales.CusSalesStatus.class);
                        String cssStyle = "";
                        if (Cussales.CusSalesStatus.已授权 == cusStatus) {
                            cssStyle = "color: white;background-color: green;" + "display: inline-block;";
                        } else if (Cussales.CusSalesStatus.已停用 == cusStatus) {
                            cssStyle = "color: white;background-color: red;" + "display: inline-block;";
                        }
                        UISpan span = new UISpan();
                        span.setText(cusStatus.name());
                        span.setCssStyle(cssStyle);
                        return span.toString();
                    }, 5));
                    grid.addBlock(defaultStyle.getString("更新人员", "UpdateName", 4).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("UpdateUser_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(defaultStyle.getDatetime("更新日期", "UpdateDate_"));
                    grid.addBlock(defaultStyle.getString("建档人员", "AppName", 4).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("AppUser_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(defaultStyle.getDatetime("建档日期", "AppDate_"));
                    grid.addBlock(style2.getCustomString("操作", "opear", () -> {
                        if ("131001".equals(getCorpNo()) && fnl && !isModify) {
                            return "";
                        }
                        UIUrl url = new UIUrl();
                        url.setText("删除");
                        url.setHintMsg("是否确认删除？");
                        url.setSite("TFrmCusInfo.deleteSales");
                        url.putParam("salesCode", dataOut.getString("SalesCode_"));
                        url.putParam("cusCode", dataOut.getString("CusCode_"));
                        return url.toString();
                    }, 2));
                }
                grid.loadConfig(this);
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
     * Adds a responsible salesperson. The suggested level is one above the highest existing
     * Level_, compared against an optional "level" parameter. For example, existing levels 1 and 2
     * give a preset of 3. Without an opera parameter only the form is shown. On submit the level
     * must not be 0, a salesman must be chosen and must not already be listed, and then one row is
     * appended with Source_ 业务人员.
     */
    public IPage appendSales() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.addLeftMenu("TFrmCusInfo.registResbusiness", "设置责任业务");
        header.setPageTitle("增加责任业务");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("增加责任业务");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.appendSales")) {
            String cusCode = jspPage.getValue(buff, "code");

            ServiceSign cusSales = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (cusSales.isFail()) {
                return jspPage.setMessage(cusSales.message());
            }
            DataSet ds = cusSales.dataOut();
            int level = Utils.strToIntDef(getRequest().getParameter("level"), 0);
            // first() resets the cursor so the fetch loop starts from the first record.
            ds.first();
            while (ds.fetch()) {
                if (ds.getInt("Level_") > level) {
                    level = ds.getInt("Level_");
                }
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo.appendSales");
            form.setId("appendSales");

            StringField fdLevel = new StringField(form, "层级", "Level_");
            fdLevel.setShowStar(true);
            form.current().setValue(fdLevel.getField(), level + 1);

            CodeNameField fdSalesCode = new CodeNameField(form, "业务人员", "SalesCode_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            fdSalesCode.setReadonly(true);

            StringField fdRemark = new StringField(form, "备注", "Remark_");

            // readAll loads the submitted values over the preset, so on submit fdLevel reflects
            // the user's entry rather than the computed level + 1.
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            if (getRequest().getParameter("opera") == null) {
                return jspPage;
            }

            String salesCode = getRequest().getParameter("SalesCode_");
            String remark = fdRemark.getString();

            level = fdLevel.getInt();
            if (level == 0) {
                jspPage.setMessage("业务人员的层级不能为空！");
                return jspPage;
            }

            if ("".equals(salesCode)) {
                jspPage.setMessage("业务人员不能为空，请您选择一个业务人员！");
                return jspPage;
            }

            // Duplicates are found against the list downloaded at the start of this request, by
            // SalesCode_ only.
            if (ds.locate("SalesCode_", salesCode)) {
                jspPage.setMessage("您已添加过该业务人员，无需重复添加！");
                return jspPage;
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("status_", 1);
            dataIn.append()
                    .setValue("CusCode_", cusCode)
                    .setValue("Level_", level)
                    .setValue("SalesCode_", salesCode)
                    .setValue("Source_", Cussales.CusSalesSource.业务人员)
                    .setValue("Remark_", remark);

            ServiceSign svr = PdmServices.SvrCusSales.append.callLocal(this, dataIn);
            // After a successful add the page stays open and the level preset moves up by one, so
            // the next salesman defaults to the next level.
            if (!svr.isFail()) {
                form.current().setValue(fdLevel.getField(), level + 1);
                jspPage.setMessage("业务人员添加成功，您可以继续添加或返回！");
                return jspPage;
            }
            return jspPage.setMessage(svr.message());
        }
    }



    /**
     * Deletes one responsible salesperson by customer and salesman code, then stores the outcome
     * under the registResbusiness buffer key so that page shows it after the redirect.
     */
    public IPage deleteSales() throws WorkingException {
        String salesCode = getRequest().getParameter("salesCode");
        String cusCode = getRequest().getParameter("cusCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmCusInfo.registResbusiness"})) {
            ServiceSign svr = PdmServices.SvrCusSales.delete.callLocal(this, DataRow.of("CusCode_", cusCode, "SalesCode_", salesCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo.registResbusiness");
            }
            buff.setValue("msg", String.format("责任业务%s删除成功！", salesCode));
        }
        return new RedirectPage(this, "TFrmCusInfo.registResbusiness");
    }


    //接口实现该方法是追加不同字段内容，其中VuiForm就是原先的ssrform
    public interface TFrmCusInfo_appendImpl extends PluginsImpl {
        /**
         * Called once per plugin after the built-in columns and before the quote-control column,
         * so plugin columns appear between them. It may throw ServiceExecuteException, which
         * leaves append.
         */
        public void append_addColumn(IHandle handle, VuiForm ssrform) throws ServiceExecuteException;

        //返回让append添加新增插件逻辑
        public ServiceSign append_getService(ServiceSign svrCode);

        /**
         * Runs after the short and full name checks and before geocoding. Returning false stops
         * the save and renders the page, so the plugin is expected to set its own message on it.
         */
        public boolean append_verifyPost(IHandle handle, VuiForm ssrform, AbstractPage page);
    }


    /**
     * Shows and handles the new-customer form. It refuses child corps in business-center mode and
     * users without insert rights. It fills defaults, lists columns and plugin columns, and on
     * submit normalizes flags and area and checks required names and plugins. It then geocodes the
     * address and calls the append service, which may be replaced by plugins. A duplicate warning
     * moves the record to repeatCus; success moves to modify.
     */
    public IPage append() throws WorkingException, ServiceExecuteException, DataValidateException, UserNotFindException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("增加客户资料");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮");

        // 右侧辅助栏目
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();
        url.setName("信用额度设置");
        url.setSite("TFrmCusCreditLimit");
        UrlRecord url1 = section1.addUrl();
        url1.setName("未下单客户榜");
        url1.setSite("TSchDistributor_5");
        UrlRecord url2 = section1.addUrl();
        url2.setName("销售客户统计");
        url2.setSite("TSchCurrentSale05");

        // In business-center mode a child corp's account cannot add customers; only the center
        // account can.
        if (EnableBusiCenterMode.isOn(this)) {
            // 业务中心模式下，子公司帐号不可添加客户
            GroupToken group = new GroupToken(this);
            if (group.isChildCorp()) {
                return page.setMessage("添加客户请登录业务中心账号");
            }
        }
        // The current user's mobile number is sent as sales_phone_ with the new record, so a
        // missing user record ends the action with UserNotFindException.
        UserInfoEntity userinfo = UserList.build().get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(getUserCode()));

        // The key {user, "TFrmCusInfo"} matches the list page's buffer. The objType the list
        // stored there becomes the new customer's category, and the permission message written
        // here is shown by the list after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmCusInfo"})) {
            page.addScriptFile("js/area/BaseArea.js");
            page.addScriptFile("js/base/TFrmCusInfo_modify-2.js");
            page.addScriptCode(html -> html.print("page_main();"));

            // 判断权限，有增加权限才可逛这个页面
            if (!SecurityPolice.check(this, "sell.base.manage", "insert")) {
                buff.setValue("msg", "您没有增加权限，请您与管理员联系！");
                return new RedirectPage(this, "TFrmCusInfo");
            }

            BaseArea baseArea = Application.getBean(BaseArea.class);
            GroupToken group = new GroupToken(this);
            DataRow row = new DataRow();
            // is131001 is also read when saving: only other corps ask the service to check for
            // repeat customers.
            row.setValue("is131001", "131001".equals(getCorpNo()));
            // New customers start with tax rate 0, discount 1, opening receivable 0 and price
            // level 1.
            row.setValue("TaxRate_", 0);
            row.setValue("Discount_", 1);
            row.setValue("InitAmount_", 0); // 期初应收款
            row.setValue("OutUPLevel_", 1); // 自动增价级

            // 增加一个 VueForm 窗体，这样 Vue 会读取此窗体对应的数据结构
            VuiForm ssrform = new VuiForm(page.getPageContent(), TFrmCusInfo.class, "append");
            row.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            row.setValue("NotGroup", !group.isGroupCorp());
            ssrform.strict(false);
            ssrform.onGetHtml("省份", ssr -> {
                for (String item : baseArea.getBaseArea("Area1_")) {
                    ssr.toList(item);
                }
            });

            // 带出前端的地区信息
            baseArea.downloadArea(ssrform, row, baseArea);

            ssrform.dataRow(row);

            ssrform.onGetHtml("货运方式", ssr -> {
                ssr.toMap("searchIcon", ObvoroOss.getCommonFile("images/searchIocn.png"));
            });
            ssrform.onGetHtml("区域设置", ssr -> {
                ssr.toMap("searchIcon", ObvoroOss.getCommonFile("images/searchIocn.png"));
            });
            ssrform.onGetHtml("客户类别", ssr -> {
                ssr.toMap("searchIcon", ObvoroOss.getCommonFile("images/searchIocn.png"));
            });
            ssrform.onGetHtml("所属部门", ssr -> {
                ssr.toMap("searchIcon", ObvoroOss.getCommonFile("images/searchIocn.png"));
            });
            ssrform.onGetHtml("加盟时间", ssr -> {
                ssr.toMap("dateIcon", ObvoroOss.getCommonFile("images/dateIocn.png"));
            });
            ssrform.onGetHtml("取价设置", ssr -> {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("0", "出厂价");
                map.put("1", "批发价");
                map.put("2", "零售价");
                map.put("3", "进货价");
                // Only corp 131033 gets price level 4. excelAppend applies the same rule and
                // rejects OutUPLevel_ 4 from other corps.
                if ("131033".equals(getCorpNo())) {
                    map.put("4", "4:会员价");
                }
                ssr.toMap(map);
            });
            ssrform.onGetHtml("收款类别", ssr -> {
                ssr.toMap(Map.of("0", "月结", "1", "现金"));
            });
            ssrform.onGetHtml("币别", ssr -> {
                ssr.toMap(currencyRate.getCurrencyMap(this));
            });
            ssrform.addColumn(
                    "客户简称", "客户全称", "所属部门", "主要联系人", "手机号码", "电话号码", "电子邮箱",
                    "省份", "城市", "县区", "街道", "详细地址", "区域设置", "折扣率", "客户类别",
                    "传真号码", "货运方式", "取价设置", "期初应收账款", "ERP客户代码", "ERP业务代码",
                    "备注", "月结天数", "请款日", "税号", "税率", "发票地址", "共用客户代码", "销货取上次交易价"
                            , "允许代收其它客户款项"
            );
            // 启用了汇率菜单才显示币别
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                ssrform.addColumn("币别");
            }
            List<TFrmCusInfo_appendImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmCusInfo_appendImpl.class);
            for (TFrmCusInfo_appendImpl plugins : pluginsList) {
                plugins.append_addColumn(this, ssrform);
            }

            SsrFormStyleDefault style = ssrform.defaultStyle();
            ssrform.addColumn("必须报价并受报价控制").addBlock(style.getBoolean("必须报价并受报价控制", "EnableQuoteControl_"));

            // 页脚添加保存按钮
            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", "append"));

            // The branch below runs only for a post that carries opera; other visits render the
            // empty form.
            if (ssrform.readAll(this.getRequest(), "opera")) {
                // 将 ssrform 解析到 row 中
                DataRow ssrform_row = ssrform.dataRow();

                ssrform_row.setValue("SalesMode_", 0);

                ssrform_row.setValue("VineCorp_", "");
                // The checkbox may post "1" or "true", so both are turned into a boolean before
                // the service sees them.
                ssrform_row.setValue("GetLastUP_", "1".equals(ssrform_row.getString("GetLastUP_")) || "true".equals(ssrform_row.getString("GetLastUP_")));
                ssrform_row.setValue("PayForFast_", "1".equals(ssrform_row.getString("PayForFast_")) || "true".equals(ssrform_row.getString("PayForFast_")));

                // 根据本地缓存取得 objType
                String objType = page.getValue(buff, "objType");
                // An empty buffered category falls back to the root customer category.
                ssrform_row.setValue("ObjType_", "".equals(objType) ? ObjCusType : objType);

                // 拆分地区参数
                String area = ssrform_row.getString("area");
                if (StringUtils.isNotEmpty(area)) {
                    String areas[] = area.split("\\\\");
                    if (areas.length > 1) {
                        ssrform_row.setValue("Area1_", areas[0]);
                        ssrform_row.setValue("Area2_", areas[1]);
                    }
                    if (areas.length > 2) {
                        ssrform_row.setValue("Area3_", areas[2]);
                    }
                    if (areas.length > 3) {
                        ssrform_row.setValue("Area4_", areas[3]);
                    }
                }

                // 带出地址信息
                baseArea.downloadArea(ssrform, ssrform_row, baseArea);

                // 校验必填项
                if ("".equals(ssrform_row.getString("ShortName_"))) {
                    page.setMessage("客户简称不能为空！");
                    baseArea.downloadArea(ssrform, ssrform_row, baseArea);
                    return page;
                }
                if ("".equals(ssrform_row.getString("Name_"))) {
                    return page.setMessage("客户全称不能为空！");
                }

                //判断插件是否有问题
                for (TFrmCusInfo_appendImpl plugins : pluginsList) {
                    if (!plugins.append_verifyPost(this, ssrform, page)) {
                        return page;
                    }
                }

                // 更新坐标位置
                String address = ssrform_row.getString("Area1_") + ssrform_row.getString("Area2_") + ssrform_row.getString("Area3_") + ssrform_row.getString("Area4_") + ssrform_row.getString("Area5_");
                if (!Utils.isEmpty(address)) {
                    ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(new PApiToken(this), DataRow.of("address_", address));
                    if (!svr.isFail() && !svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            String[] positionArr = position.split(",");
                            ssrform_row.setValue("Longitude_", positionArr[0]);
                            ssrform_row.setValue("Latitude_", positionArr[1]);
                        }
                    }
                }

                // 添加重复客户校验
                if (!row.getBoolean("is131001")) {
                    ssrform_row.setValue("ValidateRepeatCus", true);
                }
                ssrform_row.setValue("sales_phone_", userinfo.getMobile_());
                // 调用相应的服务执行新增数据的操作
                ServiceSign sign =  CrmServices.TAppCusInfo.Append;
                for (TFrmCusInfo_appendImpl plugins : pluginsList) {
                    sign = plugins.append_getService(sign);
                }
                ServiceSign svr = sign.callLocal(this, ssrform_row);
                if (svr.isFail()) {
                    // 本地业务逻辑有误
                    // 如存在重复客户，则给出提示
                    DataRow headOut = svr.dataOut().head();
                    // On a repeat warning the submitted record is saved as JSON under a key of
                    // user, short name and "TFrmCusInfo.repeatCus" for 600 seconds (10 minutes).
                    // repeatCus reads it back from that key, so the confirmation page must find
                    // the same short name.
                    if (headOut.hasValue("ExistsRepeatCus")) {
                        try (MemoryBuffer buffRepeat = new MemoryBuffer(BufferType.getUserForm,
                                new String[]{getUserCode(), ssrform_row.getString("ShortName_"), "TFrmCusInfo.repeatCus"})) {
                            buffRepeat.setExpires(60 * 10);
                            buffRepeat.setValue("cusRecord", ssrform_row.toString());
                            return new RedirectPage(this, "TFrmCusInfo.repeatCus").put("shortName", ssrform_row.getString("ShortName_"));
                        }
                    }
                    page.setMessage(svr.message());
                    baseArea.downloadArea(ssrform, ssrform_row, baseArea);
                    return page;
                }

                // 添加成功后跳转到修改页面，这样可以继续设置其它栏位
                String newCusCode = svr.dataOut().head().getString("Code_");
                return new RedirectPage(this, String.format("TFrmCusInfo.modify?code=%s", newCusCode));
            }
            return page;
        }
    }


    /*
     * 重复客户提示功能页
     */
    public IPage repeatCus() throws WorkingException {
        // Lets the user confirm a customer that the append service flagged as a repeat. The record
        // saved by append is read back using the short name from the request. With opera set, the
        // record is appended again with the repeat check disabled. Without it, the page lists
        // existing customers in the same province, city and county.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("重复客户确认");

        String shortName = getRequest().getParameter("shortName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), shortName, "TFrmCusInfo.repeatCus")) {
            String cusRecord = jspPage.getValue(buff, "cusRecord");

            // The buffer lives for 10 minutes; after that the record is gone and the user has to
            // start from append again.
            if (Utils.isEmpty(cusRecord)) {
                jspPage.setMessage("缓存已失效，请重新新增客户！");
                return jspPage;
            }

            DataRow record = new DataRow();
            record.setJson(cusRecord);

            String area1 = record.getString("Area1_"); // 省
            String area2 = record.getString("Area2_"); // 市
            String area3 = record.getString("Area3_"); // 县

            // 点击增加后，直接新增此客户并跳转至修改页
            String submit = getRequest().getParameter("opera");
            if (submit != null) {

                DataRow headIn = new DataRow();
                headIn.copyValues(record); // 复制缓存中的客户记录
                // Clearing ValidateRepeatCus turns the repeat check off, so the confirmed record
                // is inserted even though it matches an existing area.
                headIn.setValue("ValidateRepeatCus", "");

                ServiceSign svr = CrmServices.TAppCusInfo.Append
                        .callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this,
                            "TFrmCusInfo.repeatCus").put("shortName",
                                    shortName);
                }

                String newCusCode = svr.dataOut().head().getString("Code_");
                return new RedirectPage(this,
                        String.format("TFrmCusInfo.modify?code=%s", newCusCode));

            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(
                    "系统检测到您新增客户【%s】时，录入的省【%s】市【%s】县【%s】已存在于系统其他客户中，请确认！",
                    shortName, area1, area2, area3);
            section.addLine("确认无误后，您可以点击下方新增按钮，继续新增此客户！");
            section.addLine("注意：请您于10分钟内确认完毕，超过10分钟后此页面将无法增加，需要重新回到新增页面增加！");

            UIFooter footer = jspPage.getFooter();
            UrlRecord url = new UrlRecord();
            // The footer button reloads this action with the same shortName and opera=true, which
            // takes the insert branch above.
            url.setSite("TFrmCusInfo.repeatCus").putParam("shortName", shortName).putParam("opera", "true");
            footer.addButton("增加", url.getUrl());

            // The comparison list is a Download filtered by the first three area levels of the
            // cached record.
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Area1_", area1, "Area2_", area2, "Area3_",
                            area3));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "Code_", "ShortName_");
            col1.setShortName("");
            col1.createUrl((row, linkUrl) -> {
                linkUrl.setSite("CusInfo");
                linkUrl.putParam("code", row.getString("Code_"));
                linkUrl.putParam("url",
                        this.getClass().getSimpleName() + ".repeatCus");
            });

            StringField col2 = new StringField(grid, "省", "Area1_",
                    4);
            StringField col3 = new StringField(grid, "市", "Area2_",
                    4);
            StringField col4 = new StringField(grid, "县", "Area3_",
                    4);
            StringField col5 = new StringField(grid, "街道",
                    "Area4_", 4);
            StringField col6 = new StringField(grid, "详细地址",
                    "Area5_", 7);

            // Phones get an explicit line layout; on PC the grid keeps its default column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Extension point for the edit page. modify_getCusInfo receives the subCorpNo parameter and
     * may return a replacement customer code. modify_addLine adds lines to the basic-data panel,
     * modify_attachColumn adds form columns, and modify_checkData can veto a save after geocoding.
     */
    public static interface TFrmCusInfo_modifyImpl extends PluginsImpl {
        //获取客户
        public Optional<String> modify_getCusInfo(IHandle handle, String custno) throws DataQueryException;

        //增加表单内容
        public void modify_addLine(IHandle handle, UIPage page, UISheetHelp help, DataRow headOut);

        //增加表单列
        public void modify_attachColumn(UIPage page, VuiForm form);

        //检验
        public boolean modify_checkData(DataRow row, UICustomPage page);
    }

    
    /**
     * Shows and saves one customer record. It loads the record locally or from a sub-corp, works
     * out update rights from the final status, builds the info panel and link menus, and fills an
     * SSR form from the record. On submit it builds the Modify request with several values taken
     * from the stored record or the raw request, geocodes, lets plugins veto, and saves. A
     * successful save redirects back here with a buffered message.
     */
    public IPage modify() throws WorkingException, UserNotFindException, CusNotFindException,
            ServiceExecuteException, DataQueryException, DataValidateException, CorpNotFindException {
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改客户资料");

        OurInfoEntity ourinfo = OurInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));

        boolean isCustom = CusMenus.isOrderMenu(this, "TFrmTranOC");

        // The buffer is closed in the finally block at the end of the method, so every return path
        // below releases it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify");
        try {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmCusInfo_modify-2.js");

            jspPage.addScriptCode(html -> {
                html.println("responseListenEvent('', 'selectOwner');");
            });
            // Several actions redirect here without a code parameter, relying on the "code" this
            // buffer holds. Each plugin returning a value replaces the code, and the last
            // non-empty result wins.
            String tempCode = jspPage.getValue(buff, "code");
            String subCorpNo = jspPage.getRequest().getParameter("subCorpNo");
            for (TFrmCusInfo_modifyImpl plugins : PluginsFactory.getPluginsList(this, TFrmCusInfo_modifyImpl.class)) {
                tempCode = plugins.modify_getCusInfo(this, subCorpNo).orElse(tempCode);
            }
            if (Utils.isEmpty(tempCode))
                return jspPage.setMessage("客户代码不允许为空！");

            boolean fnl;
            final String cusCode = tempCode;
            // The resolved code is stored back, so stopOrEable, createCorpNo, apply, bindCusUser
            // and cusLogoImg can read the customer from this buffer.
            buff.setValue("code", cusCode);
            // 从服务读取数据
            DataSet ds;
            // With a subCorpNo the record is read from that corp through a remote token;
            // getDataOutElseThrow turns a failed call into an exception instead of a page message.
            if (Utils.isEmpty(subCorpNo)) {
                ds = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode)).getDataOutElseThrow();
            } else {
                ds = CrmServices.TAppCusInfo.Download
                        .callRemote(new RemoteToken(this, subCorpNo), DataRow.of("Code_", cusCode)).getDataOutElseThrow();
            }

            if (ds.eof()) {
                return jspPage.setMessage(String.format("找不到客户【%s】信息", cusCode));
            }
            fnl = ds.getBoolean("Final_");
            boolean enableCusCare = EnableCustomerCare.isOn(this);

            if (cusCode == null)
                return jspPage.setMessage("客户代码不允许为空!");

            // superUser stays true except for corp 152025, where only super users may change the
            // price level. For others the stored OutUPLevel_ is written back unchanged on save.
            boolean superUser = true;
            if ("152025".equals(getCorpNo())) {
                // 不是超级用户，不允许修改信息
                superUser = isSuperUser();
            }
            boolean modifyCompetence = false;

            // A finalized customer needs both update and finish rights to be edited; a non-final
            // one needs update only. modifyOther, which needs update alone, decides whether the
            // link menus are shown.
            boolean modifyOther = SecurityPolice.check(this, "sell.base.manage", "update");
            if (fnl) {
                if (SecurityPolice.check(this, "sell.base.manage", "update")
                        && SecurityPolice.check(this, "sell.base.manage", "finish")) {
                    modifyCompetence = true;
                } else {
                    jspPage.setMessage("该客户已生效，您没有审核与修改权限，所以无法修改，若要修改，请与管理员联系！");
                }
            } else {
                if (SecurityPolice.check(this, "sell.base.manage", "update")) {
                    modifyCompetence = true;
                } else {
                    jspPage.setMessage("您没有修改权限，所以无法修改，若要修改，请与管理员联系！");
                }
            }

            // 脚本
            boolean modifyCompetence_1 = modifyCompetence;
            boolean superUser_1 = superUser;
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                // The script receives the edit right, the disabled flag and the super-user flag,
                // in that order.
                html.println("pageMain(%s,%s,%s);", modifyCompetence_1, ds.getBoolean("Disable_"), superUser_1);
            });

            String objectType = ds.getString("ObjType_");
            // When no object-type entity matches, the panel shows the raw ObjType_ code.
            String objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, objectType)
                    .map(ObjectTypeEntity::getName_)
                    .orElse(objectType);
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption("基本资料");
            section.addLine("客户代码：" + ds.getString("Code_"));
            section.addLine("客户分组：" + objectName);
            section.addLine("使用状态：" + (ds.getBoolean("Disable_") ? "已停用" : "使用中"));
            section.addLine("生效状态：" + (ds.getBoolean("Final_") ? "已生效" : "未生效"));
            section.addLine("区域专卖：" + ds.getString("SalesArea_"));
            // Plugins get a compact row with the wallet fields and the customer's code and name
            // rather than the whole record.
            for (TFrmCusInfo_modifyImpl plugins : PluginsFactory.getPluginsList(this, TFrmCusInfo_modifyImpl.class)) {
                plugins.modify_addLine(this, jspPage, section, DataRow.of(
                        "CloseWallet_", ds.getString("CloseWallet_"),
                        "cus_code_", cusCode,
                        "cus_name_", ds.getString("Name_"),
                        "WalletAmount_", ds.getString("WalletAmount_")
                ));
            }
            section.addLine("帐套编号：" + ds.getString("VineCorp_"));
            // 建档人员
            section.addLine("建档人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("AppUser_"), ds.getString("AppName"));
            section.addLine("建档时间：" + ds.getString("AppDate_"));
            section.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>", ds.getString("UpdateUser_"),
                    ds.getString("UpdateName"));
            section.addLine("更新时间：" + ds.getString("UpdateDate_"));

            Boolean enableButton = EnableBusiCenterMode.enableButton(this);
            //有修改权限且未停用才可以
            if (modifyOther && !ds.getBoolean("Disable_") && Utils.isEmpty(subCorpNo)) {
                addLinkUrl(ourinfo, ds, toolbar, enableButton);
            }

            // 开始基础区域组件
            BaseArea baseArea = Application.getBean(BaseArea.class);

            VuiForm ssrForm = new VuiForm(jspPage.getPageContent(), TFrmCusInfo.class, "modify");
            // 定义团体用户
            GroupToken group = new GroupToken(this);
            // The form edits the downloaded record itself; the extra keys set here travel with it
            // into the template and the submitted row.
            DataRow row = ds.current();
            row.setValue("code", cusCode);
            row.setValue("subCorpNo", subCorpNo);
            row.setValue("enableCusCare", enableCusCare ? "1" : "0");
            // 标记是否为131001帐套
            row.setValue("is131001", "131001".equals(getCorpNo()));
            row.setValue("NotGroup", !group.isGroupCorp());
            // 搜索
            ssrForm.onGetHtml("客户类别", ssr -> ssr.toMap("searchIcon", ObvoroOss.getCommonFile("images/searchIocn.png")));
            
            ssrForm.onGetHtml("货运方式", ssr -> ssr.toMap("searchIcon", ObvoroOss.getCommonFile("images/searchIocn.png")));
            
            ssrForm.onGetHtml("所属部门", ssr -> ssr.toMap("searchIcon", ObvoroOss.getCommonFile("images/searchIocn.png")));
    
    
            ssrForm.addColumn("客户简称", "客户全称", "所属部门", "主要联系人", "手机号码", "电话号码", "电子邮箱",
                    "省份", "城市", "县区", "街道");
            ssrForm.onGetHtml("省份", ssr -> {
                for (String item : baseArea.getBaseArea("Area1_")) {
                    ssr.toList(item);
                    // While listing provinces the stored Area1_ is written back when it matches an
                    // entry, which leaves the row's province unchanged.
                    if (item.equals(ds.getString("Area1_"))) {
                        row.setValue("Area1_", item);
                    }
                }
            });
            baseArea.downloadArea(ssrForm, row, baseArea);
            // 取价设置下拉选项
            ssrForm.getBlock("取价设置").ifPresent(block -> {
                block.toMap("0", "0:出厂价");
                block.toMap("1", "1:批发价");
                block.toMap("2", "2:零售价");
                block.toMap("3", "3:进货价");
            });

            ssrForm.addColumn("详细地址");
            ssrForm.addColumn("折扣率", "客户类别", "传真号码", "货运方式", "期初应收账款", "ERP客户代码",
                    "ERP业务代码", "取价设置", "销售方式", "备注", "月结天数", "请款日", "税号", "税率");
            // The trade-zone level column is shown only when the TFrmTranOC menu is enabled; the
            // same check adds the trade-zone menu on the list page.
            if (isCustom) {
                ssrForm.addColumn("代发等级");
                ssrForm.onGetHtml("代发等级", ssr -> {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (String key : TradeZoneEnum.ordinals().keySet()) {
                        map.put(key, TradeZoneEnum.ordinals().get(key));
                    }
                    ssr.toMap(map);
                });
            }
            // 读取“货币设置”菜单权限
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                ssrForm.addColumn("币别");
                ssrForm.onGetHtml("币别", ssr -> {
                    ssr.toMap(currencyRate.getCurrencyMap(this));
                });
            }
            ssrForm.addColumn("发票地址", "共用客户代码", "销货取上次交易价", "允许代收其它客户款项", "置顶显示");
            // JoinDate_ is reduced to its date part before display.
            row.setValue("JoinDate_", row.getFastDate("JoinDate_"));

            ssrForm.onGetHtml("销售方式", ssr -> {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("0", "0:批发流程");
                map.put("1", "1:零售流程");
                ssr.toMap(map);
            });

            // The form controls expect strings: GetLastUP_ as "true"/"false", the other two as
            // "1"/"0". The save below turns all three back into "1"/"0".
            row.setValue("GetLastUP_", ds.getBoolean("GetLastUP_") ? "true" : "false");
            row.setValue("PayForFast_", ds.getBoolean("PayForFast_") ? "1" : "0");
            row.setValue("CusViewTop_", ds.getBoolean("CusViewTop_") ? "1" : "0");

            ssrForm.strict(false);
            ssrForm.dataRow(row);

            //按钮
            UIFooter footer = jspPage.getFooter();
    
            //保存：有修改权限且未停用才可修改
            if (modifyCompetence && !ds.getBoolean("Disable_") && Utils.isEmpty(subCorpNo)) {
                footer.addButton("保存", String.format("javascript:submitForm('%s')", "modify"));
            }
            //停用（启用）：仅有修改权限
            if (modifyCompetence && Utils.isEmpty(subCorpNo)) {
                if (ds.getBoolean("Disable_")) {
                    footer.addButton("启用", "javascript:enableCus();");
                } else {
                    footer.addButton("停用", "javascript:enableCus();");
                }
            }
            List<TFrmCusInfo_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmCusInfo_modifyImpl.class);
            for (TFrmCusInfo_modifyImpl plugins : pluginsList) {
                plugins.modify_attachColumn(jspPage, ssrForm);
            }
            SsrFormStyleDefault style = ssrForm.defaultStyle();
            ssrForm.addColumn("必须报价并受报价控制")
                    .addBlock(
                            style.getBoolean("必须报价并受报价控制", "EnableQuoteControl_")
                    );
            // For a service center the owning corp is shown. A subCorpNo known to the corp map
            // gives its name directly; otherwise the corps sharing this short name are looked up
            // and their names and numbers shown read-only.
            if (ObvoroCommon.isServiceCenter(this)) {
                Map<String, String> corpMap = ObvoroCommon.getCorpMap(this, getCorpNo());
                //加上自己的主公司
                corpMap.put(getCorpNo(), "业务中心");
                if (!Utils.isEmpty(subCorpNo) && corpMap.keySet().contains(subCorpNo)) {
                    row.setValue("corp_name_", corpMap.get(subCorpNo));
                } else {
                    ServiceSign serviceSign = CrmServices.TAppCusInfo.getAllCusCorps.callLocal(this, DataRow.of("ShortName_", ds.getString("ShortName_")));
                    if (serviceSign.isFail() || serviceSign.dataOut().eof()) {
                        row.setValue("corp_name_", corpMap.get(getCorpNo()));
                    }
                    String corpNames = serviceSign.dataOut().getString("CorpNos_name");
                    String subCorpNos = serviceSign.dataOut().getString("CorpNos");
                    row.setValue("subCorpNos_name", corpNames);
                    row.setValue("sub_corp_no_readonly_", subCorpNos);
                }

            }
            // old_name_ carries the short name as loaded, so the Modify service receives both the
            // old and the new name.
            row.setValue("old_name_", ds.getString("ShortName_"));
            if (ssrForm.readAll(getRequest(), "opera")) {
                if ("".equals(ssrForm.dataRow().getString("ShortName_"))) {
                    baseArea.downloadArea(ssrForm, ssrForm.dataRow(), baseArea);
                    return jspPage.setMessage("客户简称不能为空！");
                }
                // 业务中心用户才可修改客户资料
                if (enableButton == false) {
                    return jspPage.setMessage("修改客户请登录业务中心账号");
                }

                DataRow headIn = ssrForm.dataRow();
                // Several values do not come from the form. The price level is kept from the
                // stored record unless superUser; AreaLevel_ and InitAmount_ come straight from
                // the request; Area5_ falls back to the stored value; Currency_ uses the default
                // when the currency menu is off; the three flags become "1"/"0".
                headIn.setValue("Code_", cusCode)
                        .setValue("OutUPLevel_", superUser ? ssrForm.dataRow().getInt("OutUPLevel_") : ds.getInt("OutUPLevel_"))
                        .setValue("AreaLevel_", getRequest().getParameter("AreaLevel_"))
                        .setValue("Area5_", headIn.hasValue("Area5_") ? headIn.getString("Area5_") : ds.getString("Area5_"))
                        .setValue("Currency_", CusMenus.isOrderMenu(this, "FrmCurrencyRate")
                                ? headIn.getString("Currency_")
                                : currencyRate.getDefaultCurrency(this))
                        .setValue("InitAmount_", getRequest().getParameter("InitAmount_"))
                        .setValue("GetLastUP_", headIn.getBoolean("GetLastUP_") ? "1" : "0")
                        .setValue("PayForFast_", headIn.getBoolean("PayForFast_") ? "1" : "0")
                        .setValue("CusViewTop_", headIn.getBoolean("CusViewTop_") ? "1" : "0");
                // For these three corps the form's JoinDate and Investment fields are copied into
                // the stored column names; 131033 copies the join date only.
                if ("181029".equals(this.getCorpNo()) || "131033".equals(this.getCorpNo()) || "222012".equals(this.getCorpNo())) {
                    headIn.setValue("JoinDate_", headIn.getString("JoinDate"));
                    if(!"131033".equals(this.getCorpNo())) {
                        headIn.setValue("Investment_", headIn.getString("Investment"));
                    }
                }
                //地图地址选取的值
                String area = headIn.getString("area");
                // Same backslash-separated area format as in append: at least two segments are
                // needed before any area field is overwritten.
                if (StringUtils.isNotEmpty(area)) {
                    String[] address = area.split("\\\\");
                    if (address.length > 1) {
                        headIn.setValue("Area1_", address[0]);
                        headIn.setValue("Area2_", address[1]);
                    }
                    if (address.length > 2) {
                        headIn.setValue("Area3_", address[2]);
                    }
                    if (address.length > 3) {
                        headIn.setValue("Area4_", address[3]);
                    }
                }
                String address = headIn.getString("Area1_") + headIn.getString("Area2_") +
                        headIn.getString("Area3_") + headIn.getString("Area4_") +
                        headIn.getString("Area5_");
                if (!Utils.isEmpty(address)) {
                    // 根据地址获取经纬度
                    ServiceSign svr = PApiServices.SvrGeocode.execute.callRemote(
                            new PApiToken(this), DataRow.of("address_",address));
                    if (!svr.isFail() && !svr.dataOut().eof()) {
                        String position = svr.dataOut().getString("location_");
                        if (!Utils.isEmpty(position)) {
                            String[] positionArr = position.split(",");
                            headIn.setValue("Longitude_", positionArr[0])
                                    .setValue("Latitude_", positionArr[1]);
                        }
                    }
                }
                // A plugin veto refreshes the area pickers and returns the page, which keeps the
                // submitted values.
                for (TFrmCusInfo_modifyImpl plugins : pluginsList) {
                    if (!plugins.modify_checkData(headIn, jspPage)) {
                        baseArea.downloadArea(ssrForm, headIn, baseArea);
                        return jspPage;
                    }
                }
                // 业务中心不可修改子公司的客户数据
                if (ObvoroCommon.isServiceCenter(this) && !Utils.isEmpty(subCorpNo)) {
                    return jspPage.setMessage("当前查看的客户为子公司数据，不可修改，如需修改请到业务中心！");
                }

                ServiceSign svr = CrmServices.TAppCusInfo.Modify.callLocal(this, headIn);

                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                } else {
                    baseArea.downloadArea(ssrForm, headIn, baseArea);
                    // salesMode is a raw request parameter; "1" only adds a note to the success
                    // message.
                    String salesMode = getRequest().getParameter("salesMode");
                    String msg = String.format("客户【%s】资料修改成功！", cusCode);
                    // salesMode="1" 时提示已转为零售客户
                    if ("1".equals(salesMode)) {
                        msg += "且已成功转为  零售客户！";
                    }
                    buff.setValue("msg", msg);
                    // The redirect carries no code; the buffered "code" reopens the same customer
                    // and shows the message below once.
                    return new RedirectPage(this, "TFrmCusInfo.modify");
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }


    /**
     * Lets plugins add fields to the new-contact form; appendContact calls it after the reminder
     * type and before the remark field.
     */
    public static interface TFrmCusInfo_appendContactImpl extends PluginsImpl {
        //增加表单列
        public void appendContact_addColumn(IHandle handle, UIFormVertical form);
    }


    /**
     * Builds the toolbar link groups for an editable customer. The first group holds customer
     * tasks, some of which depend on the card number, the application original, the
     * business-center flag, enabled menus and the corp's industry. The second group holds system
     * links. Every customer link passes the customer's Code_, under a parameter name the target
     * action reads.
     */
    private void addLinkUrl(OurInfoEntity ourinfo, DataSet ds,
            UIToolbar toolbar, boolean enableButton) {
        UrlRecord url;

        // 第一分组菜单
        UISheetUrl section1 = new UISheetUrl(toolbar);
        url = section1.addUrl();
        url.setName("设置授权和主责业务");
        url.setSite("TFrmCusInfo.registResbusiness");
        url.putParam("cusCode", ds.getString("Code_"));

        //登记更多联系人
        url = section1.addUrl();
        url.setName("登记更多联络人员");
        url.setSite("TFrmCusInfo.registMoreContact");
        url.putParam("cusCode", ds.getString("Code_"));

        // Brand sharing is keyed by the customer's card number, so the link appears only when
        // CardNo_ is filled.
        if (!"".equals(ds.getString("CardNo_"))) {
            url = section1.addUrl();
            // 设置品牌授权
            url.setName("设置品牌授权");
            url.setSite("TFrmCusInfo.setShareBrand");
            url.putParam("cardNo", ds.getString("CardNo_"));
        }
        // Non-FPL applications get sales document links. Under FPL, the freight option and payee
        // binding links appear only with the business-center flag.
        if (Original.getOriginal(ServerConfig.getAppOriginal()) != Original.FPL) {
            // 新增销售单
            url = section1.addUrl();
            url.setName("+新增销售单");
            url.setSite("TFrmTranBC.appendHead");
            url.putParam("code", ds.getString("Code_"));
            // 新增销售订单
            url = section1.addUrl();
            url.setName("+新增销售订单");
            url.setSite("TFrmTranOD.appendHead");
            url.putParam("code", ds.getString("Code_"));
        } else {
            if (enableButton) {
                UrlRecord cusOptionUrl = section1.addUrl();
                cusOptionUrl.setName("客户企业参数设置");
                cusOptionUrl.setSite("FrmCusWebFreightOption.cusOptionDetail");
                cusOptionUrl.putParam("cusCode", ds.getString("Code_"));
                cusOptionUrl.putParam("cusName", ds.getString("Name_"));
                UrlRecord bindPayeeUrl = section1.addUrl();
                bindPayeeUrl.setName("绑定车队长");
                bindPayeeUrl.setSite("FrmCusBindPayee.cusBindPayee");
                bindPayeeUrl.putParam("cusCode", ds.getString("Code_"));
                bindPayeeUrl.putParam("name", ds.getString("Name_"));

            }
        }
        // 收货地址管理
        url = section1.addUrl();
        url.setName("收货地址管理");
        url.setSite("TFrmCusInfo.searchReceiving");
        url.putParam("cusCode", ds.getString("Code_"));
        // 设置渠道供应商
        url = section1.addUrl();
        url.setName("设置渠道供应商");
        url.setSite("TFrmCusInfo.cusChannel");
        url.putParam("cusCode", ds.getString("Code_"));
        url.putParam("cusName", ds.getString("Name_"));

        // 客户附件
        url = section1.addUrl();
        url.setName("夹带附档");
        url.setSite("TFrmCusInfo.cusUploadFile");
        url.putParam("cusCode", ds.getString("Code_"));
        // 快速收款
        url = section1.addUrl();
        url.setName("快速收款");
        url.setSite("TFrmPaidAR.append");
        url.putParam("code", ds.getString("Code_"));
        // 客户参数设置
        if (enableButton) {
            url = section1.addUrl();
            url.setName("客户参数设置");
            url.setSite("TFrmCusInfo.ownerDetail");
            url.putParam("objCode", ds.getString("Code_"));
        }
        // 客户跟进记录
        if (CusMenus.isOrderMenu(this, "FrmCusFollowUp")) {
            url = section1.addUrl();
            url.setName("客户跟进记录");
            url.setSite("FrmCusFollowUp");
            url.putParam("cusCode", ds.getString("Code_"));
        }
        // 扩展菜单
        Plugins.attachMenu(this, section1, "modify");

        // The access request link is shown only when the corp's industry code equals that of the
        // 物流企业普及版 industry type.
        if (IndustryInfoEntity.IndustryType.物流企业普及版.getCode().equals(ourinfo.getIndustryCode_())) {
            // 申请对外接口 申请互联
            url = section1.addUrl();
            url.setSite("TFrmCusInfo.apply");
            url.putParam("code", ds.getString("Code_"));
            url.setName("申请接入");
        }

        // 第二分组菜单
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.setCaption("系统相关");
        //互联申请管理
        if (ds.getBoolean("Final_")) {
            url = section2.addUrl();
            url.setName("互联申请管理");
            url.setSite("FrmApplyLink");
            url.putParam("cusCode", ds.getString("Code_"));
            url.putParam("mobile", ds.getString("Mobile_"));
        }
        url = section2.addUrl();
        // 查看操作日志
        url.setName("查看操作日志");
        url.setSite("TSchViewUserLogs");
    }


    /**
     * Creates a link card for the customer held in the modify buffer, then opens the registration
     * detail for the returned LinkCard_. On failure the message is stored and the edit page is
     * reopened.
     */
    public IPage createCorpNo() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmCusInfo.modify")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                return jspPage.setMessage("客户代码不允许为空！");
            }
            var svr = CrmServices.TAppCusInfo.createCorpNo.callLocal(this,
                    DataRow.of("CusCode_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("TFrmCusInfo.modify?code=%s", code));
            }
            //去登记页

            String linkCard = svr.dataOut().head().getString("LinkCard_");

            UrlRecord url = new UrlRecord();
            url.setSite("TFrmVineLinkReg.detail");
            url.putParam("cardNo", linkCard);
            return new RedirectPage(this, url.getUrl());
        }
    }


    /**
     * Stops or enables the checked customers together. opera is "1" to stop and "0" to enable, as
     * set by the list's menu scripts, and is sent as the head's NewDisable. Only the code part of
     * each "code=final" checkbox value is used.
     */
    public IPage batchStopOrEnable() {
        String opera = getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmCusInfo")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选客户，再执行此操作！");
                return new RedirectPage(this, "TFrmCusInfo");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewDisable", opera);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("Code_", item.split("=")[0]);
            }
            var svr = CrmServices.TAppCusInfo.update_CusInfo_Disable.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "1".equals(opera) ? "批次停用完成！" : "批次启用完成！");
            }
        }
        return new RedirectPage(this, "TFrmCusInfo");
    }


    /**
     * Toggles one customer from the edit page. forbid is the negation of the parameter.
     * forbid=true sends NewDisable false (enable), while "false" or a missing parameter sends true
     * (stop). An empty code sends no rows. The message is stored under the modify buffer and shown
     * after the redirect.
     */
    public IPage stopOrEable() {
        String code = getRequest().getParameter("code");
        boolean forbid = !Boolean.parseBoolean(getRequest().getParameter("forbid"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmCusInfo.modify")) {
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("NewDisable", forbid);
            if (code != null && !"".equals(code))
                dataIn.append().setValue("Code_", code);
            var svr = CrmServices.TAppCusInfo.update_CusInfo_Disable.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                if (forbid) {
                    buff.setValue("msg", "该客户已成功停用！");
                } else {
                    buff.setValue("msg", "该客户已成功启用！");
                }
            }
            return new RedirectPage(this, "TFrmCusInfo.modify?code=" + code);
        }
    }


    /**
     * Lists the customer's extra contacts with view and delete links. The corp 131001 lock for
     * finalized customers without the finish right also applies here: the add button is hidden and
     * both links get no target.
     */
    public IPage registMoreContact() throws CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.setPageTitle("登记更多联络人员");

        boolean isModify = SecurityPolice.check(this, "sell.base.manage", "finish");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmCusInfo.registMoreContact")) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            boolean fnl = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getFinal_();
            if ("131001".equals(this.getCorpNo()) && fnl && !isModify) {
                jspPage.addScriptCode((html -> html.print("$('#button1').hide();")));
            }

            var svr = CrmServices.TAppCusContact.download_1.callLocal(this, DataRow.of("CusCode", cusCode));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // It_ is each contact's sequence number within the customer; the view and delete links
            // pass it to identify the row.
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            StringField col1 = new StringField(grid, "姓名", "Contact_", 4);

            StringField col2 = new StringField(grid, "手机号码", "Mobile_", 6);

            StringField col3 = new StringField(grid, "QQ号码", "QQ_", 5);

            StringField col4 = new StringField(grid, "邮箱", "Email_", 10);

            DateField col5 = new DateField(grid, "出生日期", "Birthday_");

            StringField col6 = new StringField(grid, "农历生日", "InputBirthday_", 4);

            RadioField col7 = new RadioField(grid, "提醒类别", "ReminderType_", 4);
            col7.add("不提醒", "公历提醒", "农历提醒");
            col7.setAlign("center");

            // 查看
            OperaField opera1 = new OperaField(grid, "查看", 3);
            opera1.setShortName("");
            opera1.setValue("内容");
            opera1.createUrl((record, url) -> {
                if ("131001".equals(this.getCorpNo()) && fnl && !isModify)
                    url.setSite(null);
                else {
                    url.setSite("TFrmCusInfo.modifyContact");
                    url.putParam("cusCode", cusCode);
                    url.putParam("it", record.getString("It_"));
                }
            });
            // 删除
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("");
            opera2.setValue("删除");
            opera2.createUrl((record, url) -> {
                if ("131001".equals(this.getCorpNo()) && fnl && !isModify)
                    url.setSite(null);
                else {
                    url.setSite("TFrmCusInfo.deleteContact");
                    url.putParam("cusCode", cusCode);
                    url.putParam("it", record.getString("It_"));
                }
            });

            // 手机页面编排
            if (this.getClient().isPhone()) {
                // Only phones get the explicit line layout; PC shows the columns in creation
                // order.
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusInfo.registMoreContact");
            //底部栏
            UIFooter footer = jspPage.getFooter();
            // 在页面新增新增联系人按钮
            footer.addButton("增加", "TFrmCusInfo.appendContact");
            // Messages from appendContact, modifyContact and deleteContact arrive through this
            // buffer key.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /// 增加联系人
    public IPage appendContact() {
        // Adds a contact to the customer whose code the registMoreContact buffer holds. Without
        // opera only the form is shown. On submit the name is required, the whole form row is
        // copied, and It_ is set to the next sequence number. Success clears the form so another
        // contact can be entered.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.addLeftMenu("TFrmCusInfo.registMoreContact", "登记更多联络人员");
        header.setPageTitle("新增联络人员");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmCusInfo.registMoreContact")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空");
                return new RedirectPage(this, "TFrmCusInfo.registMoreContact");
            }
            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("TFrmCusInfo.appendContact");

            UIFooter footer = jspPage.getFooter();
            // 保存按钮
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

            StringField col2 = new StringField(form1, "姓名", "Contact_");
            col2.setPlaceholder("姓名不允许为空！");

            col2.setMark(new UIText(form1).setText("姓名不允许为空！"));

            new StringField(form1, "手机号码", "Mobile_");

            new StringField(form1, "QQ号码", "QQ_");

            new StringField(form1, "邮箱", "Email_");

            DateField col6 = new DateField(form1, "出生日期", "Birthday_");
            // The patterns are placeholders for the expected formats; the Gregorian date uses
            // dashes and the lunar date slashes.
            col6.setPattern("\\d{4}-\\d{2}-\\d{2}");
            col6.setPlaceholder("yyyy-MM-dd");

            StringField col7 = new StringField(form1, "农历生日", "InputBirthday_");
            col7.setPattern("\\d{4}/\\d{2}/\\d{2}");
            col7.setPlaceholder("yyyy/MM/dd");

            OptionField col8 = new OptionField(form1, "提醒类别", "ReminderType_");
            col8.put("0", "不提醒");
            col8.put("1", "公历提醒");
            col8.put("2", "农历提醒");

            List<TFrmCusInfo_appendContactImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmCusInfo_appendContactImpl.class);
            for (TFrmCusInfo_appendContactImpl plugins : pluginsList) {
                plugins.appendContact_addColumn(this, form1);
            }
            //备注
            new StringField(form1, "备注", "Remark_");

            form1.readAll();

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmCusInfo.appendContact");

            String submit = this.getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) // 不存在提交行为时重新显示数据框架
                return jspPage;

            String contact = col2.getString();
            if ("".equals(contact)) {
                jspPage.setMessage("联系人姓名不允许为空！");
                return jspPage;
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CusCode", cusCode);
            dataIn.append();
            // The new contact's It_ comes from getMaxIt, which scans every existing contact for
            // this customer. For example, sequence numbers 1 and 3 give 4.
            dataIn.copyRecord(form1.current());
            dataIn.setValue("It_", (getMaxIt(cusCode)));
            var svr2 = CrmServices.TAppCusContact.append.callLocal(this, dataIn);
            if (!svr2.isFail()) {
                jspPage.setMessage("添加成功，您可以继续添加或返回！");
                form1.current().clear();
                return jspPage;
            }
            return jspPage.setMessage(svr2.message());
        }
    }


    /**
     * 完善联络人信息
     */
    public IPage modifyContact() {
        // Edits one contact identified by cusCode and it from the request. The two hidden fields
        // send both values back on submit. The form is filled from the matching contact, then
        // overlaid with any posted values. A successful save stores the message and returns to the
        // contact list.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.addLeftMenu("TFrmCusInfo.registMoreContact", "登记更多联络人员");
        header.setPageTitle("修改联络人员");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.registMoreContact");) {
            String cusCode = getRequest().getParameter("cusCode");
            String it = getRequest().getParameter("it");

            var form = jspPage.createForm();
            var footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            form.setAction("TFrmCusInfo.modifyContact");
            // 序列号，无法编辑
            new StringField(form, "序", "It_").setReadonly(true);
            var contactField = new StringField(form, "姓名", "Contact_");
            contactField.setPlaceholder("姓名不允许为空！");
            contactField.setMark(new UIText(form).setText("姓名不允许为空！"));
            new StringField(form, "手机号码", "Mobile_");
            new StringField(form, "QQ号码", "QQ_");
            new StringField(form, "邮箱", "Email_");
            var birthdayField = new DateField(form, "出生日期", "Birthday_");
            birthdayField.setPattern("\\d{4}-\\d{2}-\\d{2}");
            birthdayField.setPlaceholder("yyyy-MM-dd");
            var lunarBirthdayField = new StringField(form, "农历生日", "InputBirthday_");
            lunarBirthdayField.setPattern("\\d{4}/\\d{2}/\\d{2}");
            lunarBirthdayField.setPlaceholder("yyyy/MM/dd");
            var reminderTypeField = new OptionField(form, "提醒类别", "ReminderType_");
            reminderTypeField.put("0", "不提醒");
            reminderTypeField.put("1", "公历提醒");
            reminderTypeField.put("2", "农历提醒");
            var pluginsList = PluginsFactory.getPluginsList(this, TFrmCusInfo_modifyContactImpl.class);
            for (var plugins : pluginsList)
                plugins.modifyContact_addColumn(this, form);
            new StringField(form, "备注", "Remark_");
            new StringField(form, "", "cusCode").setHidden(true);
            new StringField(form, "", "it").setHidden(true);

            var toolBar = jspPage.getToolBar(this);
            PageHelp.get(toolBar, "TFrmCusInfo.appendContact");

            // getContactInfo filters by It_ when it is non-empty, so the form shows the current
            // row of that result.
            var ds = getContactInfo(cusCode, it);
            form.setRecord(ds.current());
            form.readAll();

            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;

            var contact = contactField.getString();
            if ("".equals(contact)) {
                jspPage.setMessage("联系人姓名不允许为空！");
                return jspPage;
            }

            var dataIn = new DataSet();
            // The contact is identified by CusCode and It_ in the head, and the edited fields
            // travel as the single record.
            dataIn.head().setValue("CusCode", cusCode).setValue("It_", it);
            dataIn.append().copyRecord(form.current());
            var svr2 = CrmServices.TAppCusContact.modify.callLocal(this, dataIn);
            if (svr2.isFail())
                return jspPage.setMessage(svr2.message());
            buff.setValue("msg", "修改成功！");
            return new RedirectPage(this, "TFrmCusInfo.registMoreContact?cusCode=" + cusCode);
        }
    }


    /**
     * 删除联络人信息
     */
    public IPage deleteContact() {
        // Deletes one contact by customer code and sequence number; success and failure both end
        // with a message and a redirect to the list.
        String cusCode = getRequest().getParameter("cusCode");
        String it = getRequest().getParameter("it");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.registMoreContact");) {
            var svr = CrmServices.TAppCusContact.delete.callLocal(this, DataRow.of("CusCode", cusCode, "It_", it));
            buff.setValue("msg", svr.isFail() ? svr.message() : "删除成功！");
        }
        return new RedirectPage(this, "TFrmCusInfo.registMoreContact?cusCode=" + cusCode);
    }


    /**
     * 设置品牌授权页
     */
    public IPage setShareBrand() {
        // Shows one checkbox per brand for the customer's link card, checked when the brand is
        // already authorized. The card number comes through the setShareBrand buffer, which
        // saveBrandInfo reads as well.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.setPageTitle("设置品牌授权");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.setShareBrand");) {
            jspPage.addScriptFile("js/base/TFrmCusInfo_setShareBrand.js");
            String cardNo = jspPage.getValue(buff, "cardNo");

            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                // 调整 block114 的样式
                html.println("$('.block114').css({'padding':'0.375em','background-color':'#f8f8f8','border-bottom':'1px solid #bbbbbb'});");
                html.println("$('.block114 span').css({'width':'80%','height':'0.9375em','display':'inline-table'});");
            });

            if ("".equals(cardNo)) {
                jspPage.setMessage("互联卡号不允许为空！");
                return jspPage;
            }
            var svr = CrmServices.TAppCusShareBrand.getAccredit.callLocal(this, DataRow.of("LinkCard_", cardNo));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            var dataOut = svr.dataOut();
            var box = new UIGroupBox(jspPage.getContent());

            // 逐条生成品牌授权选项
            while (dataOut.fetch()) {
                var b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Brand_"));
                b114.getCheckBox().setValue(dataOut.getString("Brand_"));
                if (dataOut.getBoolean("Accredit_"))
                    b114.getCheckBox().setChecked(true);
                // The id "brand" plus the record number makes every checkbox unique and ties its
                // label to it through forid.
                String checkBoxID = "brand" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText("授权");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("授权品牌库存分享与品牌基本资料设置一致");
            section.addLine("互联卡号：" + cardNo);
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * 接收品牌授权数据
     */
    public void saveBrandInfo() throws IOException {
        // Receives one brand toggle from the page script and writes a plain text reply to the
        // response instead of returning a page. The card number comes from the same buffer
        // setShareBrand uses. accredit is true only for the exact string "true".
        var jspPage = new UICustomPage(this);
        var out = getResponse().getWriter();
        Map<String, Object> result = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.setShareBrand");) {
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                out.print("互联卡号不允许为空！");
                return;
            }
            String brand = getRequest().getParameter("brand");
            if ("".equals(brand)) {
                result.put("msg", "互联卡号不允许为空！");
                out.print(new Gson().toJson(result));
                return;
            }
            boolean accredit = "true".equals(getRequest().getParameter("accredit"));
            var svr = CrmServices.TAppCusShareBrand.setAccredit.callLocal(this,
                    DataRow.of("CardNo_", cardNo, "Brand_",
                            brand, "Accredit_", accredit));
            if (svr.isFail()) {
                out.print(svr.message());
            } else {
                out.print(String.format("【%s】 %s！", brand, accredit ? "授权成功" : "已取消授权"));
            }
        }
    }


    /**
     * 获取客户所有联络人信息
     *
     * @param cusCode 客户代码
     * @return 联络人信息(当it不为空时，则返回Dataset = it的数据)
     */
    private DataSet getContactInfo(String cusCode, String it) {
        // Downloads the customer's contacts; a non-empty it narrows the result to that sequence
        // number.
        var dataIn = new DataRow();
        dataIn.setValue("CusCode", cusCode);
        if (!"".equals(it))
            dataIn.setValue("It_", it);
        var svr = CrmServices.TAppCusContact.download_1.callLocal(this, dataIn);
        return svr.dataOut();
    }


    /**
     * 获取客户下一个联络人序号
     */
    private int getMaxIt(String cusCode) {
        // Returns one more than the highest It_ on file, or 1 when the customer has no contacts.
        int level = 0;
        var svr = CrmServices.TAppCusContact.download_1.callLocal(this, DataRow.of("CusCode", cusCode));
        var ds = svr.dataOut();
        ds.first();
        while (ds.fetch()) {
            if (ds.getInt("It_") > level) {
                level = ds.getInt("It_");
            }
        }
        return level + 1;
    }


    /**
     * 客户收货地址查询
     */
    public IPage searchReceiving() {
        // Lists the customer's extra receiving addresses. They are stored in one Mongo document
        // per corp and customer, in its receiving_ child dataset. The view and delete links
        // identify an entry by its index_.
        var jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.setPageTitle("收货地址管理");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("用于客户其它收货地址维护");

        var footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmCusInfo.appendReceiving");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.searchReceiving");) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataOut = new DataSet();
            // No document means no addresses, and the grid is not built.
            if (mongo.eof()) {
                jspPage.setMessage("当前客户暂时没有可用的收货地址");
                return jspPage;
            }
            if (mongo.current().hasValue("receiving_")) {
                dataOut.appendDataSet(mongo.getChildDataSet("receiving_"));
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new StringField(grid, "收货地址", "address_", 12);
            new StringField(grid, "收货人员", "contact_", 6);
            new StringField(grid, "收货电话", "mobile_", 7);
            OperaField opera1 = new OperaField(grid);
            opera1.setName("查看");
            opera1.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.modifyReceiving");
                url.putParam("index", record.getString("index_"));
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setValue("删除");
            opera2.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.deleteReceiving");
                url.putParam("index", record.getString("index_"));
            });
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * Starts an access request for the customer held in the modify buffer. The code is copied into
     * the apply buffer, where updateApplyStatus and uploadsImg read it. A customer already
     * registered under the same manager phone and name is rejected. Otherwise the apply service
     * returns the request state: status 0 or 3 offers a submit button, other states show a waiting
     * notice. The page lists the uploaded ID and contract images.
     */
    public IPage apply() throws ServiceExecuteException {
        var jspPage = new Vine012Upload(this);

        jspPage.addCssFile("css/FrmJournalism_append.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.setPageTitle("申请接入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("用于帮助客户申请接入");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.apply");
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify");) {

            String cusCode = jspPage.getValue(buff1, "code");
            buff.setValue("code", cusCode);

            DataSet ds = CrmServices.TAppCusInfo.Download.callLocal(this, new DataRow().setValue("Code_", cusCode)).getDataOutElseThrow();
            DataSet dataOutElseThrow = AdminServices.TAppOurInfo.queryByMobileAndName.callRemote(new CenterToken(this), new DataRow().setValue("ManagerPhone_", ds.getString("Mobile_")).setValue("Name_", ds.getString("Name_"))).getDataOutElseThrow();
            if (!dataOutElseThrow.eof()) {
                buff1.setValue("msg", String.format("%s 该客户已接入", ds.getString("Name_")));
                return new RedirectPage(this, "TFrmCusInfo.modify");
            }
            ServiceSign svr = AdminServices.SvrCusApply.apply.callRemote(new CenterToken(this), new DataRow().setValue("apply_cus_code_", cusCode).setValue("apply_corp_", getCorpNo()));
            if (svr.isFail()) {
                buff1.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusInfo.modify");
            } else {
                var footer = jspPage.getFooter();
                if (svr.dataOut().getInt("apply_status_") == 0 || svr.dataOut().getInt("apply_status_") == 3)
                    footer.addButton("提交", "TFrmCusInfo.updateApplyStatus");
                else
                    jspPage.setMessage("已提交申请,请耐心等候");

                // 上传，用通用上传类
                UploadView upload = new UploadView(jspPage.getContent());
                upload.setAction("TFrmCusInfo.uploadsImg");
                new UploadField(upload, "证件", "idFile");
                new UploadField(upload, "合同", "contractFile");
                new ButtonField(upload.getButtons(), "上传图片", "submit", "upload");
                upload.readAll();

                UIGroupBox group = new UIGroupBox(jspPage.getContent());
                group.setCssClass("scrollArea image_block");
                UIImageList idFile = new UIImageList(group, "证件");
                UIImageList contractFile = new UIImageList(group, "合同");
                idFile.add(svr.dataOut().getString("cus_id_file_"), "", false);
                contractFile.add(svr.dataOut().getString("cus_contract_file_"), "", false);

                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }


    /**
     * Lets plugins add fields to the contact edit form; modifyContact calls it before the remark
     * and hidden key fields.
     */
    public interface TFrmCusInfo_modifyContactImpl extends PluginsImpl {
        /**
         * 扩展联络人表单的栏位
         */
        void modifyContact_addColumn(IHandle handle, UIFormVertical form);
    }


    // 提交申请
    public IPage updateApplyStatus() {
        // Moves the request for the buffered customer to status 1 through the apply service, then
        // reopens the apply page with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.apply")) {
            String code = buff.getString("code");
            ServiceSign svr = AdminServices.SvrCusApply.apply.callRemote(new CenterToken(this),
                    new DataRow().setValue("apply_cus_code_", code)
                            .setValue("apply_corp_", getCorpNo())
                            .setValue("apply_status_", 1));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusInfo.apply");
            }
            buff.setValue("msg", "提交成功");
            return new RedirectPage().setUrl("TFrmCusInfo.apply");
        }
    }


    /**
     * 上传图片
     */
    public IPage uploadsImg() throws Exception {
        // Receives ID and contract images for the buffered customer. Files up to 5 KB stay in
        // memory during parsing. The request is rejected when no part has a file name, and any
        // non-empty file that is not JPG or PNG aborts with an exception. Each image is stored
        // under corp/apply/customer with a GUID name, and its URL is sent to the apply service
        // under the field matching the upload control.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.apply")) {
            String cusCode = buff.getString("code");
            if (Utils.isEmpty(cusCode)) {
                throw new WorkingException("缓存丢失,请重新操作");
            }

            //获得磁盘文件条目工厂
            DiskFileItemFactory factory = new DiskFileItemFactory();
            //设置内存缓存阈值
            factory.setSizeThreshold(5 * 1024);
            //取得上传文件
            ServletFileUpload upload = new ServletFileUpload(factory);

            //处理上传的文件
            List<FileItem> uploadFiles = upload.parseRequest(this.getRequest());
            String path1 = this.getRequest().getServletContext().getRealPath("uploads");
            String filePath = path1 + "\\";
            if (!new File(filePath).isDirectory()) {
                new File(filePath).mkdirs();
            }
            int total = 0;
            for (FileItem fileItem : uploadFiles) {
                String fileName = fileItem.getName();
                if (fileName != null && !"".equals(fileName)) {
                    total++;
                }
            }

            // Counting named parts first lets an empty submit return with a message before any
            // file is stored.
            if (total == 0) {
                buff.setValue("msg", "请选择需要上传的文件");
                return new RedirectPage(this, "TFrmCusInfo.apply?cusCode="+cusCode);
            }

            for (int i = 0; i < uploadFiles.size(); ++i) {
                FileItem fileItem = uploadFiles.get(i);
                if (!fileItem.isFormField() && fileItem.getSize() != 0L) {
                    // 控制图片上传扩展名
                    String fileName = fileItem.getName().toLowerCase();
                    if (!FileUtils.verifySuffix(fileName, FileUtils.ImageSuffix.JPG, FileUtils.ImageSuffix.PNG)) {
                        throw new WorkingException("上传失败,请确认上传的文件存在并且类型是图片!");
                    }

                    // 证件图片
                    if ("idFile".equals(fileItem.getFieldName())) {
                        String ossFile = String.format("%s/apply/%s/%s.jpg", this.getCorpNo(), cusCode, Utils.getGuid());
                        MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                        String url = String.format("%s/%s", ObvoroOss.host(), ossFile);
                        ServiceSign svr = AdminServices.SvrCusApply.apply.callRemote(new CenterToken(this),
                                new DataRow().setValue("apply_cus_code_", cusCode)
                                        .setValue("apply_corp_", getCorpNo())
                                        .setValue("cus_id_file", url));
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.dataOut().message());
                            return new RedirectPage(this, "TFrmCusInfo.apply");
                        }
                    } else if ("contractFile".equals(fileItem.getFieldName())) {     //合同图片
                        String ossFile = String.format("%s/apply/%s/%s", this.getCorpNo(), cusCode, Utils.getGuid() + ".jpg");
                        MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                        String url = String.format("%s/%s", ObvoroOss.host(), ossFile);
                        ServiceSign svr = AdminServices.SvrCusApply.apply.callRemote(new CenterToken(this),
                                new DataRow().setValue("apply_cus_code_", cusCode)
                                        .setValue("apply_corp_", getCorpNo())
                                        .setValue("cus_contract_file", url));
                        if (svr.isFail()) {
                            buff.setValue("msg", svr.dataOut().message());
                            return new RedirectPage(this, "TFrmCusInfo.apply");
                        }
                    }
                }
            }
            buff.setValue("msg", "图片上传成功！");
            return new RedirectPage(this, "TFrmCusInfo.apply?cusCode="+cusCode);
        }
    }


    /**
     * 增加收货地址
     */
    public IPage appendReceiving() {
        // Adds a receiving address. The province list is always loaded; the city, district and
        // street lists are loaded only when the level above has a value, using keys joined by
        // backticks, for example "A`B" for the districts of city B in province A. On submit the
        // customer's Mongo document is created or edited, a new entry is appended to receiving_
        // and saved.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify","修改客户资料");
        header.addLeftMenu("TFrmCusInfo.searchReceiving","收货地址管理");
        header.setPageTitle("增加收货地址");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("增加收货地址");

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setAction("TFrmCusInfo.appendReceiving");
        search.setId("append");
        footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

        BaseArea base = Application.getBean(BaseArea.class);

        List<String> area1List = base.getBaseArea("Area1_");
        OptionField fdArea1 = new OptionField(search, "省份", "Area1_");
        if (area1List.size() > 0) {
            for (String area : area1List) {
                fdArea1.put(area, area);
            }
        }
        OptionField fdArea2 = new OptionField(search, "城市", "Area2_");
        OptionField fdArea3 = new OptionField(search, "县区", "Area3_");
        OptionField fdArea4 = new OptionField(search, "街道", "Area4_");
        StringField fdArea5 = new StringField(search, "详细地址", "Area5_");
        fdArea5.setPlaceholder("请输入详细地址");
        StringField fdContact = new StringField(search, "收货人员", "contact_");
        fdContact.setPlaceholder("请输入收货人员");
        StringField fdMobile = new StringField(search, "收货电话", "mobile_");
        fdMobile.setPlaceholder("请输入收货电话");
        search.readAll();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.searchReceiving")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main();");
            });

            if (!"".equals(fdArea1.getString())) {
                List<String> area2List = base.getBaseArea(fdArea1.getString());
                for (String area : area2List) {
                    fdArea2.put(area, area);
                }
            }
            if (!"".equals(fdArea2.getString())) {
                List<String> area3List = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                for (String area : area3List) {
                    fdArea3.put(area, area);
                }
            }
            if (!"".equals(fdArea3.getString())) {
                List<String> area4List = base.getBaseArea(String.format("%s`%s`%s",
                        fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                for (String area : area4List) {
                    fdArea4.put(area, area);
                }
            }
            String cusCode = jspPage.getValue(buff, "cusCode");

            if ("".equals(cusCode)) {
                jspPage.setMessage("调用错误，客户代码不允许为空！");
                return jspPage;
            }

            String submit = this.getRequest().getParameter("opera");

            if (submit != null) {
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", getCorpNo());
                mongo.add("and cusCode_='%s'", cusCode);
                mongo.open();
                DataSet dataSet = new DataSet();
                if (mongo.eof()) {
                    mongo.append();
                    mongo.setValue("corpNo_", getCorpNo());
                    mongo.setValue("cusCode_", cusCode);
                } else {
                    mongo.edit();

                    if (mongo.current().hasValue("receiving_")) {
                        dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                    }
                }

                // 新地址的角标接在已有地址的最大角标之后（删除过地址时笔数会小于最大角标）
                int index = 0;
                for (DataRow row : dataSet) {
                    index = Math.max(index, row.getInt("index_"));
                }
                dataSet.append();
                dataSet.setValue("index_", index + 1);
                // Besides the index, each entry gets a code made of the customer code and five
                // random characters.
                dataSet.setValue("code_", cusCode + Utils.getStrRandom(5));
                dataSet.copyRecord(search.current());

                // The stored address joins the four area levels and the detail text, skipping the
                // "请选择" and "(无)" placeholder entries. For example, province A, city B, district
                // "(无)", street "请选择" and detail "No. 1" give "ABNo. 1".
                String address = "";
                address += "请选择".equals(fdArea1.getString()) ? "" : "(无)".equals(fdArea1.getString()) ? "" : fdArea1.getString();
                address += "请选择".equals(fdArea2.getString()) ? "" : "(无)".equals(fdArea2.getString()) ? "" : fdArea2.getString();
                address += "请选择".equals(fdArea3.getString()) ? "" : "(无)".equals(fdArea3.getString()) ? "" : fdArea3.getString();
                address += "请选择".equals(fdArea4.getString()) ? "" : "(无)".equals(fdArea4.getString()) ? "" : fdArea4.getString();
                address += fdArea5.getString();

                dataSet.setValue("address_", address);
                mongo.setChildDataSet("receiving_", dataSet);
                mongo.post();

                buff.setValue("msg", "添加成功");
                return new RedirectPage(this, "TFrmCusInfo.appendReceiving");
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
     * Edits one receiving address, chosen by customer code and index_ through the searchReceiving
     * buffer. The form starts from the stored entry; the area cascade is loaded from its values.
     * On submit the located entry is overwritten with the form fields and a rebuilt address, and
     * the whole receiving_ list is written back.
     */
    public IPage modifyReceiving() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify","修改客户资料");
        header.addLeftMenu("TFrmCusInfo.searchReceiving","收货地址管理");
        header.setPageTitle("修改收货地址");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改收货地址");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.searchReceiving")) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            if ("".equals(cusCode)) {
                jspPage.setMessage("调用错误，客户代码不允许为空！");
                return jspPage;
            }

            String index = jspPage.getValue(buff, "index");
            if ("".equals(index)) {
                jspPage.setMessage("收货地址角标不允许为空！");
                return jspPage;
            }

            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataSet = new DataSet();
            if (mongo.eof()) {
                jspPage.setMessage("当前客户暂时没有可用的收货地址");
                return jspPage;
            } else {
                if (mongo.current().hasValue("receiving_")) {
                    dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
            }

            if (!dataSet.locate("index_", index)) {
                jspPage.setMessage("找不到收货地址" + index);
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmCusInfo.modifyReceiving");
            search.setId("modify");
            search.setRecord(dataSet.current());

            BaseArea base = Application.getBean(BaseArea.class);

            List<String> area1List = base.getBaseArea("Area1_");
            OptionField fdArea1 = new OptionField(search, "省份", "Area1_");
            for (String area : area1List) {
                fdArea1.put(area, area);
            }
            OptionField fdArea2 = new OptionField(search, "城市", "Area2_");
            OptionField fdArea3 = new OptionField(search, "县区", "Area3_");
            OptionField fdArea4 = new OptionField(search, "街道", "Area4_");
            StringField fdArea5 = new StringField(search, "详细地址", "Area5_");
            fdArea5.setPlaceholder("请输入详细地址");
            StringField fdContact = new StringField(search, "收货人员", "contact_");
            fdContact.setPlaceholder("请输入收货人员");
            StringField fdMobile = new StringField(search, "收货电话", "mobile_");
            fdMobile.setPlaceholder("请输入收货电话");
            search.readAll();

            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptCode((html) -> {
                html.println("page_main();");
            });

            if (!"".equals(fdArea1.getString())) {
                List<String> area2List = base.getBaseArea(fdArea1.getString());
                if (area2List.size() > 0) {
                    for (String area : area2List) {
                        fdArea2.put(area, area);
                    }
                }
            }
            if (!"".equals(fdArea2.getString()) && fdArea2.getString() != null) {
                List<String> area3List = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                if (area3List.size() > 0) {
                    for (String area : area3List) {
                        fdArea3.put(area, area);
                    }
                }
            }
            if (!"".equals(fdArea3.getString()) && fdArea3.getString() != null) {
                List<String> area4List = base.getBaseArea(String.format("%s`%s`%s",
                        fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                if (area4List.size() > 0) {
                    for (String area : area4List) {
                        fdArea4.put(area, area);
                    }
                }
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            String submit = this.getRequest().getParameter("opera");

            if (submit != null) {

                mongo.edit();
                // The entry is located again by index before editing; if it is no longer there, no
                // change is written and the page is rendered again.
                if (dataSet.locate("index_", index)) {
                    dataSet.edit();
                    dataSet.copyRecord(search.current());

                    String address = "";
                    address += "请选择".equals(fdArea1.getString()) ? "" : "(无)".equals(fdArea1.getString()) ? "" : fdArea1.getString();
                    address += "请选择".equals(fdArea2.getString()) ? "" : "(无)".equals(fdArea2.getString()) ? "" : fdArea2.getString();
                    address += "请选择".equals(fdArea3.getString()) ? "" : "(无)".equals(fdArea3.getString()) ? "" : fdArea3.getString();
                    address += "请选择".equals(fdArea4.getString()) ? "" : "(无)".equals(fdArea4.getString()) ? "" : fdArea4.getString();
                    address += fdArea5.getString();

                    dataSet.setValue("address_", address);
                    mongo.setChildDataSet("receiving_", dataSet);
                    mongo.post();

                    buff.setValue("msg", "修改成功");

                    return new RedirectPage(this, "TFrmCusInfo.modifyReceiving");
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
     * Removes one receiving address by index_ from the customer's Mongo document and writes back
     * the shortened receiving_ list.
     */
    public IPage deleteReceiving() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.searchReceiving"})) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage("调用错误，客户代码不允许为空！");
                return jspPage;
            }
            String index = jspPage.getValue(buff, "index");
            if ("".equals(index)) {
                jspPage.setMessage("收货地址角标不允许为空！");
                return jspPage;
            }
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s'", this.getCorpNo());
            mongo.add("and cusCode_='%s'", cusCode);
            mongo.open();
            DataSet dataSet = new DataSet();
            if (mongo.eof()) {
                jspPage.setMessage("当前客户暂时没有可用的收货地址");
                return jspPage;
            } 
            if (mongo.current().hasValue("receiving_"))
                dataSet.appendDataSet(mongo.getChildDataSet("receiving_"));
            if (!dataSet.locate("index_", index)) {
                jspPage.setMessage("找不到收货地址" + index);
                return jspPage;
            }
            mongo.edit();
            dataSet.delete();
            mongo.setChildDataSet("receiving_", dataSet);
            mongo.post();

            buff.setValue("msg", "删除成功");
            return new RedirectPage(this, "TFrmCusInfo.searchReceiving");
        }
    }


    /**
     * The export runs through the export queue using the TFrmCusInfo.export template; the list
     * page's export link supplies the service id and export key.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
            .export("TFrmCusInfo", "TFrmCusInfo.export");
    }


    public IPage exportCus_172021() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCusInfo", "TFrm172021Export.exportCus");
    }


    public IPage exportCus_131001() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCusInfo", "TFrm131001Export.exportCus");
    }


    /**
     * Shows the upload form and handles its two buttons. The template depends on the corp: corps
     * 181029 and 222012 share one, group corps use another, others the default. The template
     * button streams the empty template and returns null. The import button feeds each uploaded
     * file's rows to excelAppend. A column error is shown with 1-based positions; for example, row
     * 0 and column 2 become 第1行第3列.
     */
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("导入资料");

        GroupToken groupToken = new GroupToken(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("注：取价设置栏位需填写数字：");
        if (groupToken.isGroupCorp()) {
            section.addLine("注：需要填写多个所属公司请使用 “,” 隔开");
        }
        section.addLine("0.出厂价<br/>1.批发价<br/>2.零售价<br/>3.进货价<br/>4.会员价");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", this.getRequest().getParameter("objType"));
        new UIText(form).setText("<p style=\"margin: 1em 0 1em 1em\">请选择要上传的excel文件1：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The two buttons post data "true", which is how the head values exportTemplate and
        // importFile checked below become "true".
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true");
        btn1.setName("下载模版");
        btn1.setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true");
        btn2.setName("导入");
        btn2.setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println("    showMsg('系统正在导入您的客户资料...');");
            html.println("});");
            html.println("$(\"#%s\").css('margin-left', '1em');", input.getId());
        });

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            if ("181029".equals(this.getCorpNo()) || "222012".equals(this.getCorpNo())) {
                imp.setTemplateId("TFrmCusInfo.importExcel_181029");
            } else if (groupToken.isGroupCorp()) {
                imp.setTemplateId("TFrmCusInfo.importExcel_group");
            } else {
                imp.setTemplateId("TFrmCusInfo.importExcel");
            }
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                String objType = imp.dataSet().head().getString("objType");
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        excelAppend(data, form, objType);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }


    /**
     * Imports the rows of one file and sorts them into success, failure and ignored sets. Rows
     * fail for member price outside corp 131033, for an unknown currency or for an unknown
     * salesman name. Each other row goes to the append service; a refusal whose message contains
     * "不允许重复" counts as ignored. The sets are shown as text and saved as JSON for resultExport.
     */
    private void excelAppend(DataSet data, UIForm form, String objType)
            throws IllegalArgumentException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.importExcel"})) {
            // The buffer is cleared on every call, so when several files are imported in one
            // request only the last file's sets remain for download.
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());
            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            // 获取所有币别
            Map<String, String> currencyMap = currencyRate.getCurrencyMap(this);
            // 获取所有负责人，代码:名称
            DataSet dataOut = AdminServices.TAppUserInfo.listUsers.callRemote(new CenterToken(this)).dataOut();
            // User codes become map keys; Collectors.toMap throws IllegalStateException if the
            // listing contains the same code twice.
            Map<String, String> users = dataOut.records().stream()
                    .collect(Collectors.toMap(dataRow -> dataRow.getString("Code_"), dataRow -> dataRow.getString("Name_")));
            data.first();
            while (data.fetch()) {
                // Spreadsheet cells may contain non-breaking spaces (U+00A0), which trim() alone
                // does not remove.
                String shortName = data.getString("ShortName_").replaceAll("\u00a0", "").trim();
                if (data.getInt("OutUPLevel_") == 4 && !"131033".equals(this.getCorpNo())) {
                    msgMap.get("fail").add(String.format("客户简称 %s，取价不允许为会员价，请修正后再导入！", shortName));
                    fail.append().copyRecord(data.current());
                    continue;
                }
                // 判断币别是否存在
                String currency = data.getString("Currency_").replaceAll("\u00a0", "").trim();
                if (Utils.isNotEmpty(currency) &&(!currencyMap.containsKey(currency))) {
                    msgMap.get("fail").add(String.format("客户简称 %s，币别不存在 %s，请修正后再导入！", shortName, currency));
                    fail.append().copyRecord(data.current());
                    continue;
                }
                // 判断负责人是否存在
                String salesName = data.getString("SalesName_").replaceAll("\u00a0", "").trim();
                if (Utils.isNotEmpty(salesName)) {
                    if (!users.containsValue(salesName)) {
                        msgMap.get("fail").add(String.format("客户简称 %s，主责任务不存在 %s，请修正后再导入！", shortName, salesName));
                        fail.append().copyRecord(data.current());
                        continue;
                    }
                    // The salesman is matched by name. When several users share the name, the
                    // first entry found in the HashMap supplies SalesCode_.
                    Optional<String> optional = users.entrySet().stream().filter(item -> item.getValue().equals(salesName))
                            .map(Map.Entry::getKey).findFirst();
                    if (optional.isEmpty()) {
                        msgMap.get("fail").add(String.format("客户简称 %s，主责任务不存在 %s，请修正后再导入！", shortName, salesName));
                        fail.append().copyRecord(data.current());
                        continue;
                    } else {
                        data.setValue("SalesCode_", optional.get());
                    }
                }
                DataRow headIn = new DataRow();
                headIn.copyValues(data.current());
                headIn.setValue("ObjType_", objType)
                        .setValue("SalesMode_", "0")
                        .setValue("GetLastUP_", "Y".equals(headIn.getString("GetLastUP_")));
                // Every imported field has non-breaking spaces removed and is trimmed before the
                // row is sent.
                List<String> fields = headIn.fields().getItems().stream().map(FieldMeta::code).toList();
                for (String field : fields) {
                    headIn.setValue(field, headIn.getString(field).replaceAll("\u00a0", "").trim());
                }
                ServiceSign svr = CrmServices.TAppCusInfo.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    if (svr.message().contains("不允许重复")) {
                        msgMap.get("ignore").add(svr.message());
                        ignore.append().copyRecord(data.current());
                        continue;
                    } else {
                        fail.append().copyRecord(data.current());
                        msgMap.get("fail").add(
                                String.format("客户简称 %s 导入失败，原因：%s", data.getString("ShortName_"), svr.message()));
                        continue;
                    }
                }
                String msg = String.format("[%s,%s]导入成功！", svr.dataOut().head().getString("Code_"),
                        headIn.getString("ShortName_"));
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }
            new UIText(form)
                    .setText("<p>导入成功:<a href='TFrmCusInfo.resultExport?type=success'>点击下载导入成功的客户资料</a></p>");
            new UIText(form).setText(
                    "<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(form)
                    .setText("<p>导入失败:<a href='TFrmCusInfo.resultExport?type=fail'>点击下载导入失败的客户资料</a></p>");
            new UIText(form).setText(
                    "<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            new UIText(form)
                    .setText("<p>重复导入忽略:<a href='TFrmCusInfo.resultExport?type=ignore'>点击下载忽略的客户资料</a></p>");
            new UIText(form).setText(
                    "<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("ignore")) + "</textarea>");
            // The three sets are stored as JSON under "success", "fail" and "ignore", the same
            // keys resultExport reads from its type parameter.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }


    /**
     * Streams one result set of the last import as an Excel file in the default import template
     * layout. type must be success, fail or ignore, matching the keys excelAppend wrote.
     */
    public void resultExport() throws WriteException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.importExcel"})) {
            String type = this.getRequest().getParameter("type");
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmCusInfo.importExcel");
            imp.init();
            DataSet dataOut = new DataSet();
            dataOut.setJson(buff.getString(type));
            imp.setDataSet(dataOut);
            imp.exportTemplate();
        }
    }


    /**
     * Joins the messages with newlines, without a trailing separator; an empty list gives "".
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return item.toString();
    }


    /**
     * Shows the customer map. The total comes from CusInfoPosition, and the map component loads
     * points asynchronously from getPositionList, starting at a fixed centre. On PC a device
     * switcher is added, with images chosen by whether the client is a kanban display.
     */
    public IPage hotmap() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader top = jspPage.getHeader();
        top.setPageTitle("客户地图分布");

        jspPage.addScriptFile("js/hotmap.js");
        jspPage.addScriptCode(html -> html.println("initDeviceIcon('deviceBox');"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、滑动鼠标滚轮可放大和缩小地图页面");
        section1.addLine("2、对着地图按住鼠标左键滑动可移动地图");

        CusInfoPosition cusInfo = Application.getBean(this, CusInfoPosition.class);
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("数据汇总");
        section2.addLine(String.format("使用中客户数量：%s", cusInfo.getTotal(this)));
        // 使用高德地图组件显示客户分布，数据由 getPositionList 提供
        UIHotMap map = new UIHotMap(jspPage, jspPage.getContent(), "TFrmCusInfo.getPositionList");
        map.setPosition("108.919244,34.539972");
        if (!this.getClient().isPhone()) {
            UIDiv deviceBox = new UIDiv(jspPage.getContent());
            deviceBox.setId("deviceBox");
            boolean isKanban = jspPage.getForm().getClient().isKanban();
            new UIImage(deviceBox).setSrc(isKanban ? ImageConfig.Device_Pc() : ImageConfig.Device_Kanban());
            new UIImage(deviceBox).setSrc(isKanban ? ImageConfig.Device_Pc_Hover() : ImageConfig.Device_Kanban_Hover())
                    .setCssStyle("display: none;");
        }
        return jspPage;
    }


    /**
     * 地图异步方法
     */
    public IPage getPositionList() {
        // Returns the customer positions as JSON under "list". An exception becomes a failed
        // result carrying its message instead of an error page.
        JsonPage jspPage = new JsonPage(this);
        CusInfoPosition cusInfo = Application.getBean(this, CusInfoPosition.class);
        try {
            Set<AMapInfo> list = cusInfo.getList(this);
            jspPage.put("list", list);
        } catch (Exception e) {
            return jspPage.setResultMessage(false, e.getMessage());
        }
        return jspPage.setResultMessage(true, "success");
    }


    // 客户Logo图片上传
    public IPage cusLogoImg() {
        // Shows the logo upload form for the customer held in the modify buffer, along with the
        // current logo and its delete link. Only the logoImage_ field of the customer's Mongo
        // document is used, so the delete link always carries fileNo 0.
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", "基本资料");
        header.addLeftMenu("TFrmCusInfo", "客户管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("客户图片管理");
        section1.addLine("客户Logo上传尺寸为：210*95");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            String cusCode = jspPage.getValue(buff, "code");
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户编号不允许为空");
                return jspPage;
            }
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, "修改客户资料");
            header.setPageTitle("上传客户logo");

            UploadView upload = jspPage.createUploadView(buff);
            upload.setAction("TFrmCusInfo.uploadsCusLogoImg");
            new StringField(upload, "商品料号", "cusCode").setHidden(true);
            new UploadField(upload, "客户logo", "cusFile");
            upload.current().setValue("cusCode", cusCode);
            new ButtonField(upload.getButtons(), "上传图片", "submit", "upload");
            upload.readAll();

            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getCusInfo());
            mongo.add("where corpNo_='%s' and cusCode_='%s'", getCorpNo(), cusCode);
            mongo.open();

            if (!mongo.eof()) {
                UIGroupBox group = new UIGroupBox(jspPage.getContent());
                group.setCssClass("scrollArea");
                UIImageList cusFiles = new UIImageList(group, "客户logo");

                int i = 0;
                if (!"".equals(mongo.getString("logoImage_"))) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("TFrmCusInfo.deleteCusImg");
                    deleteUrl.putParam("cusCode", cusCode);
                    deleteUrl.putParam("fileField", "logoImage_");
                    deleteUrl.putParam("fileNo", String.valueOf(i++));
                    cusFiles.add(mongo.getString("logoImage_"), deleteUrl.getUrl());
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
     * Stores an uploaded logo. The multipart headers are read as ISO-8859-1, so the cusCode form
     * field is re-decoded from those bytes as UTF-8 to recover the original text. Each non-empty
     * cusFile part is saved to object storage under a GUID .jpg name, and its URL is written to
     * the customer's Mongo document, created when missing.
     */
    public IPage uploadsCusLogoImg() throws Exception {
        String cusCode = getRequest().getParameter("cusCode");

        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(1024 * 5);
        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setHeaderEncoding(StandardCharsets.ISO_8859_1.name());
        List<FileItem> uploadFiles = upload.parseRequest(getRequest());

        String fileName = "";
        for (FileItem fileItem : uploadFiles) {
            if (fileItem.isFormField()) {
                if ("cusCode".equals(fileItem.getFieldName())) {
                    cusCode = new String(fileItem.getString().getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8);
                }
                continue;
            }
            if (fileItem.getSize() > 0) {
                if ("".equals(cusCode)) {
                    throw new DataValidateException("cusCode is null");
                }

                fileName = fileItem.getName().toLowerCase();
                if ("cusFile".equals(fileItem.getFieldName())) {
                    MongoQuery mongo = new MongoQuery(this);
                    mongo.add("select * from %s", MongoTable.getCusInfo());
                    mongo.add("where corpNo_='%s' and cusCode_='%s'", getCorpNo(), cusCode);
                    mongo.open();

                    if (mongo.eof()) {
                        mongo.append();
                        mongo.setValue("corpNo_", getCorpNo());
                        mongo.setValue("cusCode_", cusCode);
                    } else {
                        mongo.edit();
                    }

                    var ossFile = String.format("%s/cusInfo/%s/%s.jpg", getCorpNo(), cusCode, Utils.getGuid());
                    MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                    mongo.setValue("logoImage_", String.format("%s/%s", ObvoroOss.host(), ossFile));
                    mongo.post();
                }
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            // fileName is set only when a non-empty file part was seen, so an empty submit gets
            // the "choose an image" message instead.
            if (!"".equals(fileName)) {
                buff.setValue("msg", "图片上传成功！");
            } else {
                buff.setValue("msg", "请先选择需要上传的图片，并且后缀为.jpg！");
            }
        }
        var redirect = UrlRecord.builder("TFrmCusInfo.cusLogoImg").put("code", cusCode).build().getUrl();
        return new RedirectPage(this, redirect);
    }


    /**
     * Removes the logo. Only the field name logoImage_ is accepted; the stored URL is passed to
     * MongoOSS.delete and the field is cleared. The same message is stored whether or not a
     * document existed.
     */
    public IPage deleteCusImg() throws DataValidateException {
        String cusCode = getRequest().getParameter("cusCode");
        String fileField = getRequest().getParameter("fileField");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            MongoQuery ds = new MongoQuery(this);
            ds.add("select * from %s", MongoTable.getCusInfo());
            ds.add("where corpNo_='%s' and cusCode_='%s'", getCorpNo(), cusCode);
            ds.open();

            if (!ds.eof()) {
                ds.edit();
                if (!"logoImage_".equals(fileField)) {
                    throw new DataValidateException("不支持的字段名称：" + fileField);
                }

                var fileUrl = ds.getString("logoImage_");
                MongoOSS.delete(fileUrl);

                ds.setValue("logoImage_", "");
                ds.post();
            }
            buff.setValue("msg", "该图片已删除！");
        }
        var redirect = UrlRecord.builder("TFrmCusInfo.cusLogoImg").put("code", cusCode).build().getUrl();
        return new RedirectPage(this, redirect);
    }


    // 上传和下载附档
    public IPage cusUploadFile() {
        // Lists the customer's attachments from the cus-file collection, with links and previews
        // built from the object path corp/cusInfo/customer/file name. Upload posts to uploadFile;
        // downloads and deletes carry the file name and customer code.
        Vine012Upload jspPage = new Vine012Upload(this);
        jspPage.addScriptCode(html -> {
            html.println("$('#grid').viewer({");
            html.println("  url: 'data-original',");
            html.println("  rotatable: true,");
            html.println("  scalable: false,");
            html.println("  fullscreen: false,");
            html.println("  title: false,");
            html.println("});");
            html.println("$('.imgGridClass').click(function(event) {");
            html.println("  event.stopPropagation();");
            html.println("});");
        });

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.setPageTitle("附档");
        this.setName("夹带附档");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("客户代码不允许为空");
                return jspPage;
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("查看和上传附档文件");

            UploadView upload = jspPage.createUploadView(buff);
            upload.setAction("TFrmCusInfo.uploadFile");
            new StringField(upload, "客户代码", "cusCode").setHidden(true);
            new UploadField(upload, "附件", "file").setMultiple(true);
            upload.current().setValue("cusCode", cusCode);
            new ButtonField(upload.getButtons(), "上传", "submit", "upload").setOnclick("updateStatus()");
            upload.readAll();

            MongoQuery ds = new MongoQuery(this);
            ds.add("select * from %s", MongoTable.getCusFile());
            ds.add("where corpNo_='%s' and cusCode_='%s'", getCorpNo(), cusCode);
            ds.open();
            String ossSite = ObvoroOss.host();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "文件名", "fileName_", 10);
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                String ossFile = String.format("%s/cusInfo/%s/%s", getCorpNo(), cusCode,
                        record.getString("fileName_"));
                url.setSite(ossSite + "/" + ossFile);
                url.setTarget("_blank");
            });

            StringField fileType = new StringField(grid, "文件类型", "imageBox", 6);
            fileType.createText((data, html) -> {
                String ossPath = ossSite
                        + String.format("/%s/cusInfo/%s/%s", getCorpNo(), cusCode, data.getString("fileName_"));
                String imgGridClass = "imgGridClass";
                String iconString = "<img style='max-height:1.25rem;' src=%s class=%s>";
                if (FileIcon.isImage(ossPath)) {
                    imgGridClass = "";
                }
                String icon = FileIcon.getIcon(ossPath);
                html.print(iconString, icon, imgGridClass);
            });

            DoubleField col2 = new DoubleField(grid, "文件大小", "fileSize_", 4);
            col2.createText((record, html) -> {
                // Sizes are shown in KB computed with a divisor of 1000; for example, 2500 bytes
                // shows as 2.5KB.
                html.print(Utils.formatFloat("#.##", record.getDouble("fileSize_") / 1000) + "KB");
            });

            DateTimeField col3 = new DateTimeField(grid, "上传时间", "uploadTime_");

            OperaField opera1 = null;
            if (!getClient().isPhone()) {
                opera1 = new OperaField(grid);
                opera1.setShortName("").setValue("下载").createUrl((record, url) -> {
                    url.setSite("TFrmCusInfo.downloadFile");
                    url.putParam("fileName", record.getString("fileName_"));
                    url.putParam("cusCode", cusCode);
                });
            }
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("").setValue("删除").createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.deleteFile");
                url.putParam("fileName", record.getString("fileName_"));
                url.putParam("cusCode", cusCode);
            });

            // Phones get a line layout; on PC the download link is also shown, while phones have
            // no download column (opera1 stays null).
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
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
     * Stores uploaded attachments. Each non-empty "file" part is saved to object storage under
     * corp/cusInfo/customer/name and recorded as a new cus-file document with size and upload
     * time. The cusCode form field is re-decoded the same way as in uploadsCusLogoImg.
     */
    public IPage uploadFile() throws FileUploadException, IOException, DataValidateException {
        String cusCode = getRequest().getParameter("cusCode");

        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(1024 * 5);
        ServletFileUpload upload = new ServletFileUpload(factory);
        List<FileItem> uploadFiles = upload.parseRequest(getRequest());

        String fileName = "";
        for (FileItem fileItem : uploadFiles) {
            if (fileItem.isFormField()) {
                if ("cusCode".equals(fileItem.getFieldName())) {
                    cusCode = new String(fileItem.getString().getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8);
                }
                continue;
            }
            if (fileItem.getSize() > 0) {
                if ("".equals(cusCode)) {
                    throw new DataValidateException("客户代码不能为空");
                }

                // The name is lower-cased and comparison signs are replaced in this order, so "="
                // is gone before ">=" is tested. For example, "A>=B.txt" becomes "a> b.txt" and
                // then "a  b.txt" with two spaces.
                fileName = fileItem.getName().toLowerCase()
                        .replace("=", " ")
                        .replace(">=", " ")
                        .replace("<=", " ")
                        .replace("<>", " ")
                        .replace(">", " ")
                        .replace("<", " ");
                if ("file".equals(fileItem.getFieldName())) {
                    MongoQuery ds = new MongoQuery(this);
                    ds.add("select * from %s", MongoTable.getCusFile());
                    ds.add("where corpNo_='%s' and cusCode_='%s'", getCorpNo(), cusCode);
                    ds.open();
                    ds.append();
                    ds.setValue("corpNo_", getCorpNo());
                    ds.setValue("cusCode_", cusCode);
                    String ossFile = String.format("%s/cusInfo/%s/%s", getCorpNo(), cusCode, fileName);
                    MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                    ds.setValue("fileName_", fileName);
                    ds.setValue("fileSize_", fileItem.getSize());
                    ds.setValue("uploadTime_", new Datetime());
                    ds.post();
                }
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            if (!"".equals(fileName)) {
                buff.setValue("msg", "附件上传成功！");
            } else {
                buff.setValue("msg", "请先选择需要上传的附件！");
            }
        }
        return new RedirectPage(this, String.format("TFrmCusInfo.cusUploadFile?cusCode=%s", cusCode));
    }


    /**
     * Streams one attachment by path. The response headers are written before the lookup, so a
     * file that cannot be found yields an empty attachment instead of an error.
     */
    public void downloadFile() throws IOException {
        String fileName = getRequest().getParameter("fileName");
        String cusCode = getRequest().getParameter("cusCode");
        String ossFile = String.format("%s/cusInfo/%s/%s", getCorpNo(), cusCode, fileName);

        getResponse().reset();
        getResponse().setContentType("application/octet-stream;charset=UTF-8");
        fileName = Utils.encode(fileName, StandardCharsets.UTF_8.name());
        getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);

        Optional<GridFSFile> file = MongoOSS.findByName(ossFile);
        if (file.isPresent()) {
            MongoOSS.bucket().downloadToStream(file.get().getId(), getResponse().getOutputStream());
        }
    }


    /**
     * Deletes the attachment record and then its stored object. The success message is written
     * first and replaced by the exception message if either step throws.
     */
    public IPage deleteFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            String fileName = getRequest().getParameter("fileName");
            String cusCode = getRequest().getParameter("cusCode");
            String ossFile = String.format("%s/cusInfo/%s/%s", getCorpNo(), cusCode, fileName);

            buff.setValue("msg", fileName + "已删除！");
            try {
                MongoQuery ds = new MongoQuery(this);
                ds.add("select * from %s", MongoTable.getCusFile());
                ds.add("where corpNo_='%s' and cusCode_='%s'", getCorpNo(), cusCode);
                ds.add("and fileName_='%s'", fileName);
                ds.open();

                if (!ds.eof()) {
                    ds.delete();
                    MongoOSS.delete(ossFile);
                }
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, String.format("TFrmCusInfo.cusUploadFile?cusCode=%s", cusCode));
        }
    }



    /**
     * Sends customers to the selected cloud warehouse corp through the sync queue. The checked
     * codes limit the query; with none checked every customer is sent. The production-customer
     * entry is excluded, and corp 131001 sends only customers whose RegCode_ is its own corp. An
     * empty result throws WorkingException.
     */
    public IPage syncToCSM() throws WorkingException, ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmCusInfo", "客户档案管理");
        header.setPageTitle("同步客户至云仓");
        String[] cusCodes = getRequest().getParameterValues("checkBoxName");
        // 获取目标CorpNo_
        String csmCorpNo = getRequest().getParameter("csmCorpNo");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            List<String> codeList = new ArrayList<>();
            if (cusCodes != null && cusCodes.length > 0) {
                for (String codes : cusCodes) {
                    String[] code = codes.split("=");
                    codeList.add(code[0]);
                }
            }

            // 获取要同步的客户信息
            SqlQuery dataCus = EntityMany.open(this, CusInfoEntity.class, where -> {
                if (!codeList.isEmpty()) {
                    where.in("Code_", codeList);
                }
                // 排除[生产客户]
                where.neq("ShortName_", "生产客户");
                if ("131001".equals(getCorpNo())) {
                    where.eq("RegCode_", getCorpNo());
                }
            }).isEmptyThrow(() -> {
                return new WorkingException("未查询到客户信息");
            }).dataSet();
            // The query result is read-only; it is made writable so the head can carry CorpNo_.
            dataCus.setReadonly(false);
            // 设置CorpNo_
            dataCus.head().setValue("CorpNo_", getCorpNo());
            // 按每包10条客户数据分批发送到同步队列
            DataSet syncDS = new DataSet();

            // Rows are pushed in packets of ten: the loop continues until ten are collected or the
            // last record is reached. For example, 23 customers go out as 10, 10 and 3. recNo
            // equals size only on the last record.
            while (dataCus.fetch()) {
                syncDS.append().copyRecord(dataCus.current());
                // Each copied row also gets the salesman's name, looked up from the user list by
                // SalesCode_.
                syncDS.setValue("SalesName_", UserList.getName(dataCus.getString("SalesCode_")));
                // 设置每个包的数据量
                if (syncDS.size() < 10 && dataCus.recNo() != dataCus.size()) {
                    continue;
                }


                // 给目标客户服务发送队列信息
                syncDS.head().setValue("CorpNo_",getCorpNo());
                Application.getBean(QueueSyncCus.class).pushByType(this, csmCorpNo, syncDS, null);
                syncDS.clear();
            }

            buff.setValue("msg", "同步队列发送成功！");

            return new RedirectPage(this, "TFrmCusInfo");
        }
    }


    // 绑定客户和登录账号

    public IPage bindCusUser() {
        // Binds the customer held in the modify buffer to the platform user registered with the
        // buffered mobile number. Every outcome stores a message and reopens the edit page for
        // that code.
        UICustomPage page = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            String code = page.getValue(buff, "code");
            String mobile = page.getValue(buff, "mobile");
            if (Utils.isEmpty(mobile)) {
                buff.setValue("msg", "客户手机号不能为空");
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }

            ServiceSign svr = AdminServices.TAppUserInfo.getUserInfoByMobile.callRemote(new CenterToken(this), DataRow.of("Mobile_", mobile));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }

            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                buff.setValue("msg", String.format("%s 客户手机号还没有创建用户，请联系管理员创建再绑定", mobile));
                return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
            }

            String userCode = dataOut.getString("Code_");
            ServiceSign svr2 = FplCommonServices.SvrOwnerInfo.updateCusCode.callLocal(this, DataRow.of("cus_code_", code, "owner_user_code_", userCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", String.format("客户成功绑定到用户 %s", userCode));
            }

            return new RedirectPage(this, "TFrmCusInfo.modify").put("code", code);
        }
    }


    /* 客户参数设置
     */
    public IPage ownerDetail() throws WorkingException, ServiceExecuteException {
        // Lists the customer's option values with the option code, description and current value.
        // The displayed text comes from the IObjOption bean whose name is derived from code_.
        UICustomPage jspPage = new UICustomPage(this);
        String objCode = getRequest().getParameter("objCode");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify?code=" + objCode, "客户资料");
        header.setPageTitle("客户参数设置");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.ownerDetail")) {
            ServiceSign svr = FinanceServices.SvrObjOption.searchCusOption.callLocal(this,
                    DataRow.of("obj_code_", objCode, "obj_option_", 0));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid).setAlign("center");
            AbstractField name = new StringField(grid, "参数描述", "name_", 30);
            AbstractField valueField = new StringField(grid, "当前状态", "value_", 10).setAlign("center");
            valueField.setShortName("");
            valueField.createText((row, html) -> {
                String value = row.getString("value_");
                String beanName = row.getString("code_");
                // The bean name is code_ with its first letter lower-cased, unless the first two
                // characters are both upper-case. For example, "CusOption" becomes "cusOption",
                // while "CSMFlag" stays. Codes need at least two characters for substring to work.
                if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
                    beanName = row.getString("code_").substring(0, 1).toLowerCase()
                            + row.getString("code_").substring(1);
                }
                IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
                html.println(cusOption.getFieldName(value));
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("设置");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmCusInfo.ownerModify");
                url.putParam("obj_code_", objCode);
                url.putParam("code_", record.getString("code_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, opera);
                grid.addLine().addItem(name, valueField).setTable(true);
            }
        }
        return jspPage;
    }


    /* 修改客户参数
     */
    public IPage ownerModify() throws WorkingException, ServiceExecuteException {
        // Edits one customer option. Object and option codes come through the ownerModify buffer,
        // and the option's IObjOption bean adds its own input field. A buffered message is shown
        // and cleared at the start. A non-empty readAll result means a submit: the form row goes
        // to ownerModify, and the result is stored as the next message before the redirect.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.ownerModify")) {
            String objCode = jspPage.getValue(buff, "obj_code_");
            String code = jspPage.getValue(buff, "code_");
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo.ownerDetail?objCode=" + objCode, "客户参数设置");
            header.setPageTitle("设置");
            jspPage.setMessage(buff.getString("msg"));
            buff.setValue("msg", "");

            ServiceSign svr = FinanceServices.SvrObjOption.searchCusOption.callLocal(
                    this, DataRow.of("obj_code_", objCode, "code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            if (svr.dataOut().eof()) {
                return jspPage.setMessage(String.format("参数 %s 不存在", code));
            }
            DataRow current = svr.dataOut().current();
            UIFormVertical form = jspPage.createForm();
            form.setRecord(current);
            form.setId("form");
            form.setAction("TFrmCusInfo.ownerModify");
            form.setCssClass("ownerModify");
            String beanName = code;
            // Uses the same bean-name rule as ownerDetail.
            if (!beanName.substring(0, 2).toUpperCase().equals(beanName.substring(0, 2))) {
                beanName = code.substring(0, 1).toLowerCase() + code.substring(1);
            }

            new StringField(form, "对象代码", "obj_code_").setHidden(true);
            new StringField(form, "参数代码", "code_").setHidden(true);
            IObjOption cusOption = (IObjOption) Application.getBean(this, beanName);
            cusOption.setField(form);

            jspPage.getFooter().addButton("保存",
                    String.format("javascript:submitForm('%s','ownerModify')", form.getId()));

            String sumbit = form.readAll();
            if (!Utils.isEmpty(sumbit)) {
                ServiceSign modify = FinanceServices.SvrObjOption.ownerModify.callLocal(this, form.current());
                if (modify.isFail()) {
                    buff.setValue("msg", modify.message());
                } else {
                    buff.setValue("msg", "修改成功");
                }
                return new RedirectPage(this, new UIUrl().setSite("TFrmCusInfo.ownerModify")
                        .putParam("objCode", objCode).putParam("code", code).getHref());
            }
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return jspPage;
            }
        }
        return jspPage;
    }

    /**
     * Lists the customer's channel suppliers with editable account, allocation type and value. The
     * saveChannel script reads a row's inputs and calls modifyChannel with them as query
     * parameters. The header shows the summed values per allocation type, and the form2 checkboxes
     * post it_ values to cancelChannel.
     */
    public IPage cusChannel() {
        var page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        // 保存客户渠道
        page.addScriptFunction(html -> {
            html.println(" function saveChannel(selfId,cusCode, it) {");
            html.println("let accCode = $('#' + selfId).closest('tr').find(\"[name='acc_code_']\").val();");
            html.println("let rate = $('#' + selfId).closest('tr').find(\"[name='cost_rate_']\").val();");
            html.println("let type = $('#' + selfId).closest('tr').find(\"[name='profit_allocation_type_']\").val();");
            html.println("location.href = `TFrmCusInfo.modifyChannel?cusCode=${cusCode}&it=${it}&rate=${rate}&type=${type}&accCode=${accCode}`;");
            html.println("}");
        });
        // 选择会计科目
        page.addScriptFunction(html -> {
            html.println("function showAccDialog(self){");
            html.println("let accNameId=self && self.id;");
            html.println("let accCodeId=$(`#${accNameId}`).closest('tr').find(\"[name='acc_code_']\").attr('id');");
            html.println("showAccountEditDialog(`${accCodeId},${accNameId}`);");
            html.println("}");
        });
        // 切换时更换单位
        page.addScriptFunction(html -> {
            html.println("$(function(){");
            html.println("$('[name=profit_allocation_type_]').change(function(){");
            html.println("let type=$(this).val();");
            html.println("if(type==%s){", CusChannelEntity.AllocationType.固定金额.ordinal());
            html.println("$(this).closest('tr').find('[role=unit] span').text('元')");
            html.println("}else{");
            html.println("$(this).closest('tr').find('[role=unit] span').text('%')");
            html.println("}");
            html.println("});");
            html.println("});");
        });
        UIToolbar toolbar = page.getToolBar(this);
        // 头部提示说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置客户渠道供应商");
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // These help lines give a worked example: with a 100 order price, an 80 waybill price and
        // a 10% platform rate, 1% of the order amount is 1, and 1% of the margin is
        // (100*0.9-80)*1% = 0.1 per ton.
        section1.addLine("订单价：100元");
        section1.addLine("运单价：80元");
        section1.addLine("平台费率：10%");
        section1.addLine("成交额1%：100*1%=1元，每吨可分得1元");
        section1.addLine("利差1%：(100*(1-10%)-80)*1%元，每吨可分得0.1元");
        section1.addLine("固定金额：每单固定分得多少钱");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String cusCode = page.getValue(buff, "cusCode");
            String cusName = page.getValue(buff, "cusName");
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, "客户资料");
            header.setPageTitle("设置渠道供应商");

            page.addScriptCode(html -> html.print("trCheck();"));

            ServiceSign svr = AdminServices.SvrCusChannel.search.callLocal(this, DataRow.of("cus_code_", cusCode));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();

            // Percentage types are stored as fractions and summed separately per allocation type.
            // The first two sums are shown multiplied by 100 and rounded to four decimals; for
            // example, stored rates 0.01 and 0.005 show as 1.5. Fixed amounts are shown unscaled.
            double sumRate1 = dataOut.records().stream().filter(row -> row.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.成交额百分比.ordinal()).mapToDouble(row -> row.getDouble("cost_rate_")).sum();
            double sumRate2 = dataOut.records().stream().filter(row -> row.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.利差百分比.ordinal()).mapToDouble(row -> row.getDouble("cost_rate_")).sum();
            double sumRate3 = dataOut.records().stream().filter(row -> row.getInt("profit_allocation_type_") == CusChannelEntity.AllocationType.固定金额.ordinal()).mapToDouble(row -> row.getDouble("cost_rate_")).sum();
            UIFormHorizontal search = page.createSearch(buff);
            DataRow row = search.current();
            row.setValue("cus_code_", cusCode);
            row.setValue("cus_name_", cusName);
            row.setValue("sum_rate1_", Utils.roundTo(sumRate1 * 100, -4));
            row.setValue("sum_rate2_", Utils.roundTo(sumRate2 * 100, -4));
            row.setValue("sum_rate3_", sumRate3);
            new StringField(search, "客户代码", "cus_code_").setReadonly(true);
            new StringField(search, "客户名称", "cus_name_").setReadonly(true);
            new DoubleField(search, "总成交额%", "sum_rate1_").setReadonly(true);
            new DoubleField(search, "总利差%", "sum_rate2_").setReadonly(true);
            new DoubleField(search, "总固定金额", "sum_rate3_").setReadonly(true);
            UIForm form = new UIForm(page.getContent());
            form.setAction("TFrmCusInfo.cancelChannel");
            form.setId("form2");
            DataGrid grid = page.createGrid(form, dataOut);
            ItField it = new ItField(grid);
            var fdSelect = new StringField(grid, "选择", "checkbox", 2);
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("it_")
                );
            });
            AbstractField col2 = new StringField(grid, "简称", "shortname_", 4);
            AbstractField col4 = new StringField(grid, "联系人", "contact_", 2);
            AbstractField col5 = new StringField(grid, "手机号码", "mobile_", 4);
            var fd = new StringField(grid, "会计科目", "acc_code_");
            fd.setReadonly(false);

            var acc = new StringField(grid, "会计科目", "acc_name", 6);
            acc.setReadonly(false);
            acc.setOnclick(String.format("showAccDialog(this)"));
            AbstractField col6 = new MyOptionField(grid, "利润分配", "profit_allocation_type_", 4).copyValues(CusChannelEntity.AllocationType.values());
            col6.setAlign("center");
            col6.setReadonly(false);
            AbstractField col7 = new DoubleField(grid, "分润数值", "cost_rate_", 4).setReadonly(false);
            col7.createText((record, htmlWriter) -> {
                CusChannelEntity.AllocationType profitAllocationType = record.getEnum("profit_allocation_type_", CusChannelEntity.AllocationType.class);
                double costRate = record.getDouble("cost_rate_");
                // Only fixed amounts are displayed as stored; percentage rates are scaled by 100,
                // so 0.01 appears as 1.0 next to the % unit.
                if (profitAllocationType != CusChannelEntity.AllocationType.固定金额) {
                    costRate = Utils.roundTo(costRate * 100, -4);
                }
                htmlWriter.print(String.valueOf(costRate));
            });
            var unit = new StringField(grid, "单位", "unit", 2);
            unit.createText((record, html) -> {
                CusChannelEntity.AllocationType profitAllocationType = record.getEnum("profit_allocation_type_", CusChannelEntity.AllocationType.class);
                if (profitAllocationType == CusChannelEntity.AllocationType.固定金额) {
                    html.print("元");
                } else {
                    html.print("%");
                }
            });
            var opera = new OperaField(grid);
            opera.setValue("保存");
            opera.createUrl((record, url) -> {
                // The link passes "tr" plus the record number as the element id the script starts
                // from, along with the customer code and the row's it_.
                url.setSite("javascript:saveChannel('tr%s','%s','%s')", record.dataSet().recNo(), cusCode, record.getString("it_"));
            });


            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col2);
                grid.addLine().addItem(col7, unit).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }

            UIFooter footer = page.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            // The add button passes the customer code and name to setChannel, which reads them
            // through the same cusChannel buffer.
            footer.addButton("增加", UrlRecord.builder("TFrmCusInfo.setChannel")
                    .put("cusCode", cusCode).put("cusName", cusName).build().getUrl());
            footer.addButton("取消", "javascript:submitForm('form2')");
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }


    /**
     * Searches suppliers that can be added as channels, filtered by code and name. Each checkbox
     * value is "customer`supplier code`channel code". The checked values are posted to
     * appendChannel, which uses the first two parts.
     */
    public IPage setChannel() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增渠道供应商");

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusName = jspPage.getValue(buff, "cusName");
            header.addLeftMenu("TFrmCusInfo.cusChannel", "设置渠道供应商");
            header.setPageTitle("增加");
            jspPage.addScriptCode(html -> html.print("trCheck();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCusInfo.setChannel");
            search.current().setValue("cus_code_", cusCode);
            search.current().setValue("cus_name_", cusName);

            new StringField(search, "客户代码", "cus_code_").setReadonly(true);
            new StringField(search, "客户名称", "cus_name_").setReadonly(true);
            new StringField(search, "供应商代码", "Code_");
            new StringField(search, "供应商名称", "Name_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            ServiceSign svr = AdminServices.SvrCusChannel.searchChannel.callLocal(this, search.current());
            if (!svr.isOk()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmCusInfo.appendChannel");
            form.setId("form2");

            DataGrid grid = jspPage.createGrid(form, dataOut);
            ItField it = new ItField(grid);
            var fdSelect = new StringField(grid, "选择", "checkbox", 2);
            fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                        cusCode,
                        record.getString("Code_"),
                        record.getString("channel_code_")
                );
            });
            StringField col1 = new StringField(grid, "渠道供应商代码", "Code_", 4);
            StringField col2 = new StringField(grid, "渠道供应商名称", "Name_", 4);
            col2.setShortName("");

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col2);
                grid.addLine().addItem(col1).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("增加", "javascript:submitForm('form2')");
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }



    /**
     * Adds the checked suppliers as channels. Each backtick-separated value yields cus_code_ from
     * its first part and channel_code_ from its second. With nothing checked it returns to
     * setChannel with a message.
     */
    public IPage appendChannel() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String[] items = getRequest().getParameterValues("checkBoxName"); // 多选值
            if (items == null) {
                buff.setValue("msg", "请先勾选供应商");
                return new RedirectPage(this, "TFrmCusInfo.setChannel");
            }

            DataSet dataIn = new DataSet();
            for (String item : items) {
                String[] strs = item.split("`");
                dataIn.append().setValue("cus_code_", strs[0]).
                        setValue("channel_code_", strs[1]);
            }
            ServiceSign svr = AdminServices.SvrCusChannel.appendCusChannel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusInfo.setChannel");
            } else {
                buff.setValue("msg", "新增完成！");
                return new RedirectPage(this, "TFrmCusInfo.cusChannel");
            }
        }
    }


    /**
     * Cancels the checked channel rows of the customer held in the cusChannel buffer. Each
     * checkbox value is a single it_, and the customer code goes in the head.
     */
    public IPage cancelChannel() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String cusCode = buff.getString("cusCode");
            String[] items = getRequest().getParameterValues("checkBoxName"); // 多选值
            if (items == null) {
                buff.setValue("msg", "请先勾选供应商");
                return new RedirectPage(this, "TFrmCusInfo.cusChannel");
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("cus_code_", cusCode);
            for (String item : items) {
                String[] strs = item.split("`");
                if (strs.length >= 1) {
                    dataIn.append().setValue("it_", strs[0]);
                }
            }
            ServiceSign svr = AdminServices.SvrCusChannel.cancelCusChannel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "取消完成！");
            }
        }
        return new RedirectPage(this, "TFrmCusInfo.cusChannel");
    }


    /**
     * Saves one channel row from the query parameters that saveChannel builds. Rate, type and
     * account code are passed to the service as received, so any scaling of percentage rates is
     * left to the service.
     */
    public IPage modifyChannel() {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String cusCode = getRequest().getParameter("cusCode");
            String it = getRequest().getParameter("it");
            String rate = getRequest().getParameter("rate");
            String type = getRequest().getParameter("type");
            String accCode = getRequest().getParameter("accCode");

            DataRow headIn = new DataRow();
            headIn.setValue("cus_code_", cusCode);
            headIn.setValue("it_", it);
            headIn.setValue("cost_rate_", rate);
            headIn.setValue("profit_allocation_type_", type);
            headIn.setValue("acc_code_", accCode);

            ServiceSign callLocal = AdminServices.SvrCusChannel.modify.callLocal(this, headIn);
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.dataOut().message());
            } else {
                buff.setValue("msg", "保存成功！");
            }
        }
        return new RedirectPage(this, "TFrmCusInfo.cusChannel");
    }


    /**
     * Every action name routes through the base class's default dispatcher.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
