/*
 * Serves a web form for managing downstream link cards: a searchable list with bulk actions, a
 * per-card detail page, and pages for sharing settings, customer linking, brand and class
 * authorization, activation, deletion, monthly order reports and exports. The list's checkboxes
 * carry "code=area=cardNo" strings that appendCusInfo and moveCusArea split apart. Per-user memory
 * buffers carry state between requests. The buffer named after the list holds the one-shot "msg"
 * shown after redirects. The detail buffer holds the selected cardNo plus cusCode and cusName,
 * which detail writes and share and setCusInfo read back. Remote and local service calls fetch and
 * change the data, and each page turns a failed call into a page message or a buffered message.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Web form bound to the link-card management menu entry, requiring the connection-customer
 * permission; prototype scope gives each request its own instance, so per-request fields on the
 * base form are not shared.
 */
@Webform(module = "TLink", name = "下游商家管理", group = MenuGroupEnum.日常操作)
@Permission("conn.cus.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-03-07")
public class TFrmVineLinkReg extends CustomForm {

    /**
     * Builds the list page: reads search criteria, downloads matching link cards remotely, fills
     * in downstream customer names, then renders a phone block layout or a PC grid with a sidebar
     * of help, links and export entries.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("下游商家管理");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("移动所在区域", "javascript:submitAction('TFrmVineLinkReg.moveCusArea')");
        footer.addButton("加入客户资料", "javascript:submitAction('TFrmVineLinkReg.appendCusInfo')");
        // 检索区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg")) {
            // The script file and the two startup calls are added before any content; the page's
            // checkbox footer targets the checkBoxName inputs rendered below.
            jspPage.addScriptFile("js/base/customer/b2b/TFrmVineLinkReg.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("blockCheck();");
            });
            // Single row shared by the search form and the remote query; defaults written here are
            // what the service sees unless the request supplies other values.
            DataRow current = new DataRow();
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmVineLinkReg");
            SsrFormStyleDefault style = search.defaultStyle();
            search.buffer(buff);
            search.dataRow(current);
            // Phone screens start with the extra search blocks hidden and use the phone template;
            // PC uses the selectable-display mode and its own template id.
            int display;
            if (this.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Strict mode is turned off on the search form.
            search.strict(false);
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getDateRange("激活日期", "AppDate_From", "AppDate_To")).display(display);
            search.addBlock(style.getString("互联卡号", "CardNo_")).display(display);
            search.addBlock(style.getString("下游代码", "CusCode_").autofocus(true)).display(display);
            search.addBlock(style.getString("下游简称", "CusName")).display(display);
            // Area options come from getCusArea, so a failing area lookup throws WorkingException
            // and aborts the whole page.
            Map<String, String> items = getCusArea();
            search.addBlock(style.getString("所属区域", "CusArea_").toMap(items)).display(display);
            // The effective-status filter starts at "true", so a first visit lists only effective
            // cards.
            current.setValue("Final_", "true");
            search.addBlock(style.getString("生效状态", "Final_").toMap("true", "已生效").toMap("false", "未生效")).display(display);
            // Caps the result set at 500 rows by default; the MaxRecord_ field on the search
            // button block can change it.
            current.setValue("MaxRecord_", 500);
            search.loadConfig(this);

            // Reads submitted search fields into the current row; it runs after the defaults
            // above, so submitted values replace them.
            search.readAll(this.getRequest(), "submit");

            // Set after readAll so the request cannot clear it; every list query is sent with
            // OnlySup true.
            current.setValue("OnlySup", true);
            // The search row itself is the service input, so every search field name doubles as a
            // service parameter.
            ServiceSign svr = AdminServices.TAppLinkCard.Download.callRemote(new CenterToken(this), search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Batch cache of customer entities lets each row's short name be looked up by
            // DownCusCode_ without a separate query per row.
            BatchCache<CusInfoEntity> findBatch = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Adds DownCusName_ to every downloaded row, which both the phone block and the PC
            // customer column display.
            dataOut.forEach(row -> row.setValue("DownCusName_", findBatch.getOrDefault(CusInfoEntity::getShortName_, row.getString("DownCusCode_"))));
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // Phone and PC views show the same columns in different layouts; both build the same
            // checkbox value and detail link from each row.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // The checkbox value joins account code, area and card number with "=", e.g.
                // "C01=North=K100"; appendCusInfo uses the first two parts and moveCusArea the
                // third.
                block1.slot0(blockStyle.getCheckbox("checkBoxName", () -> String.format("%s=%s=%s", dataOut.getString("CusCode_"), dataOut.getString("CusArea_"), dataOut.getString("CardNo_"))));
                block1.slot1(blockStyle.getString2("", "CardNo_"));
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmVineLinkReg.detail");
                    url.putParam("cardNo", dataOut.getString("CardNo_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString2("帐套简称", "CusName"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // CardType_ is shown as an index into this four-label list, so type 0 shows the
                // first label and type 3 the last.
                block2.slot0(blockStyle.getRowNumber("互联类型", "CardType_").toList("蓝卡（标准）", "绿卡（互惠）", "红卡（受控）", "黑卡（备用）"));
                block2.slot1(blockStyle.getRowString2("下游帐套", "CusCode_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString2("下游客户", "DownCusCode_"));
                block3.slot1(blockStyle.getRowString2("客户简称", "DownCusName_")
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmVineLinkReg.detail");
                            url.putParam("cardNo", dataOut.getString("CardNo_"));
                            return url.getUrl();
                        }));
            } else {
                // PC grid: the first column renders raw checkbox HTML with the same
                // "code=area=cardNo" value as the phone checkbox.
                DataGrid grid = jspPage.createGrid(form, dataOut);
                AbstractField col0 = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                col0.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s=%s=%s\"/>",
                        ds.getString("CusCode_"), ds.getString("CusArea_"), ds.getString("CardNo_")));
                new ItField(grid);
                StringField col2 = new StringField(grid, "互联卡号", "CardNo_", 6);
                col2.setShortName("");
                RadioField col3 = new RadioField(grid, "互联类型", "CardType_", 6);
                col3.add("蓝卡（标准）", "绿卡（互惠）", "红卡（受控）", "黑卡（备用）");
                col3.setAlign("center");
                new StringField(grid, "下游帐套", "CusCode_", 6);
                new StringField(grid, "帐套简称", "CusName", 6);
                new StringField(grid, "下游客户", "DownCusCode_", 6);
                // Customer column keyed by DownCusCode_ and displaying the DownCusName_ filled in
                // above.
                new CusField(grid, "客户简称", "DownCusCode_", "DownCusName_");
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.createUrl((ds, url) -> {
                    url.setSite("TFrmVineLinkReg.detail");
                    url.putParam("cardNo", ds.getString("CardNo_"));
                });
            }

            // 侧边栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            // Sidebar: help lines, links to card activation and class authorization, and export
            // entries.
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("下游商家管理用于管理下游互联卡的对接和资料分享等操作");
			section.addLine("可用于分享品牌，客户，供应商，会员资料");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("激活互联卡");
            url.setSite("TFrmVineLinkReg.activeCard");
            UrlRecord url3 = section2.addUrl();
            url3.setSite("TFrmVineLinkReg.setShareClass").setName("设置授权大类");

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url2 = section3.addUrl();
            url2.setSite("TFrmVineLinkReg.export").setName("导出到XLS");
            // The export link carries the download service id and its export key, so the export
            // action can rerun the same query the list used.
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // 各插件附加导出链接
            List<TFrmVineLinkReg_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmVineLinkReg_executeImpl.class);
            // Every registered plugin of this form may append its own export links to the same
            // export section.
            pluginsList.forEach(item -> item.execute_attachExportSheetUrl(section3));

            // A message left in the list buffer by another action is shown once and then cleared,
            // so a page refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates customer records for the checked downstream accounts in one remote call, then
     * redirects back to the list with a result message in the list buffer.
     */
    public IPage appendCusInfo() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg")) {
            // With nothing checked the browser sends no checkBoxName values and this returns null,
            // so the user goes back to the list with a prompt.
            String[] cusCodes = getRequest().getParameterValues("checkBoxName");
            if (cusCodes == null) {
                buff.setValue("msg", "请先选择您要建立客户资料的互联卡！");
                return new RedirectPage(this, "TFrmVineLinkReg");
            }

