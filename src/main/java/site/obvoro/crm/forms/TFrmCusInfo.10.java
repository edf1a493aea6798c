package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.local.amap.AMapInfo;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import jxl.write.WriteException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.GroupToken;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.amap.UIHotMap;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "李强", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {
    @Autowired
    public CurrencyRate currencyRate;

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

    private void excelAppend(DataSet data, UIForm form, String objType)
            throws IllegalArgumentException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "TFrmCusInfo.importExcel"})) {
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
            Map<String, String> users = dataOut.records().stream()
                    .collect(Collectors.toMap(dataRow -> dataRow.getString("Code_"), dataRow -> dataRow.getString("Name_")));
            data.first();
            while (data.fetch()) {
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
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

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
}
