/*
 * Serves the web pages for maintaining customer member cards: a searchable card list, a
 * registration form, an edit form, and sub-pages for point adjustment, deposit, card replacement,
 * point history, default-card setting, brand authorization and exchange-rate checks. Each public
 * method is one page entry reached as TFrmVipCard.<method>. Each page builds its UI with
 * UICustomPage, calls CRM services through ServiceSign or LocalService, and redirects after a
 * successful save. State between requests lives in per-user MemoryBuffer entries: the
 * "TFrmVipCard" buffer carries cusCode and a flash msg for the list, and the "TFrmVipCard.modify"
 * buffer carries the current card code, msg, sourcePage and selectTarget shared by modify and its
 * sub-pages. So those sub-pages depend on a card code having been stored or passed first.
 * Registration can also push the new card into an open retail document through saveToRetail and
 * getGoodUP.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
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
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.BEDefaultCusCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.entity.VipCardEntity;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.mall.bo.ShopPlatformDiaoyou;
import site.obvoro.common.mall.bo.ShopPlatformTieke;
import site.obvoro.common.mall.diaoyou.MimrcMall;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingRecord;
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

/**
 * Registers the form under the Crm module and requires the other.vipcard.manage permission for
 * every entry. Prototype scope makes Spring hand out a fresh instance per lookup, so no field
 * state leaks between requests.
 */