            DataSet dataIn = new DataSet();
            // codeList collects the account codes for the success message; code and cusArea are
            // declared outside the loop, so each row is appended using the values they hold at
            // that point.
            String codeList = "", code = "", cusArea = "";
            for (String cusCode : cusCodes) {
                // Splits "code=area=cardNo"; only values with at least two parts update the
                // account code and area.
                String[] arr = cusCode.split("=");
                if (arr.length > 1) {
                    code = arr[0];
                    cusArea = arr[1];
                }
                // Codes are joined with a full-width comma, e.g. C01 and C02 give "C01，C02，" in
                // the message.
                codeList += code + "，";
                dataIn.append();
                dataIn.setValue("CusCode_", code);
                dataIn.setValue("CusArea_", cusArea);
            }

            // The call is made with a remote token for the current corporation, and the whole
            // batch of rows goes in a single request.
            ServiceSign svr = CrmServices.TAppCusInfo.AppendCusInfoByCusVineCorp.callRemote(new RemoteToken(this, getCorpNo()), dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // The result goes to the list buffer, and execute shows it after the redirect
                // below.
                buff.setValue("msg", String.format("下游商家【%s】已成功建立客户资料！", codeList));
            }
        }
        return new RedirectPage(this, "TFrmVineLinkReg");
    }

    /**
     * Two-step bulk area move: the list's submit carries the checked cards, and the form's own
     * save submit carries the new area; the card numbers survive between the two requests in the
     * list buffer.
     */
    public IPage moveCusArea() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", "下游商家管理");
        header.setPageTitle("移动所在区域");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg")) {
            // On the first request, each checked value's card number is stored as cardNo0, cardNo1
            // and so on, with the count in cardNosLength, replacing any earlier selection.
            String[] cardNos = getRequest().getParameterValues("checkBoxName");
            if (cardNos != null) {
                // The stored count bounds the loop that builds the service input after the second
                // submit.
                buff.setValue("cardNosLength", cardNos.length);
                for (int i = 0; i < cardNos.length; i++) {
                    // 选择框的值格式为：帐套代码=所属区域=互联卡号
                    String[] arr = cardNos[i].split("=");
                    // Takes the third part of "code=area=cardNo", so "C01=North=K100" stores K100;
                    // values must contain at least three parts.
                    buff.setValue("cardNo" + i, arr[2]);
                }
            }

            // The opera parameter marks the form's save submit; the first request from the list
            // carries checkboxes but no opera.
            String submit = getRequest().getParameter("opera");
            // Arriving with neither a selection nor a submit means nothing was checked, so the
            // user goes back to the list with a prompt.
            if (cardNos == null && submit == null) {
                buff.setValue("msg", "请先选择您要移动的互联卡！");
                return new RedirectPage(this, "TFrmVineLinkReg");
            }

            UIFormVertical mainForm = new UIFormVertical(jspPage.getContent());
            mainForm.setAction("TFrmVineLinkReg.moveCusArea");
            mainForm.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", mainForm.getId()));
            // Options are the same area map as the list search, including the "*" all-areas entry
            // that is rejected below.
            OptionField fdCusArea = new OptionField(mainForm, "区域选择", "NewCusArea_");
            Map<String, String> items = getCusArea();
            for (String key : items.keySet()) {
                fdCusArea.put(key, items.get(key));
            }
            mainForm.readAll();

            // 侧边栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("批次移动客户所在区域");

            // Without a submit only the form is shown; the update runs only when opera is
            // non-empty.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            String cusArea = fdCusArea.getString();
            String cardNoList = "";
            // "*" is the all-areas placeholder from getCusArea and is not a real area, so it
            // cannot be a move target.
            if ("*".equals(cusArea)) {
                jspPage.setMessage("请先选择一个客户所处区域！");
                return jspPage;
            }

            // 传入抬头变更所在区域
            DataSet dataIn = new DataSet();
            // The new area goes in the dataset head and each card becomes a detail row, so one
            // call moves every selected card.
            dataIn.head().setValue("NewCusArea_", cusArea);

            // 构造明细变更
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "cardNosLength")); i++) {
                // Rows are rebuilt from the buffer rather than the request, because the save
                // submit does not resend the checkboxes.
                dataIn.append();
                dataIn.setValue("CardNo_", jspPage.getValue(buff, "cardNo" + i));
                cardNoList += jspPage.getValue(buff, "cardNo" + i) + "，";
            }
            // Area change goes through the center token; on failure the user stays on this form
            // with the service message.
            ServiceSign svr = AdminServices.TAppLinkCard.UpdateCusArea.callRemote(new CenterToken(this), dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // Success returns to the list with a message naming the moved cards and the target
            // area.
            buff.setValue("msg", String.format("您已将下游商家【%s】的所属区域移动到 %s ！", cardNoList, cusArea));
            return new RedirectPage(this, "TFrmVineLinkReg");
        }
    }

    /**
     * Shows one link card read-only and offers follow-up actions; it also stores the card's
     * account code and name in the detail buffer for the share and customer pages.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", "下游商家管理");
        header.setPageTitle("互联卡详情");
        // The detail buffer key is shared with share, setCusInfo, delLinkCard and getdeInfo, which
        // all read the selected cardNo from it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {

            UIFormVertical mainForm = new UIFormVertical(jspPage.getContent());
            mainForm.setAction("TFrmVineLinkReg.detail");
            mainForm.setId("modify");

            // An empty card number stops the page with a message before any service call.
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage("互联卡号不允许为空！");
                return jspPage;
            }

            // Reuses the list download service filtered to one card, with OnlySup true as on the
            // list.
            ServiceSign svr = AdminServices.TAppLinkCard.Download.callRemote(new CenterToken(this),
                    DataRow.of("CardNo_", cardNo, "OnlySup", true));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // A successful call with no rows means the card is unknown, reported with the card
            // number.
            if (dataOut.eof()) {
                jspPage.setMessage(String.format("未找到此互联卡 %s 的相关信息！", cardNo));
				return jspPage;
            }

            // The first downloaded row becomes the form record that all read-only fields below
            // display.
            mainForm.setRecord(dataOut.current());

            StringField col0 = new StringField(mainForm, "互联卡号", "CardNo_");
            col0.setReadonly(true);
            StringField col1 = new StringField(mainForm, "连接密码", "CusPassword_");
            col1.setReadonly(true);
            StringField col2 = new StringField(mainForm, "下游帐套", "CusCode_");
            col2.setReadonly(true);
            StringField col3 = new StringField(mainForm, "下游简称", "CusName");
            col3.setReadonly(true);
            StringField colup = new StringField(mainForm, "客户类型", "CusUPLevel_");
            colup.setReadonly(true);
            // Levels below 3 show as enterprise users and 3 or above as member users; the same
            // threshold decides the sidebar link further down.
            colup.createText((ds, html) -> {
                int upLevel = ds.getInt("CusUPLevel_");
                html.println(upLevel < 3 ? "企业用户" : "会员用户");
            });
            StringField col4 = new StringField(mainForm, "所属区域", "CusArea_");
            col4.setReadonly(true);
            StringField col5 = new StringField(mainForm, "激活日期", "AccStartDate_");
            col5.createText((ds, html) -> html.print(ds.getFastDate("AccStartDate_").toString()));
            col5.setReadonly(true);
            StringField col6 = new StringField(mainForm, "失效日期", "AccEndDate_");
            col6.createText((ds, html) -> html.print(ds.getFastDate("AccEndDate_").toString()));
            col6.setReadonly(true);
            StringField col7 = new StringField(mainForm, "客户资料", "CusDownload_");
            col7.createText((ds, html) -> {
                String value = ds.getBoolean("CusDownload_") ? "已分享" : "未分享";
                html.print(value);
            });
            col7.setReadonly(true);
            StringField col8 = new StringField(mainForm, "供应商资料", "SupDownload_");
            col8.createText((ds, html) -> {
                String value = ds.getBoolean("SupDownload_") ? "已分享" : "未分享";
                html.print(value);
            });
            col8.setReadonly(true);
            StringField col9 = new StringField(mainForm, "会员资料", "CardDownload_");
            col9.createText((ds, html) -> {
                String value = ds.getBoolean("CardDownload_") ? "已分享" : "未分享";
                html.print(value);
            });
            col9.setReadonly(true);
            StringField col10 = new StringField(mainForm, "互联状态", "Final_");
            col10.createText((ds, html) -> {
                // Status shows linked when Final_ is true; when false, a non-empty UpSupCode_
                // means the link is disabled, and an empty one means it is still being applied
                // for.
                if (!ds.getBoolean("Final_")) {
                    if (!"".equals(ds.getString("UpSupCode_"))) {
                        html.print("停用");
                    } else {
                        html.print("互联申请中");
                    } 
                } else {
                    html.print("已互联");
                }
            });
            col10.setReadonly(true);
            mainForm.readAll();

            // 侧边栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
			section.addLine("仅企业用户允许设置互联客户");
			section.addLine("会员用户不允许设置互联客户");
			UISheetUrl section2 = new UISheetUrl(toolbar);
			int cusUPLevel = dataOut.getInt("CusUPLevel_");
			// Only enterprise-level cards (level below 3) get the link to set a linked customer,
			// matching the help lines above.
			if (cusUPLevel < 3) {
                UrlRecord url = section2.addUrl();
                url.setName("设置互联客户");
                url.setSite("TFrmVineLinkReg.setCusInfo");
                url.putParam("cardNo", dataOut.getString("CardNo_"));
			}

            UrlRecord url2 = section2.addUrl();
            url2.setName("设置品牌授权");
            url2.setSite("TFrmVineLinkReg.setShareBrand");
            url2.putParam("cardNo", dataOut.getString("CardNo_"));
            UrlRecord url3 = section2.addUrl();
            url3.setName("设置资料分享");
            url3.setSite("TFrmVineLinkReg.share");
            url3.putParam("cardNo", dataOut.getString("CardNo_"));
            UrlRecord url6 = section2.addUrl();
            url6.setName("在线采购单月报");
            url6.setSite("TFrmVineLinkReg.getdeInfo");
            UrlRecord url4 = section2.addUrl();
            url4.setName("删除互联卡");
            url4.setSite("TFrmVineLinkReg.delLinkCard");

            // Stored for the share and setCusInfo sidebars, which read these values from the same
            // buffer instead of downloading again.
            buff.setValue("cusCode", dataOut.getString("CusCode_"));
            buff.setValue("cusName", dataOut.getString("CusName"));

            // Messages left by share, setCusInfo or a failed delete are shown here once and then
            // cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Edits the three sharing flags of the card held in the detail buffer, using
     * post-then-redirect: after a save it redirects back to itself with a message.
     */
    public IPage share() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", "下游商家管理");
        header.addLeftMenu("TFrmVineLinkReg.detail", "互联卡详情");
        header.setPageTitle("设置资料分享");
        UIFooter footer = jspPage.getFooter();

        // Uses the detail buffer, so the card shown is the one last opened on the detail page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {

            UIFormVertical mainForm = new UIFormVertical(jspPage.getContent());
            mainForm.setAction("TFrmVineLinkReg.share");
            mainForm.setId("modify");
            footer.addButton("保存", String.format("javascript:submitForm('%s')", mainForm.getId()));

            // The card's current flags are downloaded first so the option fields start from stored
            // values.
            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage("互联卡号不允许为空！");
                return jspPage;
            }
            ServiceSign svr = AdminServices.TAppLinkCard.Download.callRemote(new CenterToken(this),
                    DataRow.of("CardNo_", cardNo, "OnlySup", true));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                jspPage.setMessage(String.format("未找到此互联卡 %s 的相关信息！", cardNo));
                return jspPage;
            }

            mainForm.setRecord(dataOut.current());

            StringField col0 = new StringField(mainForm, "互联卡号", "CardNo_");
            col0.setReadonly(true);
            // Each flag is a true/false option; getBoolean below turns the chosen key into the
            // boolean sent to the service.
            OptionField col1 = new OptionField(mainForm, "客户资料", "CusDownload_");
            col1.put("true", "已分享");
            col1.put("false", "未分享");
            OptionField col2 = new OptionField(mainForm, "供应商资料", "SupDownload_");
            col2.put("true", "已分享");
            col2.put("false", "未分享");
            OptionField col3 = new OptionField(mainForm, "会员资料", "CardDownload_");
            col3.put("true", "已分享");
            col3.put("false", "未分享");
            mainForm.readAll();

            // 侧边栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("对互联卡设置资料分享");
			section.addLine("互联卡号：" + cardNo);
			section.addLine("下游帐套：" + buff.getString("cusCode"));
			section.addLine("帐套简称：" + buff.getString("cusName"));

            // Only a non-empty opera triggers the save; plain visits just render the form.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                // Sends all three flags together, so each save overwrites every sharing setting of
                // the card.
                ServiceSign svr2 = AdminServices.TAppLinkCard.Modify.callRemote(new CenterToken(this), DataRow.of(
                        "CardNo_", cardNo,
                        "CusDownload_", col1.getBoolean(),
                        "SupDownload_", col2.getBoolean(),
                        "CardDownload_", col3.getBoolean()));
                // Both branches redirect to this page; the message sits in the detail buffer and
                // is shown once by the block below.
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "TFrmVineLinkReg.share");
                } else {
                    buff.setValue("msg", "资料分享设置成功！");
                    return new RedirectPage(this, "TFrmVineLinkReg.share");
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

    /**
     * Activates a link card from card number, activation password and a chosen downstream
     * customer; results are shown on the same page without a redirect.
     */
    public IPage activeCard() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", "下游商家管理");
        header.setPageTitle("激活互联卡");
        UIFooter footer = jspPage.getFooter();

        // No buffer here: all input comes from the submitted form fields.
        UIFormVertical mainForm = new UIFormVertical(jspPage.getContent());
        mainForm.setAction("TFrmVineLinkReg.activeCard");
        mainForm.setId("active");
        footer.addButton("保存", String.format("javascript:submitForm('%s')", mainForm.getId()));

        StringField col1 = new StringField(mainForm, "互联卡号", "CardNo_");
        col1.setRequired(true);
        col1.setPlaceholder("互联卡号不允许为空！");
        StringField col2 = new StringField(mainForm, "激活密码", "SupPassword_");
        col2.setRequired(true);
        col2.setPlaceholder("激活密码不允许为空！");
        CodeNameField col3 = new CodeNameField(mainForm, "下游客户", "DownCusCode_");
        col3.setReadonly(true);
        col3.setPlaceholder("点击选择获取客户简称");
        // The customer field is read-only and filled through the customer dialog, so its code
        // comes only from a dialog choice.
        col3.setDialog(DialogConfig.showCusDialog());
        mainForm.readAll();

        // 侧边栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("互联卡号不允许为空");
		section.addLine("激活密码不允许为空");
		section.addLine("下游客户不允许为空");
        section.addLine("若找不到客户，请您前往批发客户资料维护建立下游的客户信息，再予以激活");
		UISheetUrl section2 = new UISheetUrl(toolbar);
		UrlRecord url1 = section2.addUrl();
		url1.setName("客户管理");
		url1.setSite("TFrmCusInfo");

        // Checks run in order card number, password, customer; the first empty one stops the save
        // with its own message.
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            String cardNo = col1.getString();
            String activePassword = col2.getString();
            String cusCode = col3.getString();
            if (cardNo == null || "".equals(cardNo)) {
                jspPage.setMessage("互联卡号不允许为空");
                return jspPage;
            } else if (activePassword == null || "".equals(activePassword)) {
                jspPage.setMessage("激活密码不允许为空");
                return jspPage;
            } else if (cusCode == null || "".equals(cusCode)) {
                jspPage.setMessage("下游客户不允许为空");
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("CardNo_", cardNo);
            headIn.setValue("SupPassword_", activePassword);
            headIn.setValue("DownCusCode_", cusCode);
            // Activation runs as a local service call, unlike the list download, which goes
            // through the center token.
            ServiceSign svr = AdminServices.TAppLinkCard.SupLinkActive.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                // Success keeps the form on screen with a confirmation that names the card.
                jspPage.setMessage(String.format("此互联卡 %s 已成功激活，请放心使用！", cardNo));
            }
        }
        return jspPage;
    }

    /**
     * Deletes the card held in the detail buffer; failure returns to the detail page, success
     * returns to the list, each with a message in the buffer that page reads.
     */
    public IPage delLinkCard() {
		UICustomPage jspPage = new UICustomPage(this);
        // The card number is taken from the detail buffer, as on the other per-card pages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {
            String linkCard = jspPage.getValue(buff, "cardNo");
			if ("".equals(linkCard)) {
				jspPage.setMessage("互联卡号不允许为空！");
				return jspPage;
			}
			// The delete service takes the card under the key LinkCard_.
			ServiceSign svr = AdminServices.TAppLinkCard.delete.callLocal(this, DataRow.of("LinkCard_", linkCard));
			if (svr.isFail()) {
				buff.setValue("msg", svr.dataOut().message());
				return new RedirectPage(this, "TFrmVineLinkReg.detail");
			} else {
                // The list page reads messages from its own buffer, so the success message is
                // written there and not to the detail buffer.
                try (MemoryBuffer resultBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg")) {
                    resultBuff.setValue("msg", String.format("已成功解除互联卡 %s 的对接关系", linkCard));
                    return new RedirectPage(this, "TFrmVineLinkReg");
                }
			}
        }
    }

    /**
     * Assigns the downstream customer of the card held in the detail buffer, then redirects back
     * to itself with a result message.
     */
    public IPage setCusInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", "下游商家管理");
        header.addLeftMenu("TFrmVineLinkReg.detail", "互联卡详情");
        header.setPageTitle("设置互联客户");
        UIFooter footer = jspPage.getFooter();
        // Reads the card from the detail buffer and its current data from the download service
        // before building the form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {

            UIFormVertical mainForm = new UIFormVertical(jspPage.getContent());
            mainForm.setAction("TFrmVineLinkReg.setCusInfo");
            mainForm.setId("modify");
            footer.addButton("保存", String.format("javascript:submitForm('%s')", mainForm.getId()));

            String cardNo = jspPage.getValue(buff, "cardNo");
            if ("".equals(cardNo)) {
                jspPage.setMessage("互联卡号不允许为空！");
                return jspPage;
            }
            ServiceSign svr = AdminServices.TAppLinkCard.Download.callRemote(new CenterToken(this),
                    DataRow.of("CardNo_", cardNo, "OnlySup", true));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                jspPage.setMessage(String.format("未找到此互联卡 %s 的相关信息！", cardNo));
                return jspPage;
            }
            // The downloaded row fills the form, so the current customer code and name appear
            // before any change.
            mainForm.setRecord(dataOut.current());

            StringField col1 = new StringField(mainForm, "互联卡号", "CardNo_");
            col1.setReadonly(true);
            col1.setPlaceholder("互联卡号不允许为空！");
            // Code plus name field: DownCusName_ supplies the displayed name, and the dialog is
            // the only way to change the read-only code.
            CodeNameField col2 = new CodeNameField(mainForm, "下游客户", "DownCusCode_");
            col2.setNameField("DownCusName_");
            col2.setReadonly(true);
            col2.setPlaceholder("点击选择获取客户简称");
            col2.setDialog(DialogConfig.showCusDialog());
            mainForm.readAll();

            // 侧边栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("为下游卡号设置下游客户");
			section.addLine("互联卡号：" + cardNo);
			section.addLine("下游帐套：" + buff.getString("cusCode"));
			section.addLine("帐套简称：" + buff.getString("cusName"));
			// The save runs only when opera is present and non-empty; otherwise the form is just
			// displayed.
			String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                String downCusCode = col2.getString();
                // Sends the selected customer code with the card number; both outcomes redirect
                // here and the message shows once.
                ServiceSign svr2 = AdminServices.TAppLinkCard.SetCusLink.callLocal(this, DataRow.of("DownCusCode_", downCusCode, "CardNo_", cardNo));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.dataOut().message());
                    return new RedirectPage(this, "TFrmVineLinkReg.setCusInfo");
                } else {
                    buff.setValue("msg", "此卡已成功设置互联客户！");
                    return new RedirectPage(this, "TFrmVineLinkReg.setCusInfo");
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

    /**
     * Shows the monthly online purchase order summary for the card in the detail buffer between
     * two year-months.
     */
    public IPage getdeInfo() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", "下游商家管理");
        header.addLeftMenu("TFrmVineLinkReg.detail", "互联卡详情");
        header.setPageTitle("在线采购单月报");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询下游互联客户在线采购单月报");

        // Stops before any query when the detail buffer holds no card.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.detail")) {
            String linkCard = jspPage.getValue(buff, "cardNo");
            if ("".equals(linkCard)) {
                jspPage.setMessage("互联卡号不允许为空！");
                return jspPage;
            }
            // The search form is built on the detail buffer.
            UIFormHorizontal mainForm = jspPage.createSearch(buff);
            mainForm.setAction("TFrmVineLinkReg.getdeInfo");
            StringField ymfrom = new StringField(mainForm, "起始年月", "YMFrom_");
            // Both year-month fields require six digits, four for the year then two for the month,
            // e.g. 202403.
            ymfrom.setPattern("\\d{4}\\d{2}");
            ymfrom.setPlaceholder("yyyyMM");
            ymfrom.setRequired(true);
            ymfrom.setDialog(DialogConfig.showYMDialog());
            // Both bounds default to the current year-month, so a first visit queries the current
            // month only; readAll below then applies any submitted values.
            mainForm.current().setValue(ymfrom.getField(), new Datetime().getYearMonth());
            StringField ymto = new StringField(mainForm, "截止年月", "YMTo_");
            ymto.setPattern("\\d{4}\\d{2}");
            ymto.setPlaceholder("yyyyMM");
            ymto.setDialog(DialogConfig.showYMDialog());
            ymto.setRequired(true);
            mainForm.current().setValue(ymto.getField(), new Datetime().getYearMonth());
            new ButtonField(mainForm.getButtons(), "查询", "submit", "search");
            mainForm.readAll();

            // The service input is all search fields plus the card number under LinkCard_.
            DataRow headIn = new DataRow();
            headIn.copyValues(mainForm.current());
            headIn.setValue("LinkCard_", linkCard);
            ServiceSign svr = AdminServices.TAppLinkCard.getdeInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            
            // Grid of year-month with effective and draft order counts.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col2 = new StringField(grid, "统计年月", "YM_", 4);
            col2.setShortName("");
            DoubleField col3 = new DoubleField(grid, "生效笔数", "Effect_", 4);
            // On phones the index and year-month share one line and the two counts share a second
            // line.
            DoubleField col4 = new DoubleField(grid, "草稿笔数", "Draft_", 4);

            // 多终端
            if (getClient().isPhone()) {
                // 此处共用一行
                grid.addLine().addItem(it, col2);
                // 此处基数列断行
                grid.addLine().addItem(col3, col4).setTable(true);
            }

        }

        return jspPage;
    }

    /**
     * Lists each brand with an authorization checkbox for one card; checkbox changes are handled
     * by the included script.
     */
    public IPage setShareBrand() {
        UICustomPage jspPage = new UICustomPage(this);
		UIHeader header = jspPage.getHeader();
		header.addLeftMenu("TFrmVineLinkReg", "下游商家管理");
        header.addLeftMenu("TFrmVineLinkReg.detail", "互联卡详情");
		header.setPageTitle("设置品牌授权");
        // Reads the card number from the brand-sharing buffer, which differs from the detail
        // buffer the other per-card pages use.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.setShareBrand")) {
            jspPage.addScriptFile("js/base/TFrmCusInfo_setShareBrand.js");
            String cardNo = jspPage.getValue(buff, "cardNo");
            // The script styles every block114 row and its span; page_main is the included
            // script's entry call.
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.println("$('.block114').css({'padding':'0.375em','background-color':'#f8f8f8','border-bottom':'1px solid #bbbbbb'});");
                html.println("$('.block114 span').css({'width':'80%','height':'0.9375em','display':'inline-table'});");
            });

            if ("".equals(cardNo)) {
                jspPage.setMessage("互联卡号不允许为空！");
                return jspPage;
            }
            ServiceSign svr = CrmServices.TAppCusShareBrand.getAccredit.callLocal(this,
                    DataRow.of("LinkCard_", cardNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIGroupBox box = new UIGroupBox(jspPage.getContent());

            // One block per brand: the checkbox value is the brand name, and it starts checked
            // when Accredit_ is true.
            while (dataOut.fetch()) {
                Block114 b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Brand_"));
                b114.getCheckBox().setValue(dataOut.getString("Brand_"));
                if (dataOut.getBoolean("Accredit_")) {
                    b114.getCheckBox().setChecked(true);
                }

                // Ids like brand1, brand2 come from the 1-based record number and pair each
                // checkbox with its label box.
                String checkBoxID = "brand" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText("授权");
            }

			// 侧边栏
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
     * Lists product classes with authorization checkboxes, and for authorized classes adds up and
     * down links that swap order through moveClass.
     */
    public IPage setShareClass() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmVineLinkReg", "下游商家管理");
        header.setPageTitle("设置授权大类");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("授权下游可见的大类");
		section.addLine("大类显示顺序可点击上移与下移链接对大类进行排序");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.setShareClass")) {
            jspPage.addScriptFile("js/TFrmVineLinkReg_setShareClass.js");
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.println("$('.block114').css({'padding':'0.375em','background-color':'#f8f8f8','border-bottom':'1px solid #bbbbbb'});");
                html.println("$('.block114 span').css({'width':'80%','height':'0.9375em','display':'inline-table'});");
                html.println("$('.upDown').css({'padding-left':'0.7em'});");
            });

            // Called with an empty dataset, so the class list is not tied to a card.
            ServiceSign svr = CrmServices.TAppCusShareBrand.getClassAccredit.callLocal(this, new DataSet());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIGroupBox box = new UIGroupBox(jspPage.getContent());

            // Checkbox value is the class name; the box starts checked when Authorize_ is true.
            while (dataOut.fetch()) {
                Block114 b114 = new Block114(box);
                b114.getLabel().setText(dataOut.getString("Class1_"));
                b114.getCheckBox().setValue(dataOut.getString("Class1_"));
                if (dataOut.getBoolean("Authorize_")) {
                    b114.getCheckBox().setChecked(true);
                }

                // Ids like Class1, Class2 follow the 1-based record number so each label targets
                // its own checkbox.
                String checkBoxID = "Class" + dataOut.recNo();
                b114.getCheckBox().setId(checkBoxID);
                b114.getLabelBox().setForid(checkBoxID);
                b114.getLabelBox().setText("授权");

                // Move links appear only on authorized classes; unauthorized ones show just the
                // checkbox label.
                if (dataOut.getBoolean("Authorize_")) {
                    // 上移目标为前一条记录，首条记录则为自身
                    int recNo = dataOut.recNo() - 1;
                    // recNo() is 1-based, so recNo() - 1 is this row's list index and one less is
                    // the previous row; e.g. record 3 gives index 2, then 1. Record 1 gives 0 and
                    // stays 0, pointing at itself.
                    if (recNo > 0) {
                        recNo -= 1;
                    }
                    // The target class name is read from the records list by index, leaving the
                    // dataset's current row unchanged.
                    String moveGroup = dataOut.records().get(recNo).getString("Class1_");
                    UrlRecord url1 = new UrlRecord();
                    url1.setSite("TFrmVineLinkReg.moveClass");
                    url1.putParam("tarClass", moveGroup);
                    url1.putParam("srcClass", dataOut.getString("Class1_"));
                    String up = "<a class='upDown' href='" + url1.getUrl() + "'>上移</a>";
                    UrlRecord url2 = new UrlRecord();
                    // 下移目标为后一条记录，末条记录则为自身
                    recNo = dataOut.recNo();
                    // The 1-based record number equals the next row's index; on the last row it
                    // would be past the end, so it steps back to the row itself, e.g. size 5 and
                    // record 5 give index 4.
                    if (recNo == dataOut.size()) {
                        recNo -= 1;
                    }  
                    // Down target is the next row's class, or this row's own class on the last
                    // record.
                    moveGroup = dataOut.records().get(recNo).getString("Class1_");
					url2.setSite("TFrmVineLinkReg.moveClass");
                    url2.putParam("tarClass", moveGroup);
					url2.putParam("srcClass", dataOut.getString("Class1_"));
                    String down = "<a class='upDown' href='" + url2.getUrl() + "'>下移</a>";
                    // Both links are HTML appended to the label text next to the word for
                    // authorize.
                    b114.getLabelBox().setText("授权" + up + down);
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

    // 更新大类授权与否
    public void saveClassInfo() throws IOException {
        // Answers an asynchronous request by writing straight to the response instead of returning
        // a page.
        PrintWriter out = this.getResponse().getWriter();
        Map<String, Object> result = new HashMap<>();

        // Opens the class-sharing buffer that the setShareClass page uses.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.setShareClass")) {
            String class1 = getRequest().getParameter("class1");
            // An empty class name gets a JSON object with a msg field; the other outcomes below
            // write plain text.
            if ("".equals(class1)) {
                result.put("msg", "授权大类不允许为空！");
                out.print(new Gson().toJson(result));
                return;
            }

            // Only the exact string "true" authorizes; any other value, including a missing
            // parameter, revokes.
            boolean accredit = "true".equals(getRequest().getParameter("accredit"));
            ServiceSign svr = CrmServices.TAppCusShareBrand.setClassAccredit.callLocal(this,
                    DataRow.of("Class1_", class1, "Accredit_", accredit));
            if (svr.isFail()) {
                out.print(svr.dataOut().message());
            } else {
                // The class name is HTML-escaped before it goes into the response text.
                out.print(String.format("【%s】 %s！", escapeHtml(class1), accredit ? "授权成功" : "已取消授权"));
            }
        }
    }

    /**
     * Escapes the five HTML special characters; null passes through as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again, e.g. "A<B" becomes "A&lt;B", not "A&amp;lt;B".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // 移动大类顺序
    public IPage moveClass() {
		// Swaps the order of two classes chosen by the up and down links, then redirects to the
		// class page with the result in its buffer.
		try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVineLinkReg.setShareClass")) {
			String srcClass = getRequest().getParameter("srcClass");
			String tarClass = getRequest().getParameter("tarClass");

			// Source and target come straight from the link parameters; when both are the same
			// class (first row up, last row down) the service receives the same name twice.
			ServiceSign svr = CrmServices.TAppCusShareBrand.moveClass.callLocal(this,
					DataRow.of("SrcClass", srcClass, "TarClass", tarClass));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "移动成功！");
            }
            
			// The class page reads this buffer's msg and clears it after showing it once.
			return new RedirectPage(this, "TFrmVineLinkReg.setShareClass");
		}
    }

    /**
     * Queues an Excel export of the list; the export link built by execute supplies the service id
     * and export key in the request.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .headIn("original", Original.CSP.ordinal())
                .export("TFrmVineLinkReg", "TFrmVineLinkReg.export");
    }

    /**
     * Builds the area choices used by the search and the move form: a "*" entry for all areas plus
     * each area code mapped to itself.
     */
    private Map<String, String> getCusArea() throws WorkingException {
        Map<String, String> items = new TreeMap<>();
        // TreeMap keeps keys in natural string order, so options are sorted by code, and a
        // repeated area code keeps a single entry.
        items.put("*", "所有地区");
        // A failed lookup throws WorkingException with the service message, which propagates out
        // of execute or moveCusArea.
        ServiceSign svr = AdminServices.TAppLinkCard.GetAreaList.callLocal(this, new DataSet());
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        // Each area code is used as both key and label, since the service returns only Code_.
        while (dataOut.fetch()) {
            String area = dataOut.getString("Code_");
            items.put(area, area);
        }
        return items;
    }

    /**
     * Queues an Excel export from the not-logged-in customer download service.
     */
    public IPage exportCusNotLogin() throws WorkingException {
        return new ExportExcelQueue(this, AdminServices.TAppLinkCard.downloadCusNotLogin)
                .export("TFrmVineLinkReg", "TFrmVineLinkReg.exportCusNotLogin");
    }

    /**
     * Queues an Excel export from the client-usage customer download service.
     */
    public IPage exportCusUseClient() throws WorkingException {
        return new ExportExcelQueue(this, AdminServices.TAppLinkCard.downloadCusUseClient)
                .export("TFrmVineLinkReg", "TFrmVineLinkReg.exportCusUseClient");
    }

    /**
     * Routes a function id to the base form's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Plugin contract discovered by execute through PluginsFactory; each implementation can add
     * export links to the list's export section.
     */
    public interface TFrmVineLinkReg_executeImpl extends PluginsImpl {
        /**
         * Called once per plugin while the list page is built, after the form's own export link
         * has been added.
         */
        public abstract void execute_attachExportSheetUrl(UISheetExportUrl section);
    }
}
