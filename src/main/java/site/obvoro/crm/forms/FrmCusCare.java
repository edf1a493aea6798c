/*
 * Serves the customer-care call record pages. execute lists call history filtered by date range,
 * customer and phone. append records a new call for one customer, and modify edits an existing
 * record. Each entry point builds a UICustomPage, keeps per-user form state in a MemoryBuffer
 * keyed by its function name, and calls the local SvrCusCare services (history, append, modify)
 * for data. append and modify share one flow: render the form, and only when the request carries a
 * non-empty opera parameter, check the three matter boxes, join them into Matter_ and submit.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registers the page in the Crm module behind the sell.base.manage permission; prototype scope
 * makes Spring create a fresh instance each time one is requested.
 */
@Webform(module = "Crm", name = "客户关怀记录", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-24")
public class FrmCusCare extends CustomForm {

    /**
     * Builds the search form, queries history with the search row, renders cards on phone clients
     * or a grid elsewhere, then shows any pending message left in the buffer.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页眉
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("客户关怀记录");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 此页说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询与客户的通话记录");

        // 功能队列
        UISheetUrl section2 = new UISheetUrl(toolbar);
        // The maintenance link depends on the app origin: "csm" points to FrmCusSaleInfo, and any
        // other value points to TFrmCusInfo.
        if ("csm".equals(ServerConfig.getAppOriginal())) {
            section2.addUrl().setSite("FrmCusSaleInfo").setName("云仓客户档案管理");
        } else {
            section2.addUrl().setSite("TFrmCusInfo").setName("客户档案管理");
        }

        // Keyed by user code and "FrmCusCare", so search values and the "msg" entry are kept per
        // user for this page; try-with-resources closes it on every return, including the early
        // return after a failed query.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCare")) {

            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmCusCare");
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);

            // 自适应窗口
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // On phones the customer and phone blocks start as 默认隐藏 and the phone template id is
            // kept; elsewhere they become 选择显示 and the _pc template is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The date range is always 强制显示; both ends are required and must be a four-digit year,
            // two-digit month and two-digit day joined by hyphens.
            search.addBlock(style.getDateRange("日期", "Date_From", "Date_To")
                            .required(true).patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            // Defaults: Date_From is the start of the current month and Date_To is today; they are
            // written before loadConfig and readAll run, so those steps start from these values.
            search.dataRow().setValue("Date_From", new Datetime().toMonthBof());
            search.dataRow().setValue("Date_To", new FastDate());
            search.addBlock(style.getCodeName("搜索客户", "CusCode_", DialogConfig.showCusDialog())
                    .placeholder("点击选择获取客户")).display(display);
            search.addBlock(style.getString("客户电话", "Mobile_")).display(display);

            // 加载配置参数
            search.loadConfig(this);
            // 读取request数据
            search.readAll(getRequest(), "submit", "search");

            // 以下是客户关怀历史
            ServiceSign svr = CrmServices.SvrCusCare.history.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phone clients get one card per record built from stacked blocks; other clients get a
            // grid with the same columns.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                
                // 第1行
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The lambda reads CusCode_ and CusName_ from dataOut when it runs, so it uses
                // whichever row is current at that moment; the link opens CusInfo in a new tab,
                // showing the customer name.
                block1.slot1(chunkCommonStyle.getCustomString("", "CusCode_", () -> {
                    UIUrl url = new UIUrl(null);
                    url.setSite("CusInfo");
                    url.setTarget("_blank");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.setText(dataOut.getString("CusName_"));
                    return url.toString();
                }));
                // The edit link passes the row's Code_ as "code", which modify reads back through
                // getValue.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCusCare.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                // 第2行
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("手机号码", "Mobile_"));
                // 第3行
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("通话时间", "AppDate_"));
                // 第4行
                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(chunkStyle.getRowString2("通话时长(秒)", "TalkLength_"));
                block4.slot1(chunkStyle.getRowString2("通话摘要", "Matter_"));
                // 第5行备注
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注信息", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(),
                        dataOut);
                new ItField(grid);
                // The customer column is built from both CusCode_ and CusName_; the empty short
                // name keeps it without one, like the operation column below.
                CusField col0 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                col0.setShortName("");
                new StringField(grid, "手机号码", "Mobile_", 4);
                new DateTimeField(grid, "通话时间", "AppDate_");
                new StringField(grid, "通话时长(秒)", "TalkLength_", 4);
                new StringField(grid, "通话摘要", "Matter_", 12);
                new StringField(grid, "备注信息", "Remark_", 10);
                OperaField opera = new OperaField(grid);
                // The same edit link as the phone card, built per row from ds.
                opera.setShortName("").createUrl((ds, url) -> {
                    url.setSite("FrmCusCare.modify");
                    url.putParam("code", ds.getString("Code_"));
                });
            }
            // A non-empty "msg" left in this buffer is shown once and then blanked, so it does not
            // appear again on the next load.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows one customer's name and mobile with three matter checkboxes and a remark; a dial
     * button and a link back to the history list sit in the footer. A submit with opera set saves
     * a new call record.
     */
    public IPage append() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 页眉
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusCare", "客户关怀记录");
        header.setPageTitle("增加");

        // 页尾
        UIFooter footer = jspPage.getFooter();

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 此页说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击拨号会自动添加一条客户通话记录。");

        // This buffer key is separate from the list page's, so state here does not mix with the
        // search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCare.append")) {
            jspPage.addScriptFile("js/base/customer/FrmCusCare-1.js");

            // cusCode and mobile come through the page's getValue with this buffer, while
            // subCorpNo is read only from the current request.
            String cusCode = jspPage.getValue(buff, "cusCode");
            String mobile = jspPage.getValue(buff, "mobile");
            String subCorpNo = jspPage.getRequest().getParameter("subCorpNo");

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmCusCare.append");
            search.setId("append");

            String name;
            // Without subCorpNo the short name is looked up by cusCode in the local CusInfoEntity
            // batch cache. With one, the customer is downloaded from that sub-corporation under a
            // RemoteToken, and Name_ from the reply head is used.
            if (Utils.isEmpty(subCorpNo)) {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                name = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            } else {
                ServiceSign serviceSign = CrmServices.TAppCusInfo.DownloadSingle.callRemote(
                        new RemoteToken(this, subCorpNo), DataRow.of("Code_", cusCode));
                // Stops the request with the service message when the remote download failed,
                // before any form is built.
                DataValidateException.stopRun(serviceSign.message(), serviceSign.isFail());
                name = serviceSign.dataOut().head().getString("Name_");
            }

            // The head row prefills the read-only name and mobile; readAll then fills the
            // checkboxes and remark from the request.
            DataRow head = new DataRow();
            head.setValue("CusCode_", cusCode);
            head.setValue("Mobile_", mobile);
            head.setValue("Name_", name);
            search.setRecord(head);

            new StringField(search, "客户简称", "Name_").setReadonly(true);
            new StringField(search, "手机号码", "Mobile_").setReadonly(true);

            BooleanField fdMatter1 = new BooleanField(search, "售前", "Matter1_");
            fdMatter1.setMark(new UIText().setText("该三个选项为通话事项，请如实选择。"));
            BooleanField fdMatter2 = new BooleanField(search, "售后", "Matter2_");
            BooleanField fdMatter3 = new BooleanField(search, "退货", "Matter3_");
            StringField fdRemark = new StringField(search, "备注", "Remark_");
            search.readAll();

            // The mobile is embedded in a single-quoted JavaScript string inside the link, so it
            // is escaped first and characters such as a quote cannot end the literal.
            footer.addButton("拨号", String.format("javascript:callPhoneNumber('%s','%s')", escapeJsString(mobile),
                    search.getId()));
            footer.addButton("历史", "FrmCusCare");

            // A missing or empty opera means the page is only being shown, so nothing is validated
            // or saved.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 检查通话事项不能为空
            boolean matter1 = fdMatter1.getBoolean();
            boolean matter2 = fdMatter2.getBoolean();
            boolean matter3 = fdMatter3.getBoolean();
            // At least one matter must be checked; otherwise the form comes back with a prompt and
            // nothing is sent.
            if (!matter1 && !matter2 && !matter3) {
                jspPage.setMessage("请选择通话事项！");
                return jspPage;
            }
            // The seven conditions below are mutually exclusive and cover every non-empty
            // combination. Checked names are joined with a full-width comma in the order 1, 2, 3.
            // Example: matter1 and matter3 true, matter2 false, so only the third condition
            // matches, giving name1 + "，" + name3.
            String matter = "";
            if (matter1 == true && matter2 == false && matter3 == false) {
                matter = fdMatter1.getName();
            }
            if (matter1 == true && matter2 == true && matter3 == false) {
                matter = fdMatter1.getName() + "，" + fdMatter2.getName();
            }
            if (matter1 == true && matter3 == true && matter2 == false) {
                matter = fdMatter1.getName() + "，" + fdMatter3.getName();
            }
            if (matter1 == true && matter2 == true && matter3 == true) {
                matter = fdMatter1.getName() + "，" + fdMatter2.getName() + "，" + fdMatter3.getName();
            }
            if (matter2 == true && matter1 == false && matter3 == false) {
                matter = fdMatter2.getName();
            }
            if (matter2 == true && matter3 == true && matter1 == false) {
                matter = fdMatter2.getName() + "，" + fdMatter3.getName();
            }
            if (matter3 == true && matter1 == false && matter2 == false) {
                matter = fdMatter3.getName();
            }

            // 提交手机端
            DataRow headIn2 = new DataRow();
            headIn2.setValue("TalkLength_", 59);
            headIn2.setValue("Mobile_", mobile);
            headIn2.setValue("CusCode_", cusCode);
            headIn2.setValue("Matter_", matter);
            headIn2.setValue("Remark_", fdRemark.getString());

            ServiceSign svr2 = CrmServices.SvrCusCare.append.callLocal(this, headIn2);
            // Success or the service's failure message is shown on the same page, and the form is
            // still rendered.
            if (!svr2.isFail()) {
                jspPage.setMessage("存档成功！");
            } else {
                jspPage.setMessage(svr2.dataOut().message());
            }
            return jspPage;
        }
    }

    /**
     * Loads one call record by code, shows it with editable matters, remark and talk length, and
     * saves those changes when the request carries opera.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 页眉
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCusCare", "客户关怀记录");
        header.setPageTitle("修改");

        // 页尾
        UIFooter footer = jspPage.getFooter();

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 此页说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("修改客户通话记录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCusCare.modify")) {
            // Without a code there is nothing to load, so the page returns with an empty message
            // and no form.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("");
                return jspPage;
            }

            // The history service is reused with only Code_ as the filter; a failure shows its
            // message instead of the form.
            ServiceSign svr = CrmServices.SvrCusCare.history.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmCusCare.modify");
            search.setId("modify");

            // The form is bound to the row the returned dataset is positioned on after the call.
            search.setRecord(svr.dataOut().current());
            new StringField(search, "客户简称", "CusName_").setReadonly(true);
            new StringField(search, "手机号码", "Mobile_").setReadonly(true);

            BooleanField fdMatter1 = new BooleanField(search, "售前", "Matter1_");
            fdMatter1.setMark(new UIText().setText("该三个选项为通话事项，请如实选择。"));
            BooleanField fdMatter2 = new BooleanField(search, "售后", "Matter2_");
            BooleanField fdMatter3 = new BooleanField(search, "退货", "Matter3_");
            StringField fdRemark = new StringField(search, "备注", "Remark_");
            // Unlike append, the talk length is editable here and is sent back on save.
            new StringField(search, "通话时长(秒)", "TalkLength_");
            search.readAll();

            // The save button submits the form whose id was set to "modify" above.
            footer.addButton("保存", "javascript:submitForm('modify')");
            String submit = getRequest().getParameter("opera");

            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 检查通话事项不能为空
            boolean matter1 = fdMatter1.getBoolean();
            boolean matter2 = fdMatter2.getBoolean();
            boolean matter3 = fdMatter3.getBoolean();
            if (!matter1 && !matter2 && !matter3) {
                jspPage.setMessage("请选择通话事项！");
                return jspPage;
            }
            String matter = "";
            if (matter1 == true && matter2 == false && matter3 == false) {
                matter = fdMatter1.getName();
            }
            if (matter1 == true && matter2 == true && matter3 == false) {
                matter = fdMatter1.getName() + "，" + fdMatter2.getName();
            }
            if (matter1 == true && matter3 == true && matter2 == false) {
                matter = fdMatter1.getName() + "，" + fdMatter3.getName();
            }
            if (matter1 == true && matter2 == true && matter3 == true) {
                matter = fdMatter1.getName() + "，" + fdMatter2.getName() + "，" + fdMatter3.getName();
            }
            if (matter2 == true && matter1 == false && matter3 == false) {
                matter = fdMatter2.getName();
            }
            if (matter2 == true && matter3 == true && matter1 == false) {
                matter = fdMatter2.getName() + "，" + fdMatter3.getName();
            }
            if (matter3 == true && matter1 == false && matter2 == false) {
                matter = fdMatter3.getName();
            }

            // 提交手机端
            DataRow headIn2 = new DataRow();
            // Code_ identifies the record to update; TalkLength_ is taken raw from the request
            // parameter rather than through a field object.
            headIn2.setValue("Code_", code);
            headIn2.setValue("TalkLength_", getRequest().getParameter("TalkLength_"));
            headIn2.setValue("Matter_", matter);
            headIn2.setValue("Remark_", fdRemark.getString());
            ServiceSign svr2 = CrmServices.SvrCusCare.modify.callLocal(this, headIn2);
            if (!svr2.isFail()) {
                jspPage.setMessage("存档成功！");
            } else {
                jspPage.setMessage(svr2.dataOut().message());
            }
            return jspPage;
        }
    }

    /**
     * Hands funcId to the base class's callDefault for dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String escapeJsString(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }
}
