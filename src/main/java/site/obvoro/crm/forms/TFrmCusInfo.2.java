package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.user.AllowExportCusInfo;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.core.other.passport.RolePassport;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.style.SupplierLinkBoth;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.docs.MarkdownHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {

    public interface TFrmCusInfo_executeImpl extends PluginsImpl {
        void execute_attachSearch(IHandle handle, VuiForm form);

        void execute_attachGrid(IHandle handle, VuiGrid grid);
    }

    @Override
    public IPage execute() throws ServiceExecuteException, UserNotFindException {
        RolePassport.RoleEnum role = RolePassport.getRole(this);
        if (RolePassport.RoleEnum.货主 == role) {
            return new RedirectPage(this, "TFrmCusInfo.modify");
        }
        UICustomPage page = new UICustomPage(this);
        UIFooter footer = page.getFooter();

        page.addScriptFile("js/accounting/FrmAccountingObj.js");
        if (getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }
        if (OurInfoList.build().isPermit(this.getCorpNo())) {
            footer.addButton("增加", "TFrmCusInfo.append");
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCusInfo.class.getSimpleName())) {

            page.addScriptFile("js/base/customer/TFrmCusInfo.js");
            page.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
                html.println("trPosition();");
            });

            DataRow current = new DataRow();
            // 查询笔数
            current.setValue("MaxRecord_", 500);
            // 是否可以看全部客户
            boolean showAllCus = ShowAllCus.isOn(this);
            // 不可查看全部客户的情况下，默认为自己的客户
            if (!showAllCus) {
                current.setValue("salesCode_name", UserList.getName(this.getUserCode()));
            }

            VuiForm form = new VuiForm(page.getContent());
            form.buffer(buff);
            form.dataRow(current);
            form.strict(false);
            form.action("TFrmCusInfo");

            SsrFormStyleDefault style = form.defaultStyle();
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            form.addBlock(style.getSearchTextButton().field("searchText").autofocus(true));
            String dateFrom = null, dateTo = null;
            if (!getClient().isPhone()) {
                form.addBlock(style.getDateRange("建档时间", "AppDate_From", "AppDate_To")).display(0);
            }
            form.addBlock(style.getString("客户类别", "cusType").dialog(new String[]{"showCusTypeDialog"})).display(display);
            FormStringField cusTypeField = style.getString("分类授权管控", "objType");
            cusTypeField.toMap("", getClient().isPhone() ? "不启用分类授权管控" : "不启用");
            String objTypeTemp = page.getValue(buff, "objType");
            cusTypeField.toMap(Utils.isEmpty(objTypeTemp) ? "1001" : objTypeTemp, getClient().isPhone() ? "启用分类授权管控" : "启用");
            form.addBlock(cusTypeField).display(display);

            //有权看全部客户
            if (showAllCus) {
                form.addBlock(style.getCodeName("责任业务", "salesCode", new String[]{DialogConfig.showsalesmanDialog()}).placeholder("请点击获取责任业务")).display(display);
            }
            form.addBlock(style.getString("取价设置", "outUPLevel")
                            .toMap("", "所有取价").toMap("0", "出厂价")
                            .toMap("1", "批发价").toMap("2", "零售价")
                            .toMap("3", "进货价"))
                    .display(display);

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
            if ("".equals(disable))
                disable = "0";

            Boolean enableButton = EnableBusiCenterMode.enableButton(this);
            if ("0".equals(disable)) {
                footer.addButton("生效", "javascript:updateFinish('1')");
                footer.addButton("撤销", "javascript:updateFinish('0')");
            }

            DataRow headIn = new DataRow();
            headIn.setValue("SalesMode_", 0);
            headIn.setValue("NotSearchPayee", true);
            headIn.setValue("MaxRecord_", current.getString("MaxRecord_"));
            headIn.setValue("CusSearch", true); // 让查询站点知道,不要返回其他不要字段

            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);
            }
            if (current.hasValue("sub_corp_no_"))
                headIn.setValue("sub_corp_no_", current.getString("sub_corp_no_"));

            if ("0".equals(fnl)) {
                headIn.setValue("Final_", false);
            } else if ("1".equals(fnl)) {
                headIn.setValue("Final_", true);
            }

            String pageno = this.getRequest().getParameter("pageno");
            String submit = this.getRequest().getParameter("submit");

            // 提交查询或翻页时按条件查询
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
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

                if (!"".equals(outUPLevel)) {
                    headIn.setValue("OutUPLevel_", Integer.parseInt(outUPLevel));
                }
                if (objType != null && !"".equals(objType)) {
                    headIn.setValue("ObjType_", objType);
                }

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
            if (current.hasValue("CusCorpNo_")) {
                headIn.setValue("CusCorpNo_", current.getString("CusCorpNo_"));
            }

            // 业务中心查询其它公司的客户时走远程服务，否则查本地
            ServiceSign svr;
            String subCorpNo = headIn.getString("sub_corp_no_");
            boolean enableBusiCenterMode = EnableBusiCenterMode.isOn(this);
            if (enableBusiCenterMode && ObvoroCommon.isServiceCenter(this) && !Utils.isEmpty(subCorpNo) && !subCorpNo.equals(this.getCorpNo())) {
                if (headIn.hasValue("SalesCode_"))
                    headIn.setValue("Sales_phone_", UserList.build().get(headIn.getString("SalesCode_")).map(UserInfoEntity::getMobile_).orElse(headIn.getString("SalesCode_")));
                headIn.setValue("showAllCus", showAllCus);
                svr = CrmServices.TAppCusInfo.Download.callRemote(new RemoteToken(this, subCorpNo), headIn);
            } else
                svr = CrmServices.TAppCusInfo.Download.callLocal(this, headIn);
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            // 如果数据集合长度为0并且搜索的是客户名称并搜索过
            if (dataOut.size() == 0 && submit != null && !"".equals(searchText)) {
                String text = searchText != null ? searchText : "";
                String msg = String.format("找不到【%s】，请重新查询，或直接<a href=\"TFrmCusInfo.append?text=%s\">建立此客户</a>！",
                        HtmlUtils.htmlEscape(text), URLEncoder.encode(text, StandardCharsets.UTF_8));
                page.setMessage(msg);
            }

            if (objType != null && !"".equals(objType)) {
                addParentList(page, objType, dataOut);
            }

            UIForm acform = new UIForm(page.getContent());
            acform.setId("form3");
            acform.addHidden("newStatus", "0");
            acform.addHidden("PCode", "1001");
            acform.addHidden("categoryTag", "cus");

            boolean isServiceCenter = ObvoroCommon.isServiceCenter(this);
            // 以下是显示表格
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getCheckboxIt("checkBoxName", () -> {
                    return String.format("%s=%s", dataOut.getString("Code_"), dataOut.getString("Final_"));
                }));
                block1.slot1(style5.getLinkBothField(dataOut, "", "ShortName_").url(() -> {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("CusInfo");
                    url2.putParam("code", dataOut.getString("Code_"));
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
                    return dataOut.getEnum("OutUPLevel_", CusInfoEntity.OutUPLevelEnum.class).title();
                }));

                block2.slot1(style4.getString2("主责业务", "SalesName_").url(() -> {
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

                PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
                if (ps.isExecute()) {
                    block3.slot1(style4.getString2("应收账款", "ARAmount"));
                } else {
                    block3.slot1(style5.getCustomString("状态", "Final_", () -> {
                        return dataOut.getBoolean("Final_") ? "已生效" : "未生效";
                    }));
                }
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
                if (dataOut.size() > 0) {
                    VuiGrid grid = new VuiGrid(acform);
                    grid.dataSet(dataOut);
                    grid.templateId(this.getClass().getSimpleName() + "_grid");
                    SsrGridStyleDefault style2 = grid.defaultStyle();
                    grid.addBlock(style2.getBoolean("选择", "checkBoxName", 2).readonly(false).allowCheckedAll(true).value(() -> {
                        return String.format("%s=%s", dataOut.getString("Code_"), dataOut.getString("Final_"));
                    })).option("checkBoxName", "");
                    grid.addBlock(style2.getIt());
                    if (isServiceCenter && !subCorpNo.equals(this.getCorpNo()))
                        dataOut.head().setValue("subCorpNo", subCorpNo);
                    grid.addBlock(new SupplierLinkBoth("客户简称").setDataSet(dataOut));
                    grid.addBlock(style2.getString("取价设置", "OutUPLevel_", 4));
                    if (dataOut.fields().exists("OutUPLevel_"))
                        dataOut.fields().get("OutUPLevel_").onGetText(data -> {
                            return ((CusInfoEntity.OutUPLevelEnum) data.source().getEnum(data.key(), CusInfoEntity.OutUPLevelEnum.class)).title();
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
                    grid.addBlock(style2.getString("代发等级", "AreaLevel_", 4).toMap(site.obvoro.common.pdm.ui.TradeZoneEnum.ordinals())).display(2);
                    grid.addBlock(style2.getDatetime("更新时间", "UpdateDate_")).display(2);

                    grid.addBlock(style2.getString("地址", "Address_", 20));
                    if (AllowExportCusInfo.isOn(this)) {
                        grid.addBlock(style2.getString("备注", "Remark_", 10));
                    }
                    grid.addBlock(style2.getOpera(4)).onCallback("url", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCusInfo.modify");
                        url.putParam("code", dataOut.getString("Code_"));
                        if (enableBusiCenterMode && ObvoroCommon.isServiceCenter(this) && !subCorpNo.equals(this.getCorpNo()))
                            url.putParam("subCorpNo", subCorpNo);
                        return url.getUrl();
                    });

                    grid.template().forEach(ssr -> ssr.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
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
                    if (grid.columns().remove("操作"))
                        grid.columns().add("操作");
                }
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

            if (CusMenus.isOrderMenu(this, "TFrmTranOC")) {
                section.addUrl().setName("代发区域维护").setSite("FrmTradeZone");
            }
            if (this.isSuperUser()) {
                section.addUrl().setName("客户地图分布").setSite("TFrmCusInfo.hotmap");
            }
            section.addUrl().setName("生成对象代码").setSite("javascript:appendAll('FrmAccountingObj.appendAll', '0')");
            Plugins.attachMenu(this, section, "execute", this.getClient().isPhone());
            if (ObvoroCommon.checkCsmVerify(this))
                section.addUrl().setName("同步客户至云仓").setSite("javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmCusInfo.syncToCSM','form3',row))");
            if ("0".equals(disable)) {

                // 分类授权管控
                if (objType != null && objType.startsWith("1001")) {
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
                section.addUrl().setName("导出到文件").setSite(String.format("javascript:exportExcel('TFrmCusInfo.export?service=%s&exportKey=%s')", svr.id(), svr.getExportKey()));
            } else {
                section.addUrl().setName("批次启用").setSite("javascript:submitForm('form3','0','TFrmCusInfo.batchStopOrEnable')");
            }

            // 批次操作
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("批次操作");


            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }
}
