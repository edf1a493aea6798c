/*
 * Web form over a shop's member equipment records. execute lists members with an equipment count,
 * list shows one member's items, auditList shows the shop's items for review, and audit shows one
 * item and submits its reward points. Each page sends the current corp number, plus its search or
 * key values, to a DiaoyouServices.SvrMaterial service and renders the returned DataSet in a grid
 * or form. The pages hand keys to each other through URL parameters: execute passes userCode to
 * list, and list and auditList pass userCode and materialId to audit. Each page also uses a
 * per-user MemoryBuffer, keyed by the page name, that carries a message shown once and then
 * cleared.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.mall.DiaoyouServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so state such as the name set
 * by setName is not shared between requests.
 */
@Webform(module = "Crm", name = "会员装备统计", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipMaterial extends CustomForm {

    /**
     * Nine category names shared by list and auditList as search options, where each option's key
     * equals its label; the blank option added before them means no category filter.
     */
    private static final List<String> list = new ArrayList<>();

    static {
        list.add("钓竿类");
        list.add("渔轮类");
        list.add("浮漂类");
        list.add("竿包类");
        list.add("服装类");
        list.add("配件类");
        list.add("钓箱类");
        list.add("装备类");
        list.add("其他类");
    }

    /**
     * Shop-wide summary page: one grid row per member from getShopMaterials, each linking to that
     * member's equipment list.
     */
    @Override
    public IPage execute() {
        setName("会员装备统计");
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会员装备统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("会员装备统计");
        section1.addLine("查看当前帐套下所有会员的装备列表");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl()
                .setName("待审核装备列表")
                .setSite("FrmVipMaterial.auditList");

        // Buffer key is the user code plus the page name, so each user keeps separate saved search
        // values for each page; try-with-resources closes it when the page is built or an early
        // return leaves the block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmVipMaterial"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipMaterial");
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // readAll must run before search.current() is copied, or headIn would carry only the
            // shop number and no search text.
            search.readAll();
            // shop_no_ is set first and the search fields are copied in after it; the search form
            // has no shop_no_ field, so the corp number reaches the service unchanged.
            DataRow headIn = DataRow.of("shop_no_", getCorpNo());
            headIn.copyValues(search.current());

            var svr = DiaoyouServices.SvrMaterial.getShopMaterials.callLocal(this, headIn);
            // On failure the page returns with only the service message, and no grid is built.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "会员名称", "Name_", 3);
            StringField col2 = new StringField(grid, "手机号码", "Mobile_", 3);
            StringField col3 = new StringField(grid, "装备数量", "number_", 3);
            OperaField col4 = new OperaField(grid);
            col4.setShortName("");
            // Each row links to FrmVipMaterial.list with that row's Code_ as userCode, which list
            // reads back through getValue.
            col4.createUrl((record, url) -> {
                url.setSite("FrmVipMaterial.list");
                url.putParam("userCode", record.getString("Code_"));
            });
            // Explicit line layout is set only for phone clients; first line shows index, name and
            // link, and a second table line shows mobile and count.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col4);
                grid.addLine().addItem(col2, col3).setTable(true);
            }

            // Message left in the buffer by an earlier request is shown once and then blanked, so
            // it does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Equipment of one member, identified by userCode, filtered by category, text and the
     * self-built flag.
     */
    public IPage list() {
        setName("会员装备列表");
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会员装备列表");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("会员装备说明");
        section1.addLine("1、装备价格指的是用户装备登记时的价格");

        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("积分来源方式");
        section2.addLine("A、钓友自己登记");
        section2.addLine("B、扫防伪码登记");
        section2.addLine("C、用户购买商品下单，商家出库后系统自动登记");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmVipMaterial.list"})) {
            String userCode = jspPage.getValue(buff, "userCode");
            // Without a member code there is nothing to query, so the page returns with only the
            // help sections and this message.
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage("钓友代码不允许为空");
                return jspPage;
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipMaterial.list");

            // First option has key "" for all categories; the forEach then adds the nine entries
            // of list in insertion order.
            OptionField fdClass = new OptionField(search, "选择大类", "category_").put("", "全部大类");
            list.forEach(k -> {
                fdClass.put(k, k);
            });
            new StringField(search, "查询条件", "SearchText_");
            new BooleanField(search, "只显示自建商品", "self_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            // Member code is fixed before the search values are copied, so a search field cannot
            // drop the user filter unless it also uses user_code_.
            DataRow headIn = DataRow.of("shop_no_", getCorpNo(), "user_code_", userCode);
            headIn.copyValues(search.current());

            var svr = DiaoyouServices.SvrMaterial.listUserMaterials.callLocal(this, headIn);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "类别", "category_", 3);
            StringField col2 = new StringField(grid, "品名规格", "part_code_", 12);
            // Description and spec are HTML-escaped before being placed in markup, because this
            // renderer writes raw HTML; for example a desc of "A<B" is printed as "A&lt;B".
            col2.createText((record, html) -> {
                String desc = escapeHtml(record.getString("desc_"));
                String spec = escapeHtml(record.getString("spec_"));
                String partCode = record.getString("part_code_");
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("part_code_"));
                url.setTarget("_blank");
                // Spec gets its colour wrapper only when non-empty, so an item without a spec adds
                // no empty font tag.
                if (!"".equals(spec))
                    spec = String.format("<font style=\"color: #203346;\">%s</font>", spec);
                // Without a part code the text is plain; otherwise the description links to
                // PartInfo with code set to the part code and opens in a new tab.
                if (Utils.isEmpty(partCode))
                    html.println("%s  %s", desc, spec);
                else
                    html.println("<a href=\"%s\" target=\"%s\">%s</a>  %s", url.getUrl(), url.getTarget(), desc, spec);
            });
            DoubleField col3 = new DoubleField(grid, "价格", "price_", 4);
            BooleanField col4 = new BooleanField(grid, "自建", "self_", 3);
            BooleanField col5 = new BooleanField(grid, "审核否", "final_", 3);
            StringField col6 = new StringField(grid, "奖励积分", "integral_", 3);
            StringField col7 = new StringField(grid, "备注", "remark_", 5);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");

            // Only self-built rows (self_ true) get a link to audit, carrying user_code_ as
            // userCode and UID_ as materialId, the two values audit requires; other rows print an
            // empty cell.
            opera.createText((record, html) -> {
                boolean isSelf = record.getBoolean("self_");
                if (isSelf) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmVipMaterial.audit");
                    url.putParam("userCode", record.getString("user_code_"));
                    url.putParam("materialId", record.getString("UID_"));
                    html.print("<a href='%s'>内容</a>", url.getUrl());
                } else {
                    html.print("");
                }
            });

            // Phone layout puts index, name/spec and the link on the first line, then three
            // two-column table lines for the remaining fields.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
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
     * Shop-wide list from the auditList service, filtered only by category; it shares the
     * name/spec rendering and audit link with list and adds member name and mobile.
     */
    public IPage auditList() {
        setName("待审核装备列表");
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("待审核装备列表");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("待审核装备列表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmVipMaterial.auditList"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipMaterial.auditList");

            OptionField fdClass = new OptionField(search, "选择大类", "category_").put("", "全部大类");
            list.forEach(k -> {
                fdClass.put(k, k);
            });
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            DataRow headIn = DataRow.of("shop_no_", getCorpNo());
            headIn.copyValues(search.current());

            // Sends the shop number plus the category choice; a blank category_ comes from the
            // "all categories" option.
            var svr = DiaoyouServices.SvrMaterial.auditList.callLocal(this, headIn);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "会员名称", "Name_", 3);
            StringField col2 = new StringField(grid, "手机号码", "Mobile_", 3);
            StringField col3 = new StringField(grid, "类别", "category_", 3);
            StringField col4 = new StringField(grid, "品名规格", "part_code_", 12);
            col4.createText((record, html) -> {
                String desc = escapeHtml(record.getString("desc_"));
                String spec = escapeHtml(record.getString("spec_"));
                String partCode = record.getString("part_code_");
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("part_code_"));
                url.setTarget("_blank");
                if (!"".equals(spec))
                    spec = String.format("<font style=\"color: #203346;\">%s</font>", spec);
                if (Utils.isEmpty(partCode))
                    html.println("%s  %s", desc, spec);
                else
                    html.println("<a href=\"%s\" target=\"%s\">%s</a>  %s", url.getUrl(), url.getTarget(), desc, spec);
            });
            BooleanField col5 = new BooleanField(grid, "自建", "self_", 3);
            BooleanField col6 = new BooleanField(grid, "审核否", "final_", 3);
            StringField col7 = new StringField(grid, "奖励积分", "integral_", 3);
            StringField col8 = new StringField(grid, "备注", "remark_", 5);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createText((record, html) -> {
                boolean isSelf = record.getBoolean("self_");
                if (isSelf) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmVipMaterial.audit");
                    url.putParam("userCode", record.getString("user_code_"));
                    url.putParam("materialId", record.getString("UID_"));
                    html.print("<a href='%s'>内容</a>", url.getUrl());
                } else {
                    html.print("");
                }
            });

            // Phone layout covers all eight data columns, with remark alone on the last line since
            // the columns come in an odd count.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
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
     * Shows one equipment record read-only except its reward points, and on a save request sends
     * the entered points to the audit service and redirects back.
     */
    public IPage audit() {
        setName("确认装备积分");
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmVipMaterial.auditList", "待审核装备列表");
        header.setPageTitle("确认装备积分");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("1、修改会员积分并审核是否奖励");
        section1.addLine("2、装备积分允许最多赠送1000积分");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmVipMaterial.audit"})) {
            // Both keys are read through getValue with this page's buffer; a missing one stops the
            // page before any service call.
            String userCode = jspPage.getValue(buff, "userCode");
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage("钓友代码不允许为空");
                return jspPage;
            }

            String materialId = jspPage.getValue(buff, "materialId");
            if (Utils.isEmpty(materialId)) {
                jspPage.setMessage("装备Id不允许为空");
                return jspPage;
            }

            DataRow headIn = DataRow.of("shop_no_", getCorpNo(), "user_code_", userCode, "UID_", materialId);
            // The detail service's head row supplies every value shown in the form below.
            var svr = DiaoyouServices.SvrMaterial.detail.callLocal(this, headIn);
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataRow row = svr.dataOut().head();

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmVipMaterial.audit");
            // Form values come from the service row, so the fields show the stored record rather
            // than request input.
            form.current().copyValues(row);

            new StringField(form, "类别", "category_").setReadonly(true);
            new StringField(form, "品名", "desc_").setReadonly(true);
            new StringField(form, "规格", "spec_").setReadonly(true);
            new BooleanField(form, "自建", "self_").setReadonly(true);
            new BooleanField(form, "审核否", "final_").setReadonly(true);
            // Reward points is the only field without setReadonly, so it is the one value the user
            // edits.
            new StringField(form, "奖励积分", "integral_");
            new StringField(form, "备注", "remark_").setReadonly(true);
            new StringField(form, "来源单号", "order_sn_").setReadonly(true);
            form.readAll();
            // Footer button calls submitForm with this form's id and 'save'; the branch below acts
            // only when the request parameter opera equals "save".
            jspPage.getFooter().addButton("审核", String.format("javascript:submitForm('%s','save')", form.getId()));

            String opera = getRequest().getParameter("opera");
            if ("save".equals(opera)) {
                // Points come straight from the request parameter integral_, not from
                // form.current(), alongside the same shop, user and material keys used for the
                // detail call.
                DataRow headIn2 = DataRow.of("shop_no_", getCorpNo(), "user_code_", userCode, "UID_", materialId, "integral_", getRequest().getParameter("integral_"));
                var svr2 = DiaoyouServices.SvrMaterial.audit.callLocal(this, headIn2);
                if (svr2.isFail())
                    return jspPage.setMessage(svr2.message());
                // Message is stored before redirecting, so the reloaded audit page displays it
                // once through the buffer check below.
                buff.setValue("msg", "修改成功");
                // The redirect URL names no parameters; on reload userCode and materialId are read
                // again through getValue with this page's buffer.
                return new RedirectPage(this, "FrmVipMaterial.audit");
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
     * Replaces the five HTML-special characters with entities and copies every other char as is;
     * null returns null and an empty string returns empty. For example, Tom's "rod" becomes
     * Tom&#39;s &quot;rod&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        // Capacity starts at the input length; entities only lengthen the output, so the builder
        // grows as needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Hands every function id unchanged to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
