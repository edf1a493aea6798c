package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.jiguang.common.utils.StringUtils;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.admin.options.corp.EnableCustomerCare;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.papi.PApiServices;
import site.obvoro.common.papi.PApiToken;
import site.obvoro.common.pdm.ui.TradeZoneEnum;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "刘伟", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {
    
    @Autowired
    public CurrencyRate currencyRate;
    
    // 扩展钩子
    public interface TFrmCusInfo_modifyImpl extends PluginsImpl {
        void modify_addLine(IHandle handle, UIPage page, UISheetHelp section, DataRow row);
    
        Optional<String> modify_getCusInfo(IHandle handle, String subCorpNo) throws DataQueryException;
    
        boolean modify_checkData(DataRow row, UICustomPage page);
    
        void modify_attachColumn(UIPage page, VuiForm form);
    }
    
    public IPage modify() throws WorkingException, UserNotFindException, CusNotFindException,
            ServiceExecuteException, DataQueryException, DataValidateException, CorpNotFindException {
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改客户资料");

        OurInfoEntity ourinfo = OurInfoList.get(getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()));

        boolean isCustom = CusMenus.isOrderMenu(this, "TFrmTranOC");

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify");
        try {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmCusInfo_modify-2.js");

            jspPage.addScriptCode(html -> {
                html.println("responseListenEvent('', 'selectOwner');");
            });
            String tempCode = jspPage.getValue(buff, "code");
            String subCorpNo = jspPage.getRequest().getParameter("subCorpNo");
            for (TFrmCusInfo_modifyImpl plugins : PluginsFactory.getPluginsList(this, TFrmCusInfo_modifyImpl.class)) {
                tempCode = plugins.modify_getCusInfo(this, subCorpNo).orElse(tempCode);
            }
            if (Utils.isEmpty(tempCode))
                return jspPage.setMessage("客户代码不允许为空！");

            boolean fnl = false;
            final String cusCode = tempCode;
            buff.setValue("code", cusCode);
            // 从服务读取数据
            DataSet ds;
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

            boolean superUser = true;
            if ("152025".equals(getCorpNo())) {
                // 不是超级用户，不允许修改信息
                superUser = isSuperUser();
            }
            boolean modifyCompetence = false;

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
                html.println("pageMain(%s,%s,%s);", modifyCompetence_1, ds.getBoolean("Disable_"), superUser_1);
            });

            String objectType = ds.getString("ObjType_");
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
            row.setValue("JoinDate_", row.getFastDate("JoinDate_"));

            ssrForm.onGetHtml("销售方式", ssr -> {
                Map<String, String> map = new LinkedHashMap<>();
                map.put("0", "0:批发流程");
                map.put("1", "1:零售流程");
                ssr.toMap(map);
            });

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
                if ("181029".equals(this.getCorpNo()) || "131033".equals(this.getCorpNo()) || "222012".equals(this.getCorpNo())) {
                    headIn.setValue("JoinDate_", headIn.getString("JoinDate"));
                    if(!"131033".equals(this.getCorpNo())) {
                        headIn.setValue("Investment_", headIn.getString("Investment"));
                    }
                }
                //地图地址选取的值
                String area = headIn.getString("area");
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
                    String salesMode = getRequest().getParameter("salesMode");
                    String msg = String.format("客户【%s】资料修改成功！", cusCode);
                    // salesMode="1" 时提示已转为零售客户
                    if ("1".equals(salesMode)) {
                        msg += "且已成功转为  零售客户！";
                    }
                    buff.setValue("msg", msg);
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
    
}
