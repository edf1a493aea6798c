/*
 * Shows a report of member logins over a date range, with a drill-down to each member's individual
 * logins. execute builds a search form whose date range defaults to the last seven days, sends the
 * search row to the local SvrLoginHistory.search service and lists one row per member with a link
 * to list. list receives userCode, dateFrom and dateTo, refuses to run if any is empty, then calls
 * SvrLoginHistory.list for that member and range. Both pages keep their values in a MemoryBuffer
 * keyed by user and page, show any pending "msg" once, and stack their columns for phone clients.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.mall.DiaoyouServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 会员登录历史
 */
@Webform(module = "Crm", name = "会员登录历史", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipLoginHistory extends CustomForm {
    @Override
    public IPage execute() {
        // 定义页面对象
        UICustomPage jspPage = new UICustomPage(this);
        // 定义工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询最近7天的会员登录历史");

        // The buffer is keyed by the current user code and this page name. Try-with-resources
        // closes it on every path, including the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipLoginHistory")) {

            // 定义查询区域（用于进行查询描述）
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipLoginHistory");

            DateField fdDateFrom = new DateField(search, "起始时间", "date_from_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The default start is today minus seven days; on the 10th of a month it is the 3rd.
            // The end date defaults to today.
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -7));

            DateField fdDateTo = new DateField(search, "截止时间", "date_to_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "查询条件", "SearchText_");

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // Runs after all fields are declared, so that submitted values are read into
            // search.current() for each of them before that row is sent to the service.
            search.readAll();

            // 访问后台服务
            ServiceSign svr = DiaoyouServices.SvrLoginHistory.search.callLocal(this, search.current());
            // On failure the page carries only the service message and no grid is built.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 取得服务返回的结果
            DataSet dataOut = svr.dataOut();

            // 输出报表内容区域（数据表格）
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "会员名称", "Name_", 3);
            StringField col2 = new StringField(grid, "手机号码", "Mobile_", 3);
            StringField col3 = new StringField(grid, "登录次数", "number_", 3);

            OperaField col4 = new OperaField(grid);
            col4.setShortName("");
            // Each row's link passes its own Code_ along with the range currently in the search
            // row. list rejects the request if any of these three values is empty.
            col4.createUrl((record, url) -> {
                url.setSite("FrmVipLoginHistory.list");
                url.putParam("userCode", record.getString("Code_"));
                url.putParam("dateFrom", search.current().getString("date_from_"));
                url.putParam("dateTo", search.current().getString("date_to_"));
            });

            // 手机端版面布局
            if (getClient().isPhone()) {
                // Phone clients get two stacked lines instead of one wide row: name with the link,
                // then mobile and login count as a small table.
                grid.addLine().addItem(it, col1, col4);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // The message is shown, then reset to an empty string in the buffer so it does not
            // reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        // 返回完成报表内容后的页面
        return jspPage;
    }

    /**
     * Detail page reached from the links in execute. It validates its three parameters first, so a
     * bare visit without a link only shows an error message.
     */
    public IPage list() {
        // 设置本次执行业务逻辑的 Title 名称
        this.setName("会员登录明细");

        // 定义页面对象
        UICustomPage jspPage = new UICustomPage(this);

        // 输出当前页面的顶级 Title 名称
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmVipLoginHistory", "会员登录历史");
        header.setPageTitle("会员登录明细");

        // 定义工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("会员登录明细");

        // This buffer uses a different key than the one in execute, so the two pages do not share
        // stored values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipLoginHistory.list")) {
            String userCode = jspPage.getValue(buff, "userCode");
            // The checks run in order and stop at the first empty value, before any search form is
            // built or any service is called.
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage("钓友代码不允许为空");
                return jspPage;
            }

            String dateFrom = jspPage.getValue(buff, "dateFrom");
            if (Utils.isEmpty(dateFrom)) {
                jspPage.setMessage("起始时间不允许为空");
                return jspPage;
            }

            String dateTo = jspPage.getValue(buff, "dateTo");
            if (Utils.isEmpty(dateTo)) {
                jspPage.setMessage("截止时间不允许为空");
                return jspPage;
            }

            // 定义查询区域（用于进行查询描述）
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipLoginHistory.list");

            DateField fdDateFrom = new DateField(search, "起始时间", "date_from_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The date fields are prefilled from the values that came with the link rather than
            // defaulting to the last seven days.
            search.current().setValue(fdDateFrom.getField(), dateFrom);

            DateField fdDateTo = new DateField(search, "截止时间", "date_to_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), dateTo);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // 访问后台服务
            DataRow headIn = DataRow.of("user_code_", userCode);
            // The request starts with user_code_ and then takes the search row's fields, so the
            // service receives the member code together with date_from_ and date_to_.
            headIn.copyValues(search.current());

            ServiceSign svr = DiaoyouServices.SvrLoginHistory.list.callLocal(this, headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 取得服务返回的结果
            DataSet dataOut = svr.dataOut();

            // 输出报表内容区域（数据表格）
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "会员名称", "Name_", 4);
            StringField col2 = new StringField(grid, "手机号码", "Mobile_", 6);
            // Fixed-format values such as mobile numbers and timestamps are centred; the other
            // columns keep the grid's default alignment.
            col2.setAlign("center");
            StringField col3 = new StringField(grid, "IP地址", "clientIP_", 5);
            StringField col4 = new StringField(grid, "国家", "Country_", 4);
            StringField col5 = new StringField(grid, "省份", "Region_", 4);
            StringField col6 = new StringField(grid, "城市", "City_", 4);
            StringField col7 = new StringField(grid, "运行商", "Isp_", 4);
            StringField col8 = new StringField(grid, "登录时间", "LoginTime_", 6);
            col8.setAlign("center");
            StringField col9 = new StringField(grid, "退出时间", "LogoutTime_", 6);
            col9.setAlign("center");

            // 手机端版面布局
            if (getClient().isPhone()) {
                // On phones the nine columns are split into six lines, and each login time sits on
                // its own line.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            // The same show-once message handling as in execute, applied to this page's own
            // buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is passed to the base class's default dispatch.
        return super.callDefault(funcId);
    }

}
