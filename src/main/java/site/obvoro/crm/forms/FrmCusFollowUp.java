/*
 * Serves the web pages for listing, adding, editing and deleting customer follow-up records, and
 * for attaching images and other files to them. Each page method builds a UI page, reads request
 * parameters and per-user MemoryBuffer entries, calls a local CRM or PDM service, and then either
 * renders the result or redirects. Pages hand state to each other through buffers named after the
 * page path. delImg, delete, upload, uploadFile and the save branch of modify write a "msg" into
 * the list or modify buffer, and the page that receives it shows the message once and clears it.
 * The normal flow is: execute lists records, append creates one and redirects to modify with the
 * new UID, and modify shows the record with its images and attachments.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.FileUpload;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.BlockFileList;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Web form for customer follow-ups. Each public method is a page reached by its path:
 * FrmCusFollowUp for the list, or FrmCusFollowUp.<method> for the others.
 */
@Webform(module = "Crm", name = "客户跟进记录", group = MenuGroupEnum.选购菜单)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@Deprecated
@LastModified(name = "王小明", date = "2024-04-23")
public class FrmCusFollowUp extends CustomForm {

    /**
     * Builds the list page. The search form holds a date range that defaults to the current month
     * and a customer picker. The form's row goes to SvrCusFollowUp.search, and the results are
     * shown as card blocks on phones and as a grid elsewhere. The chosen customer code is kept
     * between visits under "cusCode" in this page's buffer.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("跟进记录");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护客户跟进记录");

        UIFooter footer = jspPage.getFooter();

        // This buffer is also written by modify and delete, which leave a "msg" here before
        // redirecting back; the end of this method shows that message and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp")) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmCusFollowUp");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // 筛选项设置隐藏显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getDateRange("日期", "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(ViewDisplay.强制显示.ordinal());
            // The defaults are written before loadConfig and readAll, so saved presets and the
            // submitted search values can override them.
            search.dataRow().setValue("DateFrom_", new FastDate().toMonthBof().getDate());
            search.dataRow().setValue("DateTo_", new FastDate().toMonthEof().getDate());
            search.addBlock(style.getCodeName("客户", "CusCode_", DialogConfig.showCusDialog())
                    .placeholder("请点击获取客户")).display(display);

            // The remembered customer code is put into both the buffer and the row, together with
            // its name looked up through a CusInfoEntity batch cache, so the code-name field opens
            // already filled.
            search.buffer().setValue("CusCode_", cusCode);
            search.buffer().setValue("CusCode__name", EntityQuery.findBatch(this, CusInfoEntity.class).getOrDefault(CusInfoEntity::getName_, cusCode));
            search.dataRow().setValue("CusCode__name", EntityQuery.findBatch(this, CusInfoEntity.class).getOrDefault(CusInfoEntity::getName_, cusCode));
            search.dataRow().setValue("CusCode_", cusCode);
            // Defaults the result limit to 500 rows unless the submitted form supplies its own
            // MaxRecord_.
            search.dataRow().setValue("MaxRecord_", 500);
            // 加载配置并读取预设值
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            // 保存头档条件到缓存
            buff.setValue("cusCode", search.dataRow().getString("CusCode_"));

            // On failure the page shows only the service message, with no list.
            ServiceSign svr = CrmServices.SvrCusFollowUp.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(style4.getIt());
                block1.slot1(style4.getRowString2("客户简称", "ShortName_"));
                // The lambda reads UID_ from whatever record dataOut is positioned on when it
                // runs, so each card's edit link depends on the chunk stepping through the records
                // as it renders.
                block1.slot2(style4.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusFollowUp.modify");
                    url.putParam("uid", dataOut.getString("UID_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style4.getRowString2("创建时间", "AppDate_"));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(style4.getRowString2("跟进内容", "Content_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style4.getRowString2("跟进地址", "Address_"));
            } else {
                DataGrid grid = new DataGrid(jspPage.getContent());
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // Grid columns: a row-number column, then the short name, content, address and
                // creation time with widths 6, 14, 10 and 6, then a width-2 edit link. Each row's
                // link goes to modify with that row's UID_.
                new ItField(grid);
                StringField col0 = new StringField(grid, "客户简称", "ShortName_", 6);
                col0.setShortName("");
                new StringField(grid, "跟进内容", "Content_", 14);
                new StringField(grid, "跟进地址", "Address_", 10);
                StringField col1 = new StringField(grid, "创建时间", "AppDate_", 6);
                col1.setShortName("");

                OperaField opera = new OperaField(grid);
                opera.setWidth(2);
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("FrmCusFollowUp.modify");
                    url.putParam("uid", record.getString("UID_"));
                });
            }
            // A pending message is shown once and then cleared, so it does not appear again on the
            // next load.
            String msg = jspPage.getValue(buff, "msg");
            // The add button carries the current customer code as a query parameter.
            footer.addButton("增加", "FrmCusFollowUp.append?cusCode=" + search.dataRow().getString("CusCode_"));
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Registers a new follow-up. The first request has no opera parameter and only renders the
     * form. A post with opera=append sends the fields to SvrCusFollowUp.append and, on success,
     * redirects to modify with the UID that the service returns.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmCusFollowUp.css");
        jspPage.addScriptFile("js/cus/FrmCusFollowUp-1.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusFollowUp", "跟进记录");
        header.setPageTitle("增加");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("客户跟进记录登记");

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.append")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmCusFollowUp.append");
            form.setId("map-form");

            CodeNameField fdCusCode = new CodeNameField(form, "客户名称", "CusCode_");
            fdCusCode.setReadonly(true);
            fdCusCode.setPlaceholder("请点击获取客户");
            fdCusCode.setDialog(DialogConfig.showCusDialog());
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 创建客户批量查询缓存
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The customer field is read-only and filled only through its dialog, so a remembered
            // code is injected by script. escapeJs is needed because the values land inside
            // single-quoted JavaScript strings.
            if (!"".equals(cusCode)) {
                jspPage.addScriptCode(html -> {
                    html.println("$('#CusCode_').val('%s');", escapeJs(cusCode));
                    html.println("$('#CusCode__name').val('%s');", escapeJs(cl.getOrDefault(CusInfoEntity::getShortName_, cusCode)));
                });
            }

            TextAreaField fdContent = new TextAreaField(form, "跟进内容", "Content_", 3);
            String content = jspPage.getValue(buff, "Content_");
            if (!"".equals(content)) {
                fdContent.setValue(content);
            }

            TextAreaField fdAddress = new TextAreaField(form, "地址", "Address_");
            fdAddress.setPlaceholder("请点击选择地址");
            // The address dialog is handed LngLat_. The hidden field added below carries those
            // coordinates on submit, and they are sent to the service as Position_.
            fdAddress.setDialog("showQuickSiteFullNameDialog", new String[]{"LngLat_"});
            String address = jspPage.getValue(buff, "Address_");
            if (!"".equals(address)) {
                fdAddress.setValue(address);
            }

            new StringField(form, "LngLat_", "LngLat_").setHidden(true);
            // The footer button calls the page script's submitForm with this form's id and
            // 'append'. The save branch below runs only when the posted opera equals "append".
            String url = String.format("javascript:submitForm('%s', 'append')", form.getId());
            footer.addButton("下一步", url);

            String opera = getRequest().getParameter("opera");
            // A missing or different opera value means a plain display, so no service call is
            // made.
            if (opera == null || !("append").equals(opera)) {
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", getRequest().getParameter("CusCode_"));
            headIn.setValue("Content_", getRequest().getParameter("Content_"));
            headIn.setValue("Address_", getRequest().getParameter("Address_"));
            headIn.setValue("Position_", getRequest().getParameter("LngLat_"));
            ServiceSign svr = CrmServices.SvrCusFollowUp.append.callLocal(this, headIn);
            // On failure the submitted customer is put back by script, so the user does not have
            // to pick it again, and the service message is shown.
            if (svr.isFail()) {
                jspPage.addScriptCode(html -> {
                    html.println("$('#CusCode_').val('%s');", escapeJs(headIn.getString("CusCode_")));
                    html.println("$('#CusCode__name').val('%s');", escapeJs(cl.getOrDefault(CusInfoEntity::getShortName_, headIn.getString("CusCode_"))));
                });
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // Clearing the buffer after a successful save means the next add form starts empty.
            buff.clear();
            BigInteger uid = svr.dataOut().head().getBigInteger("UID_");
            return new RedirectPage(this, "FrmCusFollowUp.modify?uid=" + uid);
        }
    }

    // 转义后放入 JS 单引号字符串
    private static String escapeJs(String value) {
        // Null passes through unchanged rather than being turned into text.
        if (value == null)
            return null;
        // Backslashes are doubled first so the escapes added by later steps are not doubled again.
        // Example: a\'b becomes a\\'b and then a\\\'b, which JavaScript reads back as a\'b.
        // Turning < into \x3c keeps a value containing </script> from closing the surrounding
        // script element.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("<", "\\x3c")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Shows one follow-up chosen by uid. SvrCusFollowUp.download returns the record fields in the
     * head and one body row per attached file. Images are listed first, then the other files with
     * type icons. A post with opera=save sends the edited fields to SvrCusFollowUp.modify and
     * redirects to the list with a success message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmCusFollowUp.css");
        jspPage.addScriptFile("js/cus/FrmCusFollowUp-1.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusFollowUp", "跟进记录");
        header.setPageTitle("内容");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("客户跟进记录详情维护");

        // On phones the return button goes back to the list page instead of the default behaviour.
        if (this.getClient().isPhone()) {
            jspPage.addScriptFunction(html -> {
                html.print("function ReturnBtnClick() {");
                html.print("    window.location.href='FrmCusFollowUp';");
                html.print("    return 1;");
                html.print("}");
            });
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
            // The uid comes through getValue with this page's buffer. delImg and upload redirect
            // here without a uid, so that buffer entry is what keeps those round trips working.
            String uid = jspPage.getValue(buff, "uid");
            if ("".equals(uid)) {
                jspPage.setMessage("缓存出错，客户跟进记录UID不允许为空!");
                return jspPage;
            }
            ServiceSign svr = CrmServices.SvrCusFollowUp.download.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setId("map-form");

            CodeNameField fdCusName = new CodeNameField(form, "客户名称", "CusCode_");
            fdCusName.setNameField("CusName_");
            fdCusName.setReadonly(true);
            // The code-name field shows its name from CusName_, so the service's customer name is
            // written into the form's current row.
            form.current().setValue("CusName_", dataOut.head().getString("CusName_"));

            TextAreaField fdContent = new TextAreaField(form, "跟进内容", "Content_", 3);
            fdContent.setValue(dataOut.head().getString("Content_"));

            TextAreaField fdAddress = new TextAreaField(form, "地址", "Address_");
            fdAddress.setPlaceholder("请点击选择地址");
            fdAddress.setDialog("showQuickSiteFullNameDialog", new String[]{"LngLat_"});
            fdAddress.setValue(dataOut.head().getString("Address_"));

            // The stored Position_ goes into the hidden LngLat_ field, so saving without reopening
            // the address dialog keeps the coordinates.
            new StringField(form, "LngLat_", "LngLat_").setValue(dataOut.head().getString("Position_")).setHidden(true);

            UIGroupBox group = new UIGroupBox(jspPage.getContent());
            group.setCssClass("scrollArea");
            UIImageList imageList = new UIImageList(group, "图片");

            // First pass over the file rows. Only the exact, lower-case extensions .jpg, .png and
            // .jpeg count as images. Each image gets a delete link to delImg carrying that file
            // row's UID_, not the follow-up's uid.
            int imgNum = 0;
            // 图片预览
            //判断是否有图片文件，给外框添加样式标识
            while (dataOut.fetch()) {
                String fileType = dataOut.getString("FileType_");
                //判断是否为图片
                if (".jpg".equals(fileType) || ".png".equals(fileType) || ".jpeg".equals(fileType)) {
                    {
                        UrlRecord urlRecord = new UrlRecord();
                        urlRecord.setSite("FrmCusFollowUp.delImg");
                        urlRecord.putParam("uid", dataOut.getBigInteger("UID_").toString());
                        imageList.add(dataOut.getString("FileUrl_"), urlRecord.getUrl(), true);
                        imgNum++;
                    }
                }
            }
            // With no images, the extra noDataGroup class marks the box as empty for styling.
            if (imgNum < 1) {
                group.setCssClass("scrollArea noDataGroup");
            }

            new UIDiv(group).setText("附件:").setCssClass("fileTitle");
            UIGroupBox fileBox = new UIGroupBox(group);
            fileBox.setCssClass("fileBox");

            // j only records whether any row has a non-empty FileName_ and stops at the first one.
            // Image rows count here too, so a record holding only images reaches the else branch
            // and gets an empty file list rather than the 暂无附件 note.
            int j = 0;
            // The cursor is rewound before each further pass because the previous loop ran it to
            // the end.
            dataOut.first();
            while (dataOut.fetch()) {
                String fileName = dataOut.getString("FileName_");
                if (fileName.length() > 0) {
                    j++;
                    break;
                }
            }
            if (j == 0) {
                new UIDiv(fileBox).setText("暂无附件!").setCssClass("noDataDiv");
            } else {

                BlockFileList fileListInfos = new BlockFileList(fileBox);

                dataOut.first();
                while (dataOut.fetch()) {
                    String fileType = dataOut.getString("FileType_");
                    //判断是否为图片
                    if (".jpg".equals(fileType) || ".png".equals(fileType) || ".jpeg".equals(fileType)) {
                        continue;
                    }
                    // Extensions not listed below keep an empty icon source.
                    String src = "";
                    if (".doc".equals(fileType) || ".docx".equals(fileType)) {
                        src = ImageConfig.WORD();
                    } else if (".pdf".equals(fileType)) {
                        src = ImageConfig.PDF();
                    } else if (".xls".equals(fileType) || ".xlsx".equals(fileType)) {
                        src = ImageConfig.EXCEL();
                    } else if (".dwg".equals(fileType)) {
                        src = ImageConfig.CAD();
                    }
                    String url = dataOut.getString("FileUrl_");
                    BlockFileList.FileBlock block = fileListInfos.addFileInfo();
                    block.getProduct().setOnclick(String.format("javascript:location.href=\"%s\"", url));
                    block.getProduct().setSrc(src);
                    block.getFileSize().setText(dataOut.getString("Size_") + "kb");
                    block.getFileName().setText(dataOut.getString("FileName_"));
                    block.getUpdateDate().setText("最后修改：" + dataOut.getDatetime("FileTime_"));
                    block.getCommitDate().setText("提交时间：" + dataOut.getDatetime("AppDate_"));
                    // Attachments are deleted through the same delImg path as images, using the
                    // file row's UID_.
                    block.setOpera("FrmCusFollowUp.delImg?uid=" + dataOut.getBigInteger("UID_"));
                }
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", form.getId()));
            // Upload and delete receive the follow-up uid in the query string, so each can act
            // without relying on this page's buffer.
            footer.addButton("添加图片或附件", "FrmCusFollowUp.upload?uid=" + uid);
            footer.addButton("删除", "FrmCusFollowUp.delete?uid=" + uid);

            String opera = getRequest().getParameter("opera");
            // Any request that is not a save shows a message left by delImg, upload, uploadFile or
            // delete, and then clears it.
            if (opera == null || !("save").equals(opera)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            {
                DataRow headIn2 = new DataRow();
                headIn2.setValue("Content_", getRequest().getParameter("Content_"));
                headIn2.setValue("Address_", getRequest().getParameter("Address_"));
                headIn2.setValue("Position_", getRequest().getParameter("LngLat_"));
                // The UID comes from the buffer-backed value read above, not from a form field, so
                // the record being saved is the one that was displayed.
                headIn2.setValue("UID_", uid);
                ServiceSign svr2 = CrmServices.SvrCusFollowUp.modify.callLocal(this, headIn2);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }

                // 保存成功后回到列表页并提示
                try (MemoryBuffer exeBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp")) {
                    exeBuff.setValue("msg", "保存成功!");
                    return new RedirectPage(this, "FrmCusFollowUp");
                }
            }
        }
    }

    /**
     * Deletes one file row through SvrImage.delete, using the uid from the request, which is a
     * file row's UID_ from modify's links. The outcome goes into modify's buffer as "msg", and the
     * redirect back carries no uid, so modify must find it through its buffer.
     */
    public IPage delImg() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
            String uid = getRequest().getParameter("uid");
            ServiceSign svr = PdmServices.SvrImage.delete.callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "FrmCusFollowUp.modify");
        }
    }

    /**
     * Deletes the follow-up identified by the request uid. On failure the message goes to modify's
     * buffer and the user returns there. On success the message goes to the list page's buffer and
     * the user lands on the list.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
            String uid = getRequest().getParameter("uid");
            ServiceSign svr = CrmServices.SvrCusFollowUp.delete.callLocal(this, DataRow.of("UID_", uid));

            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCusFollowUp.modify");
            }

            try (MemoryBuffer exeBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp")) {
                exeBuff.setValue("msg", "删除成功!");
                return new RedirectPage(this, "FrmCusFollowUp");
            }
        }
    }

    /**
     * Upload page for a follow-up's files. The first request renders a multi-file field named
     * "followup". A post whose "submit" part has a value stores the files under
     * enclosure/<corpNo>/followup/<uid>, registers them through SvrImage.append, and redirects to
     * modify with a message.
     */
    public IPage upload() throws FileUploadException, IOException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusFollowUp", "跟进记录");
        header.addLeftMenu("FrmCusFollowUp.modify", "内容");
        header.setPageTitle("上传文件");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("客户跟进附件上传维护!");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.upload")) {
            String uid = jspPage.getValue(buff, "uid");
            if ("".equals(uid)) {
                jspPage.setMessage("来源不允许为空!");
                return jspPage;
            }

            UploadView upload = new UploadView(jspPage.getContent());
            upload.setAction("FrmCusFollowUp.upload");

            new UploadField(upload, "点击选择附件", "followup").setMultiple(true);
            new ButtonField(upload.getButtons(), "上传附件", "submit", "upload");
            // The upload view reads its fields from the current request before the upload helper
            // inspects the submit part below.
            upload.readAll();

            FileUpload up = new FileUpload(this);
            up.setFieldName("submit");
            String opera = up.getValue("submit");
            // With no submit value, the request only shows the form and nothing is stored.
            if (opera == null || "".equals(opera)) {
                return jspPage;
            }

            up.setFolderName(String.format("enclosure/%s/followup/%s", getCorpNo(), uid));
            // Only these nine extensions are accepted. modify later picks the icon from the same
            // set, so any type added here also needs a branch there.
            up.setFileType(".doc", ".docx", ".pdf", ".xls", ".xlsx", ".jpg", ".jpeg", ".png", ".dwg");
            up.upload();

            DataSet headIn = new DataSet();
            headIn.head().setValue("Source_", uid);
            // The head links the file rows to the follow-up through Source_. The SrcType_ value is
            // the same one uploadFile uses, so files from either path are stored alike.
            headIn.head().setValue("SrcType_", 7);
            List<FileUpload.FileInfo> list = up.getFileList("followup");
            // A null list means no file was chosen for the "followup" field.
            if (list == null) {
                jspPage.setMessage("请选择要上传的文件!");
                return jspPage;
            }
            // One body row per uploaded file, holding its name, size and stored address.
            for (FileUpload.FileInfo fileInfo : list) {
                headIn.append();
                headIn.setValue("FileName_", fileInfo.getName());
                headIn.setValue("Size_", fileInfo.getSize());
                headIn.setValue("FileUrl_", fileInfo.getAddress());
            }
            ServiceSign svr = PdmServices.SvrImage.append.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            try (MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
                modifyBuff.setValue("msg", "保存成功!");
                return new RedirectPage(this, "FrmCusFollowUp.modify");
            }
        }
    }

    /**
     * JSON variant of the upload, used without a page reload. The uid is taken only from modify's
     * buffer, so modify must have been opened earlier in the session with a uid stored there.
     * Files go to the same folder and service as upload. On success a "msg" is left for modify's
     * next load along with the JSON result.
     */
    public IPage uploadFile() throws FileUploadException, IOException {
        JsonPage json = new JsonPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusFollowUp.modify")) {
            String uid = buff.getString("uid");
            if ("".equals(uid)) {
                return json.setResultMessage(false, "缓存出错，来源不允许为空!");
            }

            FileUpload up = new FileUpload(this);
            up.setFolderName(String.format("enclosure/%s/followup/%s", getCorpNo(), uid));
            up.setFileType(".doc", ".docx", ".pdf", ".xls", ".xlsx", ".jpg", ".jpeg", ".png", ".dwg");
            up.upload();

            DataSet headIn = new DataSet();
            headIn.head().setValue("Source_", uid);
            headIn.head().setValue("SrcType_", 7);
            // Files are expected under the same "followup" field name that the upload page uses.
            List<FileUpload.FileInfo> list = up.getFileList("followup");
            if (list == null) {
                return json.setResultMessage(false, "请选择要上传的文件!");
            }
            for (FileUpload.FileInfo fileInfo : list) {
                headIn.append();
                headIn.setValue("FileName_", fileInfo.getName());
                headIn.setValue("Size_", fileInfo.getSize());
                headIn.setValue("FileUrl_", fileInfo.getAddress());
            }

            ServiceSign svr = PdmServices.SvrImage.append.callLocal(this, headIn);
            if (svr.isFail()) {
                return json.setResultMessage(false, svr.dataOut().message());
            }

            buff.setValue("msg", "保存成功!");
            return json.setResultMessage(true, "上传成功！");
        }
    }

    /**
     * Dispatches a function call to the base form's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