@Webform(module = "Crm", name = "客户会员维护", group = MenuGroupEnum.日常操作)
@Permission("other.vipcard.manage")
@Component
@Scope("prototype")
public class TFrmVipCard extends CustomForm {
    /**
     * Used only by showUserClient, to record network failures, JSON parse failures and negative
     * lookup results without breaking the edit page.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmVipCard.class);

    /**
     * Builds the card list: a search form, the result grid, toolbar links and an optional export
     * link. It also shows once any flash message that other entries left in the "TFrmVipCard"
     * buffer.
     */
    @Override
    public IPage execute() {
        // Creates the page first so that the header, footer and toolbar below all attach to the
        // same page object.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo1", "会员档案管理");
        header.setPageTitle("客户会员维护");
        UIFooter footer = jspPage.getFooter();
        // The 增加 button goes straight to append, which needs cusCode to be present in the
        // "TFrmVipCard" buffer. Otherwise it redirects back here with an error message.
        footer.addButton("增加", "TFrmVipCard.append");

        // Opens the same buffer that appendDef, append and clearIntegral write to, so their
        // cusCode and msg values are visible here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard"))
        {
            // 自定义js
            jspPage.addScriptFile("js/base/TFrmVipCard.js");
            // page_main() is emitted as inline code after the TFrmVipCard.js file is registered,
            // so the function is available when the line runs.
            jspPage.addScriptCode(html -> html.println("page_main();"));

            // The search form is tied to the buffer, so its field values can be restored from that
            // buffer on later visits.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmVipCard");

            // 查询条件
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);

            // 开卡日期
            DateField fdDateFrom = new DateField(search, "开卡日期", "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            DateField fdDateTo = new DateField(search, "截止日期", "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");

            // 优惠方式
            OptionField fdDisAccountType = new OptionField(search, "优惠方式", "DisAcountType_");
            // The empty key is the all-types choice. 0 and 1 are the two discount modes that
            // append and replace store in DisAcountType_.
            fdDisAccountType.put("", "所有优惠");
            fdDisAccountType.put("0", "积分优惠");
            fdDisAccountType.put("1", "打折优惠");

            // 使用状态
            OptionField fdStatus = new OptionField(search, "使用状态", "Status_");
            // The keys 0, 1 and 2 match the three labels the grid's RadioField shows for Status_.
            // -2 is a separate choice passed on to the Search service as is.
            fdStatus.put("-2", "生效记录");
            fdStatus.put("0", "未使用");
            fdStatus.put("1", "已使用");
            fdStatus.put("2", "已停用");

            // 会员等级
            OptionField fdLevel = new OptionField(search, "会员等级", "Level_");
            // The empty key means every level. 0 to 3 are the same level codes used by the append,
            // modify and replace forms and by the level switch statements.
            fdLevel.put("", "所有等级");
            fdLevel.put("0", "普通卡");
            fdLevel.put("1", "银卡");
            fdLevel.put("2", "金卡");
            fdLevel.put("3", "钻石卡");

            // 经手人员
            CodeNameField fdAppUser = new CodeNameField(search, "经手人员", "AppUser_");
            fdAppUser.setPlaceholder("请点击获取经手人员");
            // The salesman dialog fills this code/name pair, and the code is sent to the Search
            // service under AppUser_.
            fdAppUser.setDialog(DialogConfig.showsalesmanDialog());

            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // Preset to 500 before readAll runs, as the starting row limit for the search.
            search.current().setValue(fdMaxRecord.getField(), 500);

            // 查询
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll is called only after every search field exists, so that each field can pick
            // up its submitted or stored value.
            search.readAll();

            // cusCode comes through the page's buffer lookup. It is written there by appendDef. It
            // is then forced into CusCode_ after readAll, so field reading cannot overwrite it.
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The resolved short name, with cusCode passed as the default, is only used as the
            // link caption in the 基本信息 toolbar section.
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            search.current().setValue("CusCode_", cusCode);

            // The whole search row, including CusCode_ and MaxRecord_, is the input of the Search
            // service. A failure replaces the page content with the service message.
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // The grid is built only when there are rows. With no rows, the "no data" warning
            // appears only when the request carries the submit button parameter, so a first visit
            // stays quiet.
            if (!dataOut.eof()) {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "手机号码", "Phone_", 6);
                VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
                col2.setShortName("");
                CusField col3 = new CusField(grid, "默认客户", "CusCode_", "CusName_");
                // Width 3, and its three labels map Status_ values 0, 1 and 2 in order.
                RadioField col4 = new RadioField(grid, "状态", "Status_", 3);
                col4.setAlign("center");
                col4.add("未使用", "已使用", "已停用");
                // Two labels map DisAcountType_ 0 to points and 1 to discount.
                RadioField col5 = new RadioField(grid, "优惠方式", "DisAcountType_", 4);
                col5.setAlign("center");
                col5.add("积分优惠", "打折优惠");
                DoubleField col6 = new DoubleField(grid, "打折率", "Discount_", 3);
                DoubleField col7 = new DoubleField(grid, "可用积分", "EffectValues_", 4);
                // For company accounts listed by ShopPlatformDiaoyou, the points column becomes a
                // link to FrmDiaoyouIntergral carrying user_code_ and Phone_. It stays a plain
                // number when the row has no user_code_.
                if (ShopPlatformDiaoyou.getCorpList(getSession()).contains(getCorpNo())) {
                    col7.createText((record, html) -> {
                        String effectValues = record.getString("EffectValues_");
                        String userCode = record.getString("user_code_");
                        String mobile = record.getString("Phone_");

                        if (!Utils.isEmpty(userCode)) {
                            UrlRecord link = new UrlRecord();
                            link.setSite("FrmDiaoyouIntergral").putParam("code", userCode).putParam("mobile", mobile);
                            html.print("<a href='%s' target='_blank'>%s</a>", link.getUrl(), effectValues);
                        } else {
                            html.print("%s", effectValues);
                        }
                    });
                }

                DoubleField col8 = new DoubleField(grid, "应收账款", "EndAmount_");
                // Each receivables amount links to the per-card AR detail, with monthFrom and
                // monthTo both set to the current year-month. The link therefore covers only this
                // month.
                col8.createUrl((rs, link) -> {
                    link.setSite("TFrmCheckVipAR.getDetailByCard");
                    link.putParam("monthFrom", new Datetime().getYearMonth());
                    link.putParam("monthTo", new Datetime().getYearMonth());
                    link.putParam("cardNo", rs.getString("Code_"));
                });

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // The operation link passes the card's Code_ as code to modify, which loads the
                // card by that code.
                opera.createUrl((record, link) -> {
                    link.setSite("TFrmVipCard.modify");
                    link.putParam("code", record.getString("Code_"));
                });

                // On phones the grid is laid out over five lines, each with at most three cells.
                // Other clients keep the default single master line.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            } else if (getRequest().getParameter("submit") != null) {
                jspPage.setMessage("没有找到符合条件的数据，请重新查询！");
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            // The help lines point users to TFrmCusInfo1, where new cards are registered for a
            // customer.
            help.addLine("点击内容链接可以进行修改会员卡基本资料、会员卡优惠方式调整、更换会员卡、会员卡充值等操作。");
            help.addLine("新增会员功能已经移动到客户资料内容中，若需要登记会员卡，请前往<a href=\"TFrmCusInfo1\">会员管理</a>添加");

            // 基本信息
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.setCaption("基本信息");
            // The customer link uses the resolved name as its caption and passes cusCode to the
            // customer edit page.
            UrlRecord url = section1.addUrl();
            url.setName(cusName);
            url.setSite("TFrmCusInfo1.modify");
            url.putParam("code", cusCode);

            // 下方导航栏
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("会员管理").setSite("TFrmCusInfo1");
            // This entry is a javascript: URL handled by the page script, not a server route.
            section2.addUrl().setName("年度积分清零").setSite("javascript:clearIntergral();");
            section2.addUrl().setName("积分兑换率异常检查").setSite("TFrmVipCard.checkExchangeError");

            // The export link is offered only when this search returned rows and the user's
            // passport for other.vipcard.manage allows output.
            if (dataOut.size() > 0) {
                // 判断当前人员是否有导出权限
                PassportRecord ps = new PassportRecord(this, "other.vipcard.manage");
                if (ps.isOutput()) {
                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    UrlRecord url1 = section3.addUrl();
                    url1.setName("导出XLS");
                    url1.setSite("TFrmVipCard.export");
                    // svr.id() and the export key let the export queue repeat the same search that
                    // produced this grid.
                    url1.putParam("service", svr.id());
                    url1.putParam("exportKey", svr.getExportKey());
                }
            }

            // Flash message pattern: show the stored msg once, then clear it so a reload does not
            // show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue under the TFrmVipCard name, with this route as the
     * export target. The queue reads service and exportKey from the list's export link.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmVipCard", "TFrmVipCard.export");
    }

    /**
     * Registration shortcut for the default retail customer. It stops with a validation error when
     * no default customer code is configured (null or empty).
     */
    public IPage appendDef() throws DataValidateException, WorkingException {
        String cusCode = BEDefaultCusCode.getCusCode(this);
        DataValidateException.stopRun("您的系统中未设置默认零售客户代码，无法直接添加默认零售客户的会员！", cusCode == null || "".equals(cusCode));

        // Stores the default customer code in the list buffer, which append reads cusCode from.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard"))
        {
            buff.setValue("cusCode", cusCode);
        }
        // Calls append within the same request, after the buffer block has closed, so append opens
        // the buffer with the new cusCode present.
        return append();
    }

    /**
     * Shows and processes the card registration form. A GET just renders the form; a submit with
     * opera validates the input, calls the Append service and then redirects according to opera,
     * selectTarget and sourcePage.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("会员的优惠方式在建立此资料后不允许直接变更，如需变更可进行换卡！");
        section.addLine("积分率 ：默认1元积1分，不足1元的忽略。");
        section.addLine("积分兑换率：即抵1元所需积分（默认100积分抵一元）。");
        section.addLine("折扣率 ：默认设置为1(100%)，自行修改。若有打折，则不再积分！");

        UIFooter footer = jspPage.getFooter();
        // Looks for an open retail document: first of type BE, then AI. The result decides whether
        // the extra save button appears. In the append branch it also supplies the document type
        // and number for saveToRetail.
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord record = shop.read(TBType.BE);
        if (record == null) {
            record = shop.read(TBType.AI);
        }
        if (record != null) {
            String tb = record.getTb();
            boolean shopping = TBType.BE.name().equals(tb) || TBType.AI.name().equals(tb);
            // The sync button is hidden when the request comes from the checkout vip-lookup page,
            // even if a BE or AI document is open.
            if (shopping && !"FrmTranCheckoutBE.searchVipInfo".equals(getRequest().getParameter("sourcePage"))) {
                // The second argument, 'append', is the value the save branch later compares with
                // the opera parameter.
                footer.addButton("保存并更新到当前单据", "javascript:submitForm('myForm','append')");
            }
        }

        // 从缓存中读取出零售客户代码
        String cusCode;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard"))
        {
            // The insert permission is checked before anything is read. On denial the reason goes
            // into the list buffer's msg and the user is sent back to the list, which shows it.
            if (!SecurityPolice.check(this, "other.vipcard.manage", "insert")) {
                buff.setValue("msg", "您没有增加会员资料的权限！");
                return new RedirectPage(this, "TFrmVipCard");
            }

            cusCode = jspPage.getValue(buff, "cusCode");
            // An empty cusCode means no customer was chosen upstream (list buffer or appendDef).
            // The form cannot be saved without it, so the page redirects to the list with an
            // error.
            if ("".equals(cusCode)) {
                buff.setValue("msg", "缓存出错，找不到零售客户代码！");
                return new RedirectPage(this, "TFrmVipCard");
            }
        }

        // js文件
        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptFile("js/base/TFrmVipCard_modify-2.js");
        jspPage.addScriptFile("js/base/TFrmVipCard_append.js");
        // chkRadType(1) sets the initial state of the two discount-mode radios. indexHandle and
        // page_main come from the script files registered just above.
        jspPage.addScriptCode(html -> {
            html.print("page_main();");
            html.print("indexHandle();");
            html.print(String.format("chkRadType(%s);", 1));
        });

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The optional customer entity is used twice: for the caption name (falling back to the
        // code) and for the default discount on the discount field.
        Optional<CusInfoEntity> cusInfoOp = cusList.get(cusCode);
        String cusName = cusInfoOp.map(CusInfoEntity::getShortName_).orElse(cusCode);

        // 基本信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("基本信息");
        section1.addLine("当前客户组:<a href=\"TFrmCusInfo1.modify?code=%s\">%s</a>", cusCode, cusName);

        // 相关操作
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("相关操作");
        // Each import link opens the paste box with a source number 1 to 4. The pasted text lands
        // in the info field defined near the end of the form.
        section2.addLine("<a href=\"javascript:showImportBox(1)\">天猫</a>"
                + "<a href=\"javascript:showImportBox(2)\">淘宝</a>"
                + "<a href=\"javascript:showImportBox(3)\">京东</a>"
                + "<a href=\"javascript:showImportBox(4)\">工商商城</a>");

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmVipCard.append");
        form.setId("myForm");
        // 会员姓名
        StringField fdName = new StringField(form, "会员姓名", "Name_");
        fdName.setShowStar(true);
        fdName.setRequired(true);
        fdName.setPlaceholder("会员姓名不能为空");

        // 手机号码
        StringField fdPhone = new StringField(form, "手机号码", "Phone_");
        fdPhone.setShowStar(true);
        fdPhone.setRequired(true);
        fdPhone.setPlaceholder("手机号码不能为空");

        // 会员性别
        new OptionField(form, "会员性别", "Sex_")
                .put(String.valueOf(VipCardEntity.SexEnum.男.ordinal()), VipCardEntity.SexEnum.男.name())
                .put(String.valueOf(VipCardEntity.SexEnum.女.ordinal()), VipCardEntity.SexEnum.女.name())
                .setShowStar(true).setRequired(true);

        StringField wxCode = new StringField(form, "微信编码", "WxCode_");
        wxCode.setPlaceholder("用于微信扫码快捷查询变更会员");

        // 会员等级
        OptionField fdLevel = new OptionField(form, "会员等级", "Level_");
        fdLevel.put("0", "普通卡");
        fdLevel.put("1", "银卡");
        fdLevel.put("2", "金卡");
        fdLevel.put("3", "钻石卡");

        // 使用状态
        new OptionField(form, "使用状态", "Status_").copyValues(UsedEnum.values());

        // 电话号码
        new StringField(form, "电话号码", "Tel1_");

        /**
         * 通讯地址
         */
        BaseArea base = Application.getBean(BaseArea.class);
        // 获取省份数据
        OptionField fdArea1 = new OptionField(form, "省份", "Area1_");
        // The province list is looked up with the key "Area1_". Each lower level is looked up with
        // the chain of chosen names above it.
        List<String> area1 = base.getBaseArea("Area1_");
        if (!area1.isEmpty()) {
            for (String area : area1) {
                fdArea1.put(area, area);
            }
        }
        // 获取城市
        OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
        // 获取县区
        OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
        // 获取街道
        OptionField fdArea4 = new OptionField(form, "街道", "Area4_");
        // Each lower level is filled only when the level above currently holds a non-empty value.
        // For example, province P and city C give the district key "P`C", and adding district D
        // gives the street key "P`C`D".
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

        // 详细地址
        new TextAreaField(form, "详细地址", "Area5_");

        // 备注
        new TextAreaField(form, "备注信息", "Remark_");

        // 生日
        StringField fdBirthDay = new StringField(form, "会员生日", "BirthDay_");
        fdBirthDay.setDialog(DialogConfig.showDateDialog());
        fdBirthDay.setPlaceholder("yyyy-MM-dd");

        // 积分率与折扣
        StringField fdRadType = new StringField(form, "积分优惠", "RadType1", 4);
        fdRadType.setHtmType("radio");
        DoubleField fdIntegralRate = new DoubleField(form, "积分率", "IntegralRate_");
        fdIntegralRate.setRequired(true);
        fdIntegralRate.setPlaceholder("积分率不能为空");
        // Default point rate of 1, matching the help text of one point per yuan.
        form.current().setValue(fdIntegralRate.getField(), 1);
        DoubleField fdExchange = new DoubleField(form, "积分兑换率", "Exchange_");
        fdExchange.setRequired(true);
        fdExchange.setPlaceholder("积分兑换率不能为空");
        // Default exchange rate of 100, matching the help text of 100 points per yuan.
        form.current().setValue(fdExchange.getField(), 100);

        StringField fdRadType1 = new StringField(form, "折扣优惠", "RadType2", 4);
        fdRadType1.setHtmType("radio");
        DoubleField fdDiscount = new DoubleField(form, "折扣率", "Discount_");
        fdDiscount.setPlaceholder("折扣率不能为空");
        // The discount defaults to the customer's Discount_. It falls back to 1.0 (no discount)
        // when the customer is not found in the batch cache.
        double discount = cusInfoOp.map(CusInfoEntity::getDiscount_).orElse(1.0);
        form.current().setValue(fdDiscount.getField(), discount);

        // 隐藏标签
        StringField fdhidden = new StringField(form, "", "dateType");
        fdhidden.setHidden(true);
        // Hidden dateType is fixed at "1" and posted with the form.
        form.current().setValue(fdhidden.getField(), "1");

        // 用于判断是积分优惠还是打折优惠
        new StringField(form, "", "disAcountType").setHidden(true);

        // 暂存下方批零页面的备注字段
        StringField fdwRemark = new StringField(form, "", "wRemark");
        fdwRemark.setHidden(true);

        // 从天猫淘宝导入
        TextAreaField fdinfo = new TextAreaField(form, "粘贴天猫", "info");
        fdinfo.setPlaceholder("粘贴天猫、淘宝、京东、工商商城信息");
        // Reads all submitted values after every field exists. The validation below relies on the
        // field getters returning those values.
        form.readAll();

        // The plain save button submits with 'modify', which after saving leads to the edit page
        // or back to sourcePage.
        footer.addButton("保存", "javascript:submitForm('myForm','modify')");
        String submit = getRequest().getParameter("opera");

        // Uses the edit page's buffer, because a successful save stores the new card code there
        // for modify and its sub-pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify"))
        {
            // 来源入口
            String sourcePage = jspPage.getValue(buff, "sourcePage");
            // When a source page is recorded, the back link returns there instead of the list.
            if (Utils.isNotEmpty(sourcePage)) {
                header.addLeftMenu(sourcePage, "返回上一级");
            } else {
                header.addLeftMenu("TFrmVipCard", "客户会员维护");
            }
            header.setPageTitle("登记会员卡");

            // No opera parameter means a plain visit: the form is shown without validation or
            // saving.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The mode comes from the hidden field set by the page script. "0" means points; any
            // other value, including a missing one, is handled as the discount mode below.
            String disAcountType = getRequest().getParameter("disAcountType");

            DataRow headIn = form.current();

            if ("".equals(fdName.getString())) {
                return jspPage.setMessage("会员姓名不允许为空！");
            }
            if ("".equals(fdPhone.getString())) {
                return jspPage.setMessage("手机号码不允许为空！");
            }
            // A phone shorter than 7 characters is rejected. For example, "123456" fails and
            // "1234567" passes. No other format check is made here.
            if (fdPhone.getString().length() < 7) {
                return jspPage.setMessage("请输入正确的手机号码！");
            }
            // CusCode_ comes from the buffer, not from the form. Default_ is always false for a
            // new card; setDefault changes it later.
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("DisAcountType_", disAcountType);
            headIn.setValue("Default_", false);
            // In point mode the entered rates are kept and Discount_ is forced to 1. In discount
            // mode both rates are zeroed. For example, mode "1" with discount 0.9 saves
            // IntegralRate_ 0, Exchange_ 0 and Discount_ 0.9.
            if ("0".equals(disAcountType)) {
                headIn.setValue("IntegralRate_", fdIntegralRate.getDouble());
                headIn.setValue("Exchange_", fdExchange.getDouble());
                headIn.setValue("Discount_", 1);
            } else {
                headIn.setValue("IntegralRate_", 0);
                headIn.setValue("Exchange_", 0);
                headIn.setValue("Discount_", fdDiscount.getDouble());
            }

            // The Append service assigns the card number and returns it in the head row as Code_.
            ServiceSign svr = CrmServices.TAppVipCard.Append.callLocal(this, headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataRow headOut = svr.dataOut().head();

            // 卡号
            String cardNo = headOut.getString("Code_");
            // The new number is written back into headIn because saveToRetail reads Code_ from
            // this row.
            headIn.setValue("Code_", cardNo);

            // 会员选择后进行设置会员
            String selectTarget = jspPage.getValue(buff, "selectTarget");
            // selectTarget takes priority over both save buttons. It is cleared before
            // redirecting, so a later registration does not jump to the same target, and the new
            // number is passed as cardNo.
            if (!"".equals(selectTarget)) {
                UrlRecord url = new UrlRecord().setSite(selectTarget).putParam("cardNo", cardNo);
                buff.setValue("selectTarget", "");
                return new RedirectPage(this, url.getUrl());
            }

            /**
             * 判断保存后到哪里去
             */
            if ("modify".equals(submit)) {
                // Storing code makes the edit page open the new card. Clearing sourcePage stops a
                // later registration from returning to the old source page.
                buff.setValue("code", cardNo);
                buff.setValue("sourcePage", "");
                if (Utils.isNotEmpty(sourcePage)) {
                    // Writes into the source page's own buffer so that page opens already filtered
                    // to the new card number and shows the success message.
                    try (MemoryBuffer tempBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), sourcePage)) {
                        tempBuff.setValue("SearchText_", cardNo);
                        tempBuff.setValue("msg", "增加会员卡资料成功！");
                    }
                    return new RedirectPage(this, sourcePage);
                } else {
                    buff.setValue("msg", "增加会员卡资料成功！");
                    return new RedirectPage(this, "TFrmVipCard.modify");
                }
            } else if ("append".equals(submit)){
                // 增加会员并同步到下方批零页面
                String url = saveToRetail(record.getTb(), record.getTbNo(), headIn);
                return new RedirectPage(this, url);
            }
        }
        // Reached only when opera holds a value other than modify or append: nothing is saved and
        // the form is shown again.
        return jspPage;
    }

    // 新增会员后，返回批零输入页面 ，并调用下方批零数据接口
    private String saveToRetail(String tb, String tbNo, DataRow vipInfo) throws WorkingException {

        // Service names are built from the document type, for example tb "BE" gives
        // TAppTranBE.download and TAppTranBE.modify.
        String download = String.format("TAppTran%s.download", tb);
        String modify = String.format("TAppTran%s.modify", tb);

        LocalService svr1 = new LocalService(this, download);
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            throw new WorkingException(svr1.message());
        }
        DataSet dataOut = svr1.dataOut();

        LocalService svr2 = new LocalService(this, modify);
        DataSet dataIn = svr2.dataIn();
        // The downloaded head is copied whole into the modify input, so the save keeps every head
        // field not overridden below.
        dataIn.head().copyValues(dataOut.head());

        String cardNo = vipInfo.getString("Code_");
        String cusCode = vipInfo.getString("CusCode_");
        dataIn.head().setValue("CardNo_", cardNo);
        dataIn.head().setValue("CusCode_", cusCode);
        // The card's customer becomes both the document customer and the receiving customer.
        dataIn.head().setValue("RecCode_", cusCode);

        // 若是保存时在批发页面则备注一同保存
        if (TBType.BE.name().equals(tb)) {
            String wRemark = getRequest().getParameter("wRemark");
            String remark = dataIn.head().getString("Remark_");
            dataIn.head().setValue("Remark_", remark + (wRemark == null ? "" : wRemark));
        }

        // 查询客户折扣
        LocalService svr_cus = new LocalService(this, CrmServices.TAppCusInfo.Download.id());
        svr_cus.dataIn().head().setValue("Code_", cusCode);
        if (!svr_cus.exec()) {
            throw new WorkingException(svr_cus.message());
        }
        // 客户折扣
        double discount_cus = svr_cus.dataOut().getDouble("Discount_");
        // 会员折扣
        double discount_vip = vipInfo.getDouble("Discount_");
        // 计算出最终折扣
        double discount = 1;
        // The rate is 1 when the customer discount is not positive, whatever the card holds.
        // Otherwise a zero card discount counts as 1 and the two are multiplied. For example, 0.9
        // × 0.8 = 0.72, and 0.9 with card 0 gives 0.9.
        if (discount_cus > 0) {
            if (discount_vip == 0)
                discount_vip = 1;
            discount = discount_cus * discount_vip;
        }
        // 重算价格
        dataOut.first();
        while (dataOut.fetch()) {
            // Only lines flagged AllowDiscount_ = 1 are repriced; other lines pass through
            // unchanged.
            if (dataOut.getInt("AllowDiscount_") == 1) {
                dataOut.setValue("Discount_", discount);
                // The base price is looked up again for this customer, part and CWCode_ rather
                // than taken from the line.
                double goodUP = getGoodUP(cusCode, dataOut.getString("PartCode_"), dataOut.getString("CWCode_"));
                dataOut.setValue("GoodUP_", goodUP);
                // With a non-zero base price, OriUP_ = discount × GoodUP_ and OriAmount_ = OriUP_
                // × Num_. For example, 100 × 0.72 = 72, and 72 × 3 = 216. With a zero price,
                // Discount_ and GoodUP_ are still written but the old unit price and amount stay.
                if (dataOut.getDouble("GoodUP_") != 0) {
                    dataOut.setValue("OriUP_", discount * dataOut.getDouble("GoodUP_"));
                    dataOut.setValue("OriAmount_", dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_"));
                }
            }
        }

        // The repriced lines are appended to the modify input only after the loop, so the saved
        // body carries the new values.
        dataIn.appendDataSet(dataOut);
        if (!svr2.exec()) {
            throw new WorkingException(svr2.message());
        }
        // For example, tb "AI" and number N give TFrmTranAI.modify?tbNo=N.
        return String.format("TFrmTran%s.modify?tbNo=%s", tb, tbNo);
    }

    // 查询商品售价
    private double getGoodUP(String cusCode, String partCode, String cwCode) throws WorkingException {
        // 查询单价
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.SelectProduct.id());
        DataRow dataIn = svr.dataIn().head();
        dataIn.setValue("Code_", partCode);
        dataIn.setValue("CusCode_", cusCode);
        dataIn.setValue("CWCode_", cwCode);
        if (!svr.exec()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().getDouble("GoodUP_");
    }

    /**
     * Edit page for one card, whose number is taken through the edit page's buffer. It shows audit
     * details, last-login data, context links and the edit form, and on submit saves through the
     * Modify service before redirecting back to itself.
     */
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        // 来源入口
        String sourcePage = getRequest().getParameter("sourcePage");
        if (Utils.isNotEmpty(sourcePage)) {
            header.addLeftMenu(sourcePage, "返回上一级");
        } else {
            header.addLeftMenu("TFrmVipCard", "客户会员维护");
        }
        header.setPageTitle("修改会员卡");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("会员的优惠方式在建立此资料后不允许直接变更，如需变更可进行换卡！");
        section1.addLine("积分率：即1元积1分，不足1元的忽略。");
        section1.addLine("积分兑换率：即抵1元所需积分（默认100积分抵一元）。");
        section1.addLine("折扣率：默认设置为1(100%)，自行修改。若有打折，则不再积分！");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify"))
        {
            // 从缓存中读取出会员卡号
            String code = jspPage.getValue(buff, "code");
            // An empty code means no card was chosen or stored. The page stops with a message
            // instead of loading.
            if ("".equals(code)) {
                jspPage.setMessage("缓存出错了，找不到会员卡号！");
                return jspPage;
            }

            // 查询会员信息
            ServiceSign svr = CrmServices.TAppVipCard.Download.callLocal(this, DataRow.of("Code_", code));
            // A failed download throws WorkingException here, whereas the sub-pages show the
            // message on the page instead.
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            DataRow record = svr.dataOut().head();

            // 初始化js
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmVipCard_modify1.js");

            // chkRadType receives the card's stored mode, so the matching radio is selected.
            // indexHandle receives true only when the user holds the update permission, and
            // otherwise a notice is added.
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("chkRadType(%s);", record.getString("DisAcountType_"));
                boolean modifyCompetence = true;
                if (!SecurityPolice.check(this, "other.vipcard.manage", "update")) {
                    jspPage.setMessage("您没有修改权限，所以无法修改，若要修改，请与管理员联系！");
                    modifyCompetence = false;
                }
                html.print(String.format("indexHandle(%s);", modifyCompetence));
            });

            // 基本信息
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption("基本信息");
            // Audit lines link creator and updater codes to UserInfo, using the names returned by
            // the download.
            section2.addLine("建档人员：<a href=\"UserInfo?code=%s\">%s</a>", record.getString("AppUser_"), record.getString("AppName"));
            section2.addLine("建档时间：%s", record.getString("AppDate_"));
            section2.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>", record.getString("UpdateUser_"), record.getString("UpdateName"));
            section2.addLine("更新时间：%s", record.getString("UpdateDate_"));

            String mobile = record.getString("Phone_");
            // 调用电商会员相关中心查询会员的最后登入情况
            showUserClient(toolbar, mobile);

            // 下方导航栏
            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("更换会员卡");
            url.setSite("TFrmVipCard.replace");
            // The local point-history link is shown only for company accounts that are not in the
            // ShopPlatformDiaoyou list. Accounts in that list get the FrmDiaoyouIntergral link
            // added further down.
            if (!ShopPlatformDiaoyou.getCorpList(getSession()).contains(getCorpNo())) {
                // 跳转至积分明细表中查询
                UrlRecord url1 = section3.addUrl();
                url1.setName("积分明细");
                url1.setSite("TFrmVipCard.showIntegralDetail");
                url1.putParam("code", record.getString("Code_"));
            }
            // Deposit and point adjustment are offered only for point-mode cards (DisAcountType_
            // 0).
            if (record.getInt("DisAcountType_") == 0) {
                UrlRecord url2 = section3.addUrl();
                url2.setName("会员卡充值");
                url2.setSite("TFrmVipCard.deposit");

                UrlRecord url3 = section3.addUrl();
                url3.setName("积分调整");
                url3.setSite("TFrmVipCard.vipIntegralAdjustment");
            }

            UrlRecord url4 = section3.addUrl();
            url4.setName("设为默认会员");
            url4.setSite("TFrmVipCard.setDefault");
            // The brand authorization link appears only for cards with a LinkCard_. It passes that
            // linked card, not this card's own number, as cardNo.
            if (!"".equals(record.getString("LinkCard_"))) {
                // 判断若存在互联卡，则出现共享品牌分配
                UrlRecord url5 = section3.addUrl();
                url5.setName("设置品牌授权");
                url5.setSite("TFrmVipCard.setShareBrand");
                url5.putParam("cardNo", record.getString("LinkCard_"));
            }
            // 判断当前帐套是否属于钓友平台
            if (ShopPlatformDiaoyou.getCorpList(getSession()).contains(getCorpNo())) {
                // 前往钓友积分明细界面
                UrlRecord url6 = section3.addUrl();
                url6.setName("钓友积分明细");
                url6.setSite("FrmDiaoyouIntergral");
                url6.putParam("code", record.getString("Code_"));
                url6.putParam("mobile", record.getString("Phone_"));
            }
            // Accounts in the ShopPlatformTieke list get a link to the same FrmDiaoyouIntergral
            // page with code and mobile. An account in both lists sees both links.
            if (ShopPlatformTieke.getCorpList(getSession()).contains(getCorpNo())) {
                // 进入铁科商城积分明细界面
                UrlRecord url6 = section3.addUrl();
                url6.setName("铁科商城积分明细");
                url6.setSite("FrmDiaoyouIntergral");
                url6.putParam("code", record.getString("Code_"));
                url6.putParam("mobile", record.getString("Phone_"));
            }

            // 会员资料窗体
            UIFormVertical form = jspPage.createForm();
            // Binding the downloaded record gives each field below its stored value unless set
            // explicitly.
            form.setRecord(record);
            form.setAction("TFrmVipCard.modify");
            form.setId("modify");

            StringField fdName = new StringField(form, "会员姓名", "Name_");
            StringField fdPhone = new StringField(form, "手机号码", "Phone_");
            fdPhone.setShowStar(true);
            fdPhone.setPlaceholder("请输入正确的手机号码");
            fdPhone.setRequired(true);

            StringField wxCode = new StringField(form, "微信编码", "WxCode_");
            wxCode.setPlaceholder("用于微信扫码快捷查询变更会员");

            // 会员性别
            new OptionField(form, "会员性别", "Sex_").copyValues(VipCardEntity.SexEnum.values());

            // 会员卡号
            StringField fdCode = new StringField(form, "会员卡号", "Code_");
            fdCode.setReadonly(true);

            // 拼音速查不允许修改
            StringField fdPYCode = new StringField(form, "拼音速查", "PYCode_");
            fdPYCode.setReadonly(true);

            // 会员等级
            OptionField fdLevel = new OptionField(form, "会员等级", "Level_");
            fdLevel.put("0", "普通卡");
            fdLevel.put("1", "银卡");
            fdLevel.put("2", "金卡");
            fdLevel.put("3", "钻石卡");
            // Level_ is set from the record as an int so the option list matches its key, then
            // made read-only. Levels cannot be changed on this page; replace allows it.
            form.current().setValue(fdLevel.getField(), record.getInt("Level_"));
            fdLevel.setReadonly(true);

            // 归属客户
            StringField fdCusCode = new StringField(form, "", "CusCode_");
            fdCusCode.setHidden(true);
            StringField fdCusName = new StringField(form, "客户简称", "CusName_");
            fdCusName.setReadonly(true);

            // 使用状态
            OptionField fdStatus = new OptionField(form, "使用状态", "Status_");
            fdStatus.put("0", "未使用");
            fdStatus.put("1", "已使用");
            fdStatus.put("2", "已停用");

            // 电话号码
            new StringField(form, "电话号码", "Tel1_");

            // 选择地址
            BaseArea base = Application.getBean(BaseArea.class);
            // 获取省份
            OptionField fdArea1 = new OptionField(form, "省份", "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                    if (area.equals(record.getString("Area1_"))) {
                        form.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            // 获取城市
            OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
            // 获取县区
            OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
            // 获取街道
            OptionField fdArea4 = new OptionField(form, "街道", "Area4_");

            // Fills the city, district and street option lists from the record's stored area
            // values using the same BaseArea lookup.
            base.downloadArea(form, record, base, fdArea1, fdArea2, fdArea3, fdArea4);

            // 详细地址
            TextAreaField fdArea5 = new TextAreaField(form, "详细地址", "Area5_");
            form.current().setValue(fdArea5.getField(), record.getString("Area5_"));

            // 已用积分
            DoubleField fdUseValues = new DoubleField(form, "已用积分", "UseValues_");
            form.current().setValue(fdUseValues.getField(), record.getString("UseValues_"));
            fdUseValues.setReadonly(true);
            DoubleField fdDoValues = new DoubleField(form, "可用积分", "DoValues");
            // Available points = Values_ − UseValues_ computed as ints, for example 500 − 120 =
            // 380. Shown read-only and sent under DoValues.
            form.current().setValue(fdDoValues.getField(), record.getInt("Values_") - record.getInt("UseValues_"));
            fdDoValues.setReadonly(true);

            // 备注
            new StringField(form, "备注信息", "Remark_");

            // 生日
            DateField fdBirthDay = new DateField(form, "会员生日", "BirthDay_");
            fdBirthDay.setDialog(DialogConfig.showDateDialog());
            fdBirthDay.setPlaceholder("yyyy-MM-dd");

            // 积分率与折扣
            StringField fdRadType = new StringField(form, "积分优惠", "RadType1", 4);
            fdRadType.setHtmType("radio");
            // RadType1 is preset to "0", and the rate and discount fields below are read-only, so
            // the mode and rates stay as created; the help text points to replace for changes.
            form.current().setValue(fdRadType.getField(), "0");

            DoubleField fdIntegralRate = new DoubleField(form, "积分率", "IntegralRate_");
            fdIntegralRate.setReadonly(true);
            DoubleField fdExchange = new DoubleField(form, "积分兑换率", "Exchange_");
            fdExchange.setReadonly(true);

            StringField fdRadType1 = new StringField(form, "折扣优惠", "RadType2", 4);
            fdRadType1.setHtmType("radio");
            DoubleField fdDiscount = new DoubleField(form, "折扣率", "Discount_");
            fdDiscount.setReadonly(true);

            form.readAll();

            // 底部栏
            UIFooter footer = jspPage.getFooter();
            // The save button is shown only with the update permission. The submit check below
            // does not repeat that test.
            if (SecurityPolice.check(this, "other.vipcard.manage", "update")) {
                footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
            }

            String submit = getRequest().getParameter("opera");

            // Only a submit carrying a non-empty opera validates and saves. The same name,
            // empty-phone and 7-character phone checks as append apply.
            if (submit != null && !"".equals(submit)) {
                if ("".equals(fdName.getString())) {
                    jspPage.setMessage("会员姓名不允许为空！");
                    return jspPage;
                }
                if ("".equals(fdPhone.getString())) {
                    jspPage.setMessage("手机号码不允许为空！");
                    return jspPage;
                }
                if (fdPhone.getString().length() < 7) {
                    jspPage.setMessage("请输入正确的手机号码！");
                    return jspPage;
                }

                DataRow headIn = form.current();
                // Code_ is forced to the buffered card number, so the read-only card field cannot
                // redirect the update to another card.
                headIn.setValue("Code_", code);

                ServiceSign svr1 = CrmServices.TAppVipCard.Modify.callLocal(this, headIn);
                // Success and failure both store a message and redirect, so the result is shown by
                // the flash block below after the page reloads.
                buff.setValue("msg", svr1.isFail() ? svr1.message() : "会员资料修改成功！");
                return new RedirectPage(this, "TFrmVipCard.modify");
            }

            // Shows and then clears the one-time message that this method or its sub-pages stored
            // in the edit buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 显示用户客户端的相关信息
    @SuppressWarnings({"deprecation", "resource"})
    private void showUserClient(UIToolbar toolbar, String mobile) {
        if (Utils.isEmpty(mobile)) {
            return;
        }
        try {
            // 调用接口查询最后一次会话情况
            Curl curl = new Curl();
            curl.put("mobile", mobile);
            String hostUrl = MimrcMall.getApi(this, MimrcMall.CMallUrlEnum.UserClient);
            // An empty API address means no mall endpoint is configured for this account; nothing
            // is requested.
            if (Utils.isEmpty(hostUrl)) {
                return;
            }

            String response = "";
            try {
                // Network errors are logged with their stack trace and end the lookup.
                response = curl.doPost(hostUrl);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return;
            }

            if (Utils.isEmpty(response)) {
                return;
            }

            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(response);
            // A reply without a data member is ignored. result must also be true, or the reply is
            // logged at info level with the phone number.
            if (!jsonNode.has("data")) {
                return;
            }
            String data = jsonNode.get("data").asText();
            boolean result = jsonNode.get("result").asBoolean();
            if (!result) {
                log.info("用户手机 {}，获取最近登录信息错误 {}", mobile, response);
                return;
            }

            // 展示最近登录信息
            DataSet dataSet = new DataSet();
            // The data member is itself JSON text that is loaded into a DataSet to read the login
            // fields.
            dataSet.setJson(data);

            UISheetHelp section = new UISheetHelp(toolbar);
            String clientIP = dataSet.getString("ClientIP_");
            // The caption and lines are filled only when ClientIP_ has a value.
            if (Utils.isEmpty(clientIP)) {
                return;
            }
            section.setCaption("最近登录");
            section.addLine("登录地址：%s", clientIP);
            section.addLine("登录城市：%s %s %s %s", dataSet.getString("Country_"), dataSet.getString("Region_"),
                    dataSet.getString("City_"), dataSet.getString("Isp_"));
        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 积分调整
     *
     * @return
     */
    public IPage vipIntegralAdjustment() {
        // 创建基础模板
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVipCard.modify", "修改会员卡");
        header.setPageTitle("会员积分调整");
        // 工具栏与底部栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("调整积分不允许为0，正数是在原来的基础上增加相应的积分，负数是在原来的基础上减去相应的积分。");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("会员卡充值");
        url.setSite("TFrmVipCard.deposit");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify"))
        {
            // 从缓存中读取出会员卡号
            String code = jspPage.getValue(buff, "code");
            // Without a stored card number the page shows an error and builds no form.
            if ("".equals(code)) {
                jspPage.setMessage("缓存出错了，找不到会员卡号！");
                return jspPage;
            }

            // 查询会员信息
            ServiceSign svr = CrmServices.TAppVipCard.Download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataRow record = svr.dataOut().head();

            // 积分调整窗体
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmVipCard.vipIntegralAdjustment");
            form.setId("vipIntegralAdjustment");

            StringField fdCode = new StringField(form, "会员卡号", "Code_");
            fdCode.setReadonly(true);
            form.current().setValue(fdCode.getField(), record.getString("Code_"));

            StringField fdName = new StringField(form, "会员姓名", "Name_");
            fdName.setReadonly(true);
            form.current().setValue(fdName.getField(), record.getString("Name_"));

            StringField fdPhone = new StringField(form, "会员电话", "Phone_");
            fdPhone.setReadonly(true);
            form.current().setValue(fdPhone.getField(), record.getString("Phone_"));

            StringField fdStatus = new StringField(form, "使用状态", "Status_");
            fdStatus.setReadonly(true);
            String status_name = "";
            // Turns the numeric status into its label. An unknown value is shown as the number
            // itself, for example 5 becomes "5".
            switch (record.getInt("Status_")) {
                case 0:
                    status_name = "未使用";
                    break;
                case 1:
                    status_name = "已使用";
                    break;
                case 2:
                    status_name = "已停用";
                    break;
                default:
                    status_name = "" + record.getInt("Status_");
                    break;
            }
            form.current().setValue(fdStatus.getField(), status_name);

            StringField fdLevel = new StringField(form, "会员等级", "Level_");
            fdLevel.setReadonly(true);
            String level_name = "";
            // Same mapping as the level options elsewhere: 0 to 3 become labels, and other values
            // are shown as their number.
            switch (record.getInt("Level_")) {
                case 0:
                    level_name = "普通卡";
                    break;
                case 1:
                    level_name = "银卡";
                    break;
                case 2:
                    level_name = "金卡";
                    break;
                case 3:
                    level_name = "钻石卡";
                    break;
                default:
                    level_name = "" + record.getInt("Level_");
                    break;
            }
            form.current().setValue(fdLevel.getField(), level_name);

            StringField fdValue = new StringField(form, "调整积分", "Values_");
            fdValue.setPlaceholder("调整积分不允许为零");

            StringField fdRemark = new StringField(form, "备注信息", "Remark_");
            form.readAll();

            // 底部栏
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");

            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // Zero is the only rejected value. A positive number adds points and a negative one
            // subtracts, for example −50 removes 50.
            if (fdValue.getDouble() == 0.0) {
                return jspPage.setMessage("调整积分不能为零！");
            }

            DataRow dataIn = new DataRow();
            dataIn.setValue("Code_", code);
            // TB_ "VC" tags the entry, CusCode_ is left empty, and only the amount and remark come
            // from the form.
            dataIn.setValue("TB_", "VC");
            dataIn.setValue("CusCode_", "");
            dataIn.setValue("Value_", fdValue.getDouble());
            dataIn.setValue("Remark_", fdRemark.getString());
            ServiceSign svr1 = CrmServices.TAppVipCard.Append1.callLocal(this, dataIn);
            if (svr1.isFail()) {
                return jspPage.setMessage(svr1.message());
            }
            // The message is stored in the edit buffer, and modify shows it after the redirect.
            buff.setValue("msg", String.format("会员卡号【%s】新增调整积分【%s】！", code, fdValue.getDouble()));
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    /**
     * 查看会员的积分记录
     *
     * @return
     */
    public IPage showIntegralDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVipCard", "客户会员维护");
        header.addLeftMenu("TFrmVipCard.modify", "修改会员卡");
        header.setPageTitle("积分明细查询");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("积分明细查询");

        // A separate buffer keeps this page's date range apart from the other searches. The card
        // number is read through it as well.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.showIntegralDetail"))
        {
            // 从缓存读取出会员卡号
            String vipCode = jspPage.getValue(buff, "code");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmVipCard.showIntegralDetail");

            StringField fdCardNo = new StringField(search, "会员卡号", "CardNo_");
            fdCardNo.setReadonly(true);
            // The card number is written into both the search row and the buffer, so the read-only
            // field keeps it even when the form does not post it back.
            search.current().setValue(fdCardNo.getField(), vipCode);
            search.getBuffer().setValue(fdCardNo.getField(), vipCode);

            DateField fdBeginTime = new DateField(search, "起始日期", "TBDate_From");
            fdBeginTime.setPlaceholder("yyyy-MM-dd");
            // Both dates must match the four-two-two digit pattern and are required before the
            // search can be submitted.
            fdBeginTime.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            // Defaults are the first and last day of the current month.
            search.current().setValue(fdBeginTime.getField(), new Datetime().toMonthBof().getDate());

            DateField fdEndTime = new DateField(search, "截止日期", "TBDate_To");
            fdEndTime.setPlaceholder("yyyy-MM-dd");
            fdEndTime.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            search.current().setValue(fdEndTime.getField(), new Datetime().toMonthEof().getDate());

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Queries point entries by card code and the two dates as entered.
            ServiceSign svr = CrmServices.TAppVipCard.Download_VipCardD
                    .callLocal(this,
                            DataRow.of("Code_", vipCode, "TBDate_From", fdBeginTime.getString(), "TBDate_To",
                                    fdEndTime.getString()));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet ds = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            new ItField(grid);

            DateField col1 = new DateField(grid, "异动日期", "TBDate_");
            StringField col2 = new StringField(grid, "异动单号", "TBNo_", 4);
            CusField col3 = new CusField(grid, "客户简称", "UserCode_", "CusName_");
            DoubleField col4 = new DoubleField(grid, "调整积分", "Value_", 4);
            DoubleField col5 = new DoubleField(grid, "充值/抵现", "Amount_", 4);
            UserField col7 = new UserField(grid, "建档人员", "AppUser_", "AppName");
            DateTimeField col8 = new DateTimeField(grid, "建档日期", "AppDate_", 4);

            // The grid's second line holds a blank cell and the remark, so each row can show its
            // remark under the main columns.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            new StringField(line1, "备注", "Remark_");
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1, col3);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col7, col8);
            } else {
                // 备注为空时，隐藏第二栏
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
        }
        return jspPage;
    }

    /**
     * 充值
     *
     * @return
     */
    public IPage deposit() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVipCard", "客户会员维护");
        header.addLeftMenu("TFrmVipCard.modify", "修改会员卡");
        header.setPageTitle("会员卡充值");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("注意：调整积分 = 充值金额 * 积分率，可修改(用于多充多送)！");
        section1.addLine("注意：勾选充值金额转预收款保存后，充值金额将不会转化为积分，对应充值金额会生成该会员的收款单，赠送金额会生成该会员的应收减少单");
        section1.addLine("注意：若勾选充值金额转预收款后，没有选择银行账户，则系统将取默认银行账户生成收款单");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("积分调整");
        url.setSite("TFrmVipCard.vipIntegralAdjustment");

        // Uses the edit page's buffer because the card number is kept there and the result message
        // must reach modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify"))
        {
            // js文件
            jspPage.addScriptFile("js/base/TFrmVipCard_modify-2.js");

            // 从缓存中读取出会员卡号
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage("缓存出错了，找不到会员卡号！");
                return jspPage;
            }

            // 查询会员信息
            ServiceSign svr = CrmServices.TAppVipCard.Download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow record = svr.dataOut().head();

            // 充值窗体
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmVipCard.deposit");
            form.setId("deposit");

            StringField fdCode = new StringField(form, "会员卡号", "Code_");
            fdCode.setReadonly(true);
            form.current().setValue(fdCode.getField(), record.getString("Code_"));

            StringField fdName = new StringField(form, "会员姓名", "Name_");
            fdName.setReadonly(true);
            form.current().setValue(fdName.getField(), record.getString("Name_"));

            StringField fdPhone = new StringField(form, "手机号码", "Phone_");
            fdPhone.setReadonly(true);
            form.current().setValue(fdPhone.getField(), record.getString("Phone_"));

            StringField fdLevel = new StringField(form, "会员等级", "Level_");
            fdLevel.setReadonly(true);
            String level_name = "";
            switch (record.getInt("Level_")) {
                case 0:
                    level_name = "普通卡";
                    break;
                case 1:
                    level_name = "银卡";
                    break;
                case 2:
                    level_name = "金卡";
                    break;
                case 3:
                    level_name = "钻石卡";
                    break;
                default:
                    level_name = "" + record.getInt("Level_");
                    break;
            }
            form.current().setValue(fdLevel.getField(), level_name);

            DoubleField fdRate = new DoubleField(form, "积分率", "IntegralRate_");
            fdRate.setReadonly(true);
            form.current().setValue(fdRate.getField(), record.getInt("IntegralRate_"));

            StringField fdAmount = new StringField(form, "充值金额", "Amount_");
            fdAmount.setPlaceholder("充值金额不允许小于零");
            // Typing in either amount calls setValues() from the registered script. That script
            // fills the read-only points field, following the help text's amount × point-rate
            // rule.
            fdAmount.setOninput("setValues()");

            StringField fdFreeAmount = new StringField(form, "赠送金额", "FreeAmount_");
            fdFreeAmount.setPlaceholder("赠送金额不允许小于零");
            fdFreeAmount.setOninput("setValues()");

            StringField fdBankName = new StringField(form, "银行账户", "BankName_");
            fdBankName.setPlaceholder("请选择银行(勾选充值金额转预收款需用到)");
            fdBankName.setReadonly(true);
            // The bank is only picked through the dialog. Per the help text, an empty bank lets
            // the default account be used when the advance-receipt option is on.
            fdBankName.setDialog("showsaBankNameDialog");

            StringField fdValue = new StringField(form, "调整积分", "Values_");
            fdValue.setPlaceholder("调整积分不允许小于零");
            fdValue.setReadonly(true);

            StringField fdRemark = new StringField(form, "备注信息", "Remark_");

            BooleanField fdAmountToARRB = new BooleanField(form, "充值金额转预收款", "AmountToARRB_");
            // The checkbox starts from the card's stored AmountToARRB_ value and can be changed
            // before saving.
            form.current().setValue(fdAmountToARRB.getField(), record.getBoolean("AmountToARRB_"));

            form.readAll();

            // 底部栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");

            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // Amount and points must be strictly positive. The free amount may be zero but not
            // negative, for example 0 passes and −10 fails.
            if (fdAmount.getDouble() <= 0) {
                jspPage.setMessage("充值金额必须大于零！");
                return jspPage;
            }
            if (fdFreeAmount.getDouble() < 0) {
                jspPage.setMessage("赠送金额必须大于零！");
                return jspPage;
            }
            if (fdValue.getDouble() <= 0) {
                jspPage.setMessage("调整积分必须大于零");
                return jspPage;
            }

            DataRow head = new DataRow();
            head.setValue("Code_", code);
            head.setValue("Amount_", fdAmount.getDouble());
            head.setValue("FreeAmount_", fdFreeAmount.getDouble());
            head.setValue("Value_", fdValue.getDouble());
            head.setValue("Remark_", fdRemark.getString());
            head.setValue("TB_", "VC");
            head.setValue("Code_", code);
            // The customer code comes from the downloaded card, not from the form.
            head.setValue("CusCode_", record.getString("CusCode_"));
            head.setValue("AmountToARRB_", fdAmountToARRB.getBoolean());
            head.setValue("BankName_", fdBankName.getString());
            ServiceSign svr2 = CrmServices.TAppVipCard.Append2.callLocal(this, head);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // With the advance-receipt option, each returned TBNo_ becomes a link. The leading
            // part taken by Utils.copy(…, 1, 2) picks the TFrmPaid<tb>.modify page for that
            // number.
            if (fdAmountToARRB.getBoolean()) {
                // 获取返回的数据集
                StringBuilder msg = new StringBuilder(
                        String.format("会员卡【%s】，充值金额成功，并生成单据：", code));
                DataSet dataOut = svr2.dataOut();
                for (DataRow rs : dataOut) {
                    String tb = Utils.copy(rs.getString("TBNo_"), 1, 2);
                    msg.append(String.format("<a href=\"TFrmPaid%s.modify?tbNo=%s\">%s</a> ", tb, rs.getString("TBNo_"),
                            rs.getString("TBNo_")));
                }
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format("会员卡【%s】，已成功充值金额【%s】，兑换调整积分【%s】", code,
                        fdAmount.getDouble(), fdValue.getDouble()));
            }
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    /**
     * 更换会员卡
     *
     * @return
     */
    public IPage replace() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVipCard", "客户会员维护");
        header.addLeftMenu("TFrmVipCard.modify", "修改会员卡");
        header.setPageTitle("会员卡更换");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("更换会员卡请依实际情况填写，请认真操作！");
        section1.addLine("积分率：即10元积1分，不足10元的忽略。");
        section1.addLine("积分兑换率：即抵1元所需积分（默认10积分抵一元）。");
        section1.addLine("折扣率：默认设置为1(100%)，自行修改。若有打折，则不再积分！");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url = section2.addUrl();
        url.setName("会员管理");
        url.setSite("TFrmCusInfo1");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify"))
        {
            // 初始化js
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmVipCard_modify-2.js");

            // 从缓存中读取出旧会员卡号
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage("缓存出错了，找不到会员卡号！");
                return jspPage;
            }

            // 查询会员信息
            ServiceSign svr = CrmServices.TAppVipCard.Download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow ds = svr.dataOut().head();

            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                // Selects the radio for the old card's mode, so the replacement starts in the same
                // mode.
                html.print(String.format("chkRadType(%s);", ds.getInt("DisAcountType_")));
            });

            // 换卡窗体
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmVipCard.replace");
            form.setId("replace");

            StringField fdOldCode = new StringField(form, "旧会员卡号", "OldCode_");
            fdOldCode.setReadonly(true);
            form.current().setValue(fdOldCode.getField(), ds.getString("Code_"));

            StringField fdName = new StringField(form, "会员姓名", "Name_");
            form.current().setValue(fdName.getField(), ds.getString("Name_"));
            fdName.setShowStar(true);
            fdName.setRequired(true);
            fdName.setPlaceholder("会员姓名不能为空");

            // 手机号码
            StringField fdPhone = new StringField(form, "手机号码", "Phone_");
            form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));
            fdPhone.setShowStar(true);
            fdPhone.setRequired(true);
            fdPhone.setPlaceholder("手机号码不能为空");

            // 会员等级
            OptionField fdLevel = new OptionField(form, "会员等级", "Level_");
            fdLevel.put("0", "普通卡");
            fdLevel.put("1", "银卡");
            fdLevel.put("2", "金卡");
            fdLevel.put("3", "钻石卡");
            form.current().setValue(fdLevel.getField(), ds.getInt("Level_"));

            // 使用状态
            OptionField fdStatus = new OptionField(form, "使用状态", "Status_");
            fdStatus.put("0", "未使用");
            fdStatus.put("1", "已使用");
            fdStatus.put("2", "已停用");
            form.current().setValue(fdStatus.getField(), ds.getInt("Status_"));

            // 电话号码
            StringField fdTel1 = new StringField(form, "电话号码", "Tel1_");
            form.current().setValue(fdTel1.getField(), ds.getString("Tel1_"));

            // 选择地址
            BaseArea base = Application.getBean(BaseArea.class);
            // 获取省份
            OptionField fdArea1 = new OptionField(form, "省份", "Area1_");
            List<String> area1 = base.getBaseArea("Area1_");
            if (area1.size() > 0) {
                for (String area : area1) {
                    fdArea1.put(area, area);
                }
            }
            // 获取城市
            OptionField fdArea2 = new OptionField(form, "城市", "Area2_");
            // 获取县区
            OptionField fdArea3 = new OptionField(form, "县区", "Area3_");
            // 获取街道
            OptionField fdArea4 = new OptionField(form, "街道", "Area4_");
            // 省、市、县区、街道默认取旧会员卡的区域
            form.current().setValue(fdArea1.getField(), ds.getString("Area1_"));
            form.current().setValue(fdArea2.getField(), ds.getString("Area2_"));
            form.current().setValue(fdArea3.getField(), ds.getString("Area3_"));
            form.current().setValue(fdArea4.getField(), ds.getString("Area4_"));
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

            // 详细地址
            TextAreaField fdArea5 = new TextAreaField(form, "详细地址", "Area5_");
            form.current().setValue(fdArea5.getField(), ds.getString("Area5_"));

            // 备注
            StringField fdRemark = new StringField(form, "备注信息", "Remark_");
            form.current().setValue(fdRemark.getField(), ds.getString("Remark_"));

            // 积分优惠
            DoubleField fdRadType = new DoubleField(form, "积分优惠", "RadType1", 4);
            fdRadType.setHtmType("radio");

            DoubleField fdIntegralRate = new DoubleField(form, "积分率", "IntegralRate_");
            form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
            fdIntegralRate.setRequired(true);
            fdIntegralRate.setPlaceholder("积分率不能为空");

            DoubleField fdExchange = new DoubleField(form, "积分兑换率", "Exchange_");
            form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
            fdExchange.setRequired(true);
            fdExchange.setPlaceholder("积分兑换率不能为空");

            // 折扣优惠
            DoubleField fdRadType1 = new DoubleField(form, "折扣优惠", "RadType2", 4);
            fdRadType1.setHtmType("radio");

            DoubleField fdDiscount = new DoubleField(form, "折扣率", "Discount_");
            form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
            fdDiscount.setPlaceholder("折扣率不能为空");
            // 用于判断是积分优惠还是打折优惠
            new StringField(form, "", "disAcountType").setHidden(true);

            form.readAll();

            // 底部栏
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");

            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            String disAcountType = getRequest().getParameter("disAcountType");

            DataRow headIn = new DataRow();
            // Customer, earned points and used points come from the old card, so the new card
            // keeps the balance. OldCode_ links it to the card being replaced.
            headIn.setValue("CusCode_", ds.getString("CusCode_"));
            headIn.setValue("Name_", fdName.getString());
            headIn.setValue("Phone_", fdPhone.getString());
            headIn.setValue("Level_", fdLevel.getString());
            headIn.setValue("Status_", fdStatus.getString());
            headIn.setValue("Tel1_", fdTel1.getString());
            headIn.setValue("Area1_", fdArea1.getString());
            headIn.setValue("Area2_", fdArea2.getString());
            headIn.setValue("Area3_", fdArea3.getString());
            headIn.setValue("Area4_", fdArea4.getString());
            headIn.setValue("Area5_", fdArea5.getString());
            headIn.setValue("DisAcountType_", disAcountType);
            headIn.setValue("Remark_", fdRemark.getString());
            headIn.setValue("Values_", ds.getInt("Values_"));
            headIn.setValue("UseValues_", ds.getInt("UseValues_"));
            headIn.setValue("OldCode_", code);
            headIn.setValue("Default_", false);
            // Same mode split as append: "0" keeps the rates and sets discount 1. Anything else
            // zeroes the rates and keeps the discount. Here the values are passed as the field
            // strings.
            if ("0".equals(disAcountType)) {
                headIn.setValue("IntegralRate_", fdIntegralRate.getString());
                headIn.setValue("Exchange_", fdExchange.getString());
                headIn.setValue("Discount_", 1);
            } else {
                headIn.setValue("IntegralRate_", 0);
                headIn.setValue("Exchange_", 0);
                headIn.setValue("Discount_", fdDiscount.getString());
            }

            ServiceSign svr1 = CrmServices.TAppVipCard.Append3.callLocal(this, headIn);
            if (svr1.isFail()) {
                return jspPage.setMessage(svr1.message());
            }
            String newCode = svr1.dataOut().head().getString("Code_");
            buff.setValue("msg", String.format("原会员卡【%s】已成功更换为【%s】", code, newCode));
            // Storing the new number makes modify and the other sub-pages work on the replacement
            // card from now on.
            buff.setValue("code", newCode);
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    /**
     * 清除会员卡积分
     *
     * @return
     */
    public IPage clearIntegral() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard")) {
            ServiceSign svr = CrmServices.TAppVipCard.clearIntegral.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "所有可用会员卡积分已经全部清零！");
            }
        }
        return new RedirectPage(this, "TFrmVipCard");
    }

    /**
     * 设置当前会员卡为默认会员
     *
     * @return
     */
    public IPage setDefault() {
        // The dialog page is used only for its buffer lookup; it is never returned.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify"))
        {
            // 从缓存中读取出会员卡号
            String cardNo = jspPage.getValue(buff, "code");
            if ("".equals(cardNo)) {
                buff.setValue("msg", "缓存出错了，找不到会员卡号！");
                return new RedirectPage(this, "TFrmVipCard.modify");
            }
            ServiceSign svr = CrmServices.TAppVipCard.setDefaultVipCard.callLocal(this, DataRow.of("CardNo_", cardNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "成功设置为默认零售会员！");
            }
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    // 共享品牌分配
    public IPage setShareBrand() {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        // 来源入口
        header.addLeftMenu("TFrmVipCard", "客户会员维护");
        header.addLeftMenu("TFrmVipCard.modify", "修改会员卡");
        header.setPageTitle("设置品牌授权");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmVipCard.setShareBrand")) {
            // 加入js文件
            jspPage.addScriptFile("js/base/membership/TFrmVipCard_setShareBrand.js");

            String cardNo = jspPage.getValue(buff, "cardNo");
            // page_main() is registered before the empty-card check, so the script also runs on
            // the error page.
            jspPage.addScriptCode(html -> html.print("page_main();"));
            if ("".equals(cardNo)) {
                jspPage.setMessage("互联卡号不允许为空！");
                return jspPage;
            }

            ServiceSign svr = CrmServices.TAppCusShareBrand.getAccredit.callLocal(this,
                    DataRow.of("LinkCard_", cardNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 建立panel(分组)面板
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            // One Block114 per brand row. The checkbox value is the brand name, and it starts
            // checked when Accredit_ is true.
            while (dataOut.fetch()) {
                Block114 b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Brand_"));
                b114.getCheckBox().setValue(dataOut.getString("Brand_"));
                if (dataOut.getBoolean("Accredit_")) {
                    b114.getCheckBox().setChecked(true);
                }
                // The checkbox id includes the record number so each label targets its own box,
                // for example the third row gets "brand3".
                String checkBoxID = "brand" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText("授权");
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("授权品牌库存分享与品牌基本资料设置一致");
            // The card number is escaped before it is placed into the help HTML.
            section1.addLine("互联卡号：" + escapeHtml(cardNo));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 积分兑换率异常检查
     * 
     * @return
     */
    public IPage checkExchangeError() {
        UICustomPage page = new UICustomPage(this);
        // 标题栏
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmVipCard", "客户会员维护");
        header.setPageTitle("积分兑换率异常检查");

        // 工具栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("此处仅显示 (积分率/积分兑换率) > 0.1 的会员信息");

        // The buffer name is built from the class name, giving "TFrmVipCard.checkExchangeError",
        // so this search keeps its own saved values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmVipCard.class.getSimpleName() + ".checkExchangeError")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TFrmVipCard.checkExchangeError");
            // 查询条件
            new StringField(search, "查询条件", "SearchText_");

            // 使用状态
            OptionField fdStatus = new OptionField(search, "使用状态", "Status_");
            fdStatus.put("", "所有状态");
            fdStatus.put("0", "未使用");
            fdStatus.put("1", "已使用");
            fdStatus.put("2", "已停用");

            // 查询
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            LocalService svr = new LocalService(this, CrmServices.TAppVipCard.searchExchangeError.id());
            // The whole search row, including SearchText_ and Status_, becomes the service input
            // head.
            svr.dataIn().head().copyValues(search.current());
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField col0 = new ItField(grid);

            StringField col1 = new StringField(grid, "手机号", "Phone_", 6);
            VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
            col2.setShortName("");
            CusField col3 = new CusField(grid, "默认客户", "CusCode_", "CusName_");
            RadioField col4 = new RadioField(grid, "状态", "Status_", 3);
            col4.setAlign("center");
            col4.add("未使用", "已使用", "已停用");
            DoubleField col5 = new DoubleField(grid, "可用分", "EffectValues_");
            DoubleField col6 = new DoubleField(grid, "积分率", "IntegralRate_");
            DoubleField col7 = new DoubleField(grid, "积分兑换率", "Exchange_");
            // Rate is a column computed by the service and shown next to the two rates it is
            // derived from.
            DoubleField col8 = new DoubleField(grid, "积分率/积分兑换率", "Rate");

            if (getClient().isPhone()) {
                grid.addLine().addItem(col0, col2).setTable(true);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return page;
    }

    // 设置品牌共享
    public void saveBrandInfo() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        PrintWriter out = getResponse().getWriter();
        Map<String, Object> result = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.setShareBrand"))
        {
            String linkCard = jspPage.getValue(buff, "cardNo");
            if ("".equals(linkCard)) {
                out.print("互联卡号不允许为空！");
                return;
            }

            String brand = getRequest().getParameter("brand");
            // An empty brand is answered as a JSON object with a msg key. The other replies are
            // plain text.
            if ("".equals(brand)) {
                result.put("msg", "互联卡号不允许为空！");
                out.print(new Gson().toJson(result));
                return;
            }
            // Only the exact string "true" grants authorization; any other value, including a
            // missing one, revokes it.
            boolean accredit = "true".equals(getRequest().getParameter("accredit"));

            ServiceSign svr = CrmServices.TAppCusShareBrand.setAccredit.callLocal(this,
                    DataRow.of("CardNo_", linkCard, "Brand_", brand, "Accredit_", accredit));
            if (svr.isFail()) {
                out.print(svr.message());
            } else {
                // The brand name is escaped before it is echoed back, since it comes straight from
                // the request.
                out.print(String.format("【%s】 %s！", escapeHtml(brand), accredit ? "授权成功" : "已取消授权"));
            }
        }
    }

    /**
     * Returns the text with the five HTML-sensitive characters replaced by entities, and "" for
     * null. For example, a<b&"c' becomes a&lt;b&amp;&quot;c&#39;. Other characters pass through
     * unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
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

    // ajax 操作
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
