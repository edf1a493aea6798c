package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.google.gson.Gson;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {

    /**
     * 完善联络人信息
     */
    public IPage modifyContact() {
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
            dataIn.head().setValue("CusCode", cusCode).setValue("It_", it);
            dataIn.append().copyRecord(form.current(), new String[0]);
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

    public interface TFrmCusInfo_modifyContactImpl extends PluginsImpl {
        /**
         * 扩展联络人表单的栏位
         */
        void modifyContact_addColumn(IHandle handle, UIFormVertical form);
    }
}
