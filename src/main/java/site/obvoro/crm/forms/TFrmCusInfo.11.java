package site.obvoro.crm.forms;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import com.mongodb.client.gridfs.model.GridFSFile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.other.FileIcon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {

    // 客户Logo图片上传
    public IPage cusLogoImg() {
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
            if (!"".equals(fileName)) {
                buff.setValue("msg", "图片上传成功！");
            } else {
                buff.setValue("msg", "请先选择需要上传的图片，并且后缀为.jpg！");
            }
        }
        var redirect = UrlRecord.builder("TFrmCusInfo.cusLogoImg").put("code", cusCode).build().getUrl();
        return new RedirectPage(this, redirect);
    }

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
            ds.add("select * from %s", MongoTable.getCusInfo());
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
                html.print(Utils.formatFloat("#.##", record.getDouble("fileSize_") / (double) 1000) + "KB");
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

                fileName = fileItem.getName().toLowerCase()
                        .replace("=", " ")
                        .replace(">=", " ")
                        .replace("<=", " ")
                        .replace("<>", " ")
                        .replace(">", " ")
                        .replace("<", " ");
                if ("file".equals(fileItem.getFieldName())) {
                    MongoQuery ds = new MongoQuery(this);
                    ds.add("select * from %s", MongoTable.getCusInfo());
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

    public IPage deleteFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusUploadFile")) {
            String fileName = getRequest().getParameter("fileName");
            String cusCode = getRequest().getParameter("cusCode");
            String ossFile = String.format("%s/cusInfo/%s/%s", getCorpNo(), cusCode, fileName);

            buff.setValue("msg", fileName + "已删除！");
            try {
                MongoQuery ds = new MongoQuery(this);
                ds.add("select * from %s", MongoTable.getCusInfo());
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

}
