/*
 * Builds a customer birthday report page. A search form for keyword, birthday date range, remark
 * and usage status is given defaults, then overwritten by the submitted request, then checked so
 * the start date is not after the end date. The form is then passed to the birthday search
 * service. The result set is shown as stacked blocks on phones or as a two-line grid elsewhere,
 * and the toolbar gets two export links that carry the service's export key. export and
 * exportAllCusBirthday are the targets of those links and hand the work to an Excel export queue.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

// 生日名单
@Webform(module = "Crm", name = "客户生日提醒", group = MenuGroupEnum.管理报表)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-03-15")
public class TFrmCusBirthday extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // The per-user buffer is opened in try-with-resources so it is closed on every return
        // path, including the early validation and service-failure returns; it is only read at the
        // end for a pending message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusBirthday")) {
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("注：查询时，开始日期与结束日期必须为同一个月");
            // 设置查询条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form writes into this row, and the whole row is later handed to the service, so
            // every field added below becomes a service parameter.
            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);
            {
                var style = search.defaultStyle();
                search.addBlock(style.getSearchTextButton().field("SearchText_"));
                // 模板
                int display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                if (!isPhone()) {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }
                // 查询时，开始日期与结束日期必须为同一个月
                // 开始日期
                search.addBlock(style.getDate("生日起始", "BeginDate_").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(display);
                // The default range runs from today to the end of the current month, e.g. on the
                // 10th of a 30-day month it is the 10th through the 30th; these are set before the
                // request is read, so submitted values replace them.
                search.dataRow().setValue("BeginDate_", new Datetime().getDate());
                // 结束时间
                search.addBlock(style.getDate("生日截止", "EndDate_").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).display(display);
                search.dataRow().setValue("EndDate_", new Datetime().toMonthEof().getDate());
                // 添加备注
                search.addBlock(style.getString("备注查询", "Remark_").autofocus(true)).display(display);
                // 添加使用状态
                Map<String, String> disableMap = new LinkedHashMap<>();
                // LinkedHashMap keeps insertion order so "in use" is listed before "disabled"; the
                // default "0" limits results to customers in use.
                disableMap.put("0","使用中");
                disableMap.put("1","已停用");
                search.addBlock(style.getString("使用状态", "Disable_").toMap(disableMap)).display(display);
                search.dataRow().setValue("Disable_","0");
            }

            {   // 读取配置信息，之后点击检索按钮提交
                search.loadConfig(this);
                // readAll runs after the defaults are set so values from the submitted request
                // take their place; the "submit" name ties reading to the search button.
                search.readAll(getRequest(), "submit");
                String beginDate_ = search.dataRow().getString("BeginDate_");
                String endDate_ = search.dataRow().getString("EndDate_");
                // Zero-padded yyyy-MM-dd strings sort in date order, so a plain string comparison
                // detects a start after the end; returning here skips the service call entirely.
                if(beginDate_.compareTo(endDate_) > 0)
                    return jspPage.setMessage("查询的起始时间不能大于结束时间!");
            }

            // On failure the service message is shown and no list or export links are built.
            ServiceSign svr = CrmServices.TAppCusInfo.Search_CusBirthday.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 手机站
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var blockStyle = chunk.defaultStyle();
                var block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The URL supplier reads dataOut's current record when each row is rendered, so
                // every row links to its own customer detail page, with this form's class name
                // passed as "url".
                block1.slot1(blockStyle.getString2("", "CusName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                    return url.getUrl();
                }));
                var block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString2("客户代码", "CusCode_"));
                block2.slot1(blockStyle.getString2("手机", "Mobile_"));
                block2.slot2(blockStyle.getString2("联系人", "Contact_"));
                var block3 = new VuiBlock3201(chunk);
                // Codes 0, 1 and 2 mean no reminder, solar-calendar reminder and lunar-calendar
                // reminder; the grid's radio column below lists the same three labels by position.
                block3.slot0(blockStyle.getString2("提醒类别", "ReminderType_").toMap(Map.of("0", "不提醒", "1", "公历提醒", "2", "农历提醒")));
                block3.slot1(blockStyle.getString2("出生日期(公历)", "BirthDay_"));
                block3.slot2(blockStyle.getString2("提醒日期(农历)", "ReminderBirthday_"));
                var block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString2("备注", "Remark_"));
                var block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString2("地址", "Address_"));
            } else {
                // 使用表格工具展现
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 设置列字段
                new ItField(grid);
                new StringField(grid, "客户代码", "CusCode_", 4);
                CusField col2 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                col2.setShortName("");
                col2.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName());
                });
                new StringField(grid, "联系人", "Contact_", 4);
                new StringField(grid, "手机", "Mobile_", 5);
                new DateField(grid, "出生日期(公历)", "BirthDay_").setWidth(6);
                var col5 = new RadioField(grid, "提醒类别", "ReminderType_", 4);
                col5.add(new String[]{"不提醒","公历提醒","农历提醒"});
                new StringField(grid, "提醒日期(农历)", "ReminderBirthday_", 6);
                new StringField(grid, "备注", "Remark_", 8);
                // 地址以合并列的方式显示在第二行
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank1");
                new StringField(line, "地址", "Address_");
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                jspPage.add("grid", grid);
            }
            if (dataOut.eof())
                jspPage.setMessage("检查结果：近期无客户生日名单");

            UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
            UrlRecord url1 = exportUrl.addUrl();
            url1.setName("导出XLS");
            url1.setSite("TFrmCusBirthday.export");
            // The single-search export reuses this search's service id and export key; the
            // all-birthdays link names a different service but carries the same export key.
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            UrlRecord url2 = exportUrl.addUrl();
            url2.setName("导出所有客户生日信息");
            url2.setSite("TFrmCusBirthday.exportAllCusBirthday");
            url2.putParam("service", CrmServices.TAppCusInfo.searchAllCusBirthDay.id());
            url2.putParam("exportKey", svr.getExportKey());

            // A one-shot message left in the user's buffer is shown once and then cleared so it
            // does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage export() throws WorkingException {
        // Both export methods queue an Excel export under this form's name and differ only in the
        // site string, which matches the links built in execute.
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.export("TFrmCusBirthday", "TFrmCusBirthday.export");
    }

    public IPage exportAllCusBirthday() throws WorkingException {
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.export("TFrmCusBirthday", "TFrmCusBirthday.exportAllCusBirthday");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the base class's default handling.
        return super.callDefault(funcId);
    }

}
