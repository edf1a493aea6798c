package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIText;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.admin.menus.entity.IndustryInfoEntity;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {

    // 新增联系人页面的插件扩展，可追加表单栏位
    public interface TFrmCusInfo_appendContactImpl extends PluginsImpl {
        void appendContact_addColumn(IHandle p0, UIFormVertical p1);
    }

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

        if (!"".equals(ds.getString("CardNo_"))) {
            url = section1.addUrl();
            // 设置品牌授权
            url.setName("设置品牌授权");
            url.setSite("TFrmCusInfo.setShareBrand");
            url.putParam("cardNo", ds.getString("CardNo_"));
        }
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

}
