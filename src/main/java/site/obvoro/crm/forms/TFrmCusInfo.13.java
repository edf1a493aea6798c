package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.entity.CusChannelEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.MyOptionField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@Scope("prototype")
@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@LastModified(name = "李华", date = "2024-03-18", main = "王明")
public class TFrmCusInfo extends CustomForm {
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

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    public static interface TFrmCusInfo_executeImpl extends PluginsImpl {
        //增加搜索框页面
        public void execute_attachSearch(IHandle handle, VuiForm form);

        //增加表格列
        public void execute_attachGrid(IHandle handle, VuiGrid grid);

    }

    public static interface TFrmCusInfo_appendImpl extends PluginsImpl {
        //增加表单列
        public void append_addColumn(IHandle handle, VuiForm form) throws ServiceExecuteException;

        //赋值服务
        public ServiceSign append_getService(ServiceSign sign);

        //判空
        public boolean append_verifyPost(IHandle handle, VuiForm form, AbstractPage page);

    }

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

    public static interface TFrmCusInfo_modifyContactImpl extends PluginsImpl {
        //增加表单列
        public void modifyContact_addColumn(IHandle handle, UIFormVertical form);
    }

    public static interface TFrmCusInfo_appendContactImpl extends PluginsImpl {
        //增加表单列
        public void appendContact_addColumn(IHandle handle, UIFormVertical form);
    }
}
