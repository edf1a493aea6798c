/*
 * Builds two report pages for a shop: a summary of member points and, for one member, a list of
 * point records. Both pages follow one flow. They set the header and toolbar help, open a per-user
 * MemoryBuffer and build a search form on it. Then they copy the form values onto a header row
 * that carries the current corp number, call a local service, and show the returned DataSet in a
 * grid. Each summary row links to list() with that row's Code_ as the userCode parameter, and
 * list() reads it back through its own buffer and requires it to be non-empty.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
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

@Webform(module = "Crm", name = "钓友积分统计", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipIntegral extends CustomForm {

    @Override
    public IPage execute() {
        setName("钓友积分统计");
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("钓友积分统计");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询最近7天的钓友积分统计");

        // The buffer is keyed by user code and this form's name, so saved search values and
        // messages are kept per user and per page; try-with-resources closes it on every exit,
        // including the early return when the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipIntegral")) {
            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipIntegral");
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // This must run before search.current() is copied below, since that row is what the
            // service receives as its filter.
            search.readAll();

            // 调用服务
            var headIn = DataRow.of("shop_no_", getCorpNo());
            headIn.copyValues(search.current());
            ServiceSign signIn = DiaoyouServices.SvrCollect.loadIntegral.callLocal(this, headIn);
            // On failure the service message is shown instead, and no grid is built.
            if (signIn.isFail()) {
                return jspPage.setMessage(signIn.message());
            }
            DataSet dataOut = signIn.dataOut();
            // Sorts by available points, highest first: a member with a balance of 120 is listed
            // before one with 80.
            dataOut.setSort(new String[]{"integral_balance_ desc"});

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "会员名称", "Name_", 3);
            StringField col2 = new StringField(grid, "手机号码", "Mobile_", 3);
            StringField col3 = new StringField(grid, "积分收入", "integral_income_", 3);
            StringField col4 = new StringField(grid, "积分消费", "integral_expend_", 3);
            StringField col5 = new StringField(grid, "可用积分", "integral_balance_", 3);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's action link opens the detail page for that member, passing the row's
            // Code_ as userCode.
            opera.createUrl((record1, url) -> {
                url.setSite("FrmVipIntegral.list");
                url.putParam("userCode", record1.getString("Code_"));
            });

            // On phones the columns are regrouped into three lines: index, name and action; then
            // mobile and income; then expense and balance.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
            // 内存缓存
            String msg = jspPage.getValue(buff, "msg");
            // A message stored under "msg" is shown once and then blanked, so it does not appear
            // again on the next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 积分明细
    public IPage list() {
        setName("会员登录明细");
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmVipIntegral", "钓友积分统计");
        header.setPageTitle("会员登录明细");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("会员登录明细");

        // Uses its own buffer key, separate from the summary page, so the two pages keep their
        // search values apart.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipIntegral.list")) {
            // 从缓存中取得用户代码
            String userCode = jspPage.getValue(buff, "userCode");

            // Without a member code the query is not run, and the page returns at once with the
            // message.
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage("钓友代码不允许为空");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipIntegral.list");
            // The empty key stands for all categories, and the other options are CollectCategory's
            // constants.
            new OptionField(search, "积分类型", "category_").put("", "全部").copyValues(CollectCategory.values());
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 调用服务
            var headIn = DataRow.of("user_code_", userCode, "shop_no_", getCorpNo());
            headIn.copyValues(search.current());

            ServiceSign signIn = DiaoyouServices.SvrCollect.list.callLocal(this, headIn);
            if (signIn.isFail()) {
                return jspPage.setMessage(signIn.message());
            }
            DataSet dataOut = signIn.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "时间", "create_time_", 6);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "备注", "remark_", 4);
            StringField col3 = new StringField(grid, "积分", "integral_", 4);
            StringField col4 = new StringField(grid, "订单", "order_sn_", 6);

            // Phone layout: index and time on one line, remark and points on the next, and the
            // order on its own.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
            // 内存缓存
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The values offered in the points type filter, after the empty "all" option.
     */
    enum CollectCategory {
        得到, 使用
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
