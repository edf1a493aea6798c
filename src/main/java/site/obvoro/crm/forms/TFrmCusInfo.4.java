package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.jiguang.common.utils.StringUtils;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.EnableBusiCenterMode;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.papi.PApiServices;
import site.obvoro.common.papi.PApiToken;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {

    @Autowired
    public CurrencyRate currencyRate;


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
        public void append_addColumn(IHandle handle, VuiForm ssrform) throws ServiceExecuteException;

        //返回让append添加新增插件逻辑
        public ServiceSign append_getService(ServiceSign svrCode);

        public boolean append_verifyPost(IHandle handle, VuiForm ssrform, AbstractPage page);
    }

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

        if (EnableBusiCenterMode.isOn(this)) {
            // 业务中心模式下，子公司帐号不可添加客户
            GroupToken group = new GroupToken(this);
            if (group.isChildCorp()) {
                return page.setMessage("添加客户请登录业务中心账号");
            }
        }
        UserInfoEntity userinfo = UserList.build().get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(getUserCode()));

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
            row.setValue("is131001", "131001".equals(getCorpNo()));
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

            if (ssrform.readAll(this.getRequest(), "opera")) {
                // 将 ssrform 解析到 row 中
                DataRow ssrform_row = ssrform.dataRow();

                ssrform_row.setValue("SalesMode_", 0);

                ssrform_row.setValue("VineCorp_", "");
                ssrform_row.setValue("GetLastUP_", "1".equals(ssrform_row.getString("GetLastUP_")) || "true".equals(ssrform_row.getString("GetLastUP_")));
                ssrform_row.setValue("PayForFast_", "1".equals(ssrform_row.getString("PayForFast_")) || "true".equals(ssrform_row.getString("PayForFast_")));

                // 根据本地缓存取得 objType
                String objType = page.getValue(buff, "objType");
                ssrform_row.setValue("ObjType_", "".equals(objType) ? "1001" : objType);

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

}
