package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;

import java.io.File;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.FileUtils;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.forms.BaseArea;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {

    // 提交申请
    public IPage updateApplyStatus() {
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

                dataSet.append();
                dataSet.setValue("index_", dataSet.recNo());
                dataSet.setValue("code_", cusCode + Utils.getStrRandom(5));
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

}
