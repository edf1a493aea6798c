/*
 * Renders a member-card picker for one customer group. The previous page, title, customer code,
 * select target and any pending message are read through a per-user memory buffer. A search form
 * with text, record-limit and handler fields feeds the TAppVipCard.Search service. Results show as
 * stacked chunks on phones or as a grid elsewhere, and each record links to the select target with
 * cardNo set to its Code_. Footer and toolbar links lead to adding a card, going back, and the
 * customer group pages.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * Prototype scope makes Spring build a new form instance on each lookup, so instance fields are
 * not shared between lookups.
 */
@Webform(module = "my", name = "选择会员", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SelectVipCard extends CustomForm {

    @Override
    public IPage execute() throws DataValidateException {
        var jspPage = new UICustomPage(this);
        // The buffer is keyed by user code and this form name. Try-with-resources closes it on
        // every exit, including the early return after a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectVipCard")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            var header = jspPage.getHeader();
            // Becomes the target of the Back button in the footer.
            String proirPage = jspPage.getValue(buff, "proirPage");

            String selectTitle = jspPage.getValue(buff, "selectTitle");
            header.setPageTitle(selectTitle);

            String cusCode = jspPage.getValue(buff, "cusCode");
            // An empty cusCode stops the page with DataValidateException before any query runs.
            // The search, the add link and the toolbar link all need it.
            DataValidateException.stopRun("缓存出错，客户代码不允许为空！", "".equals(cusCode));
            //当前客户分组信息
            var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Short name of the customer group, used as the cusName page value and as the caption
            // of the toolbar link below.
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            jspPage.add("cusName", cusName);

            var footer = jspPage.getFooter();
            String selectTarget = jspPage.getValue(buff, "selectTarget");
            var link = new UrlRecord();
            // The Add button opens TFrmVipCard.append with the same cusCode and selectTarget this
            // page received.
            link.setSite("TFrmVipCard.append");
            link.putParam("cusCode", cusCode);
            link.putParam("selectTarget", selectTarget);
            footer.addButton("增加", link.getUrl());

            footer.addButton("返回", proirPage);
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("SelectVipCard").dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 查询条款
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_").autofocus(true)
                    .maxRecord("MaxRecord_"));
            search.addBlock(style.getCodeName("经手人员", "AppUser_", DialogConfig.showsalesmanDialog())
                    .placeholder("请点击获取经手人员"));
            // The default limit of 500 records is set before loadConfig and readAll, so values
            // loaded or posted afterwards can replace it.
            search.dataRow().setValue("MaxRecord_", 500);

            search.loadConfig(this);

            search.readAll(this.getRequest(), "submit");

            // Service input is the fixed CusCode_, a Status_ of -2 and the record limit.
            // copyValues runs last, so a search field with the same name overwrites what is set
            // here.
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("Status_", -2);
            headIn.setValue("MaxRecord_", search.dataRow().getInt("MaxRecord_"));
            headIn.copyValues(search.dataRow());
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, headIn);
            // On a failed search only the service message is shown, and the list, toolbar and
            // buffered msg are skipped.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                //会员简称  选择
                var block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                // The lambda reads Code_ from whatever record dataOut is on when it runs, so each
                // link belongs to the record being drawn.
                block11.slot1(chunkStyle.getString2("会员简称", "Name_").url(() -> {
                    var urlRec = new UrlRecord();
                    urlRec.setSite("VipInfo");
                    urlRec.putParam("code", dataOut.getString("Code_"));
                    return urlRec.getUrl();
                }).hideTitle(true));
                block11.slot2(chunkStyle.getOpera(() -> {
                    var urlRec = new UrlRecord();
                    // For selectTarget TFrmX.pick and card V001 this builds
                    // TFrmX.pick?cardNo=V001, with the target first passed through hrefOf.
                    urlRec.setSite(String.format("%s?cardNo=%s", hrefOf(selectTarget), dataOut.getString("Code_")));
                    return urlRec.getUrl();
                }).text("选择"));

                //手机号码
                var block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("手机号码", "Phone_"));

                //会员可用分
                var block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowNumber("可用分", "EffectValues_"));
            } else {
                // 创建表格对象
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 以下列的顺序则为表格的顺序
                new ItField(grid);
                // 操作
                var opera = new OperaField(grid).setShortName("");
                // Builds the same select link as the phone layout, but the target and the card
                // code both pass through escapeHtml before going inside the href attribute.
                opera.createText((ds, html) -> {
                    html.print("<a href=\"%s?cardNo=%s\">选择</a>", escapeHtml(hrefOf(selectTarget)),
                            escapeHtml(ds.getString("Code_")));
                });

                //会员名称
                var col1 = new VipField(grid, "会员名称", "Code_", "Name_");
                col1.setShortName("");

                //电话
                new StringField(grid, "手机号码", "Phone_", 6);

                //会员状态
                var col2 = new RadioField(grid, "状态", "Status_", 3);
                col2.setAlign("center");
                col2.add("未使用", "已使用", "已停用");

                //优惠方式
                var col3 = new RadioField(grid, "优惠方式", "DisAcountType_", 4);
                col3.setAlign("center");
                col3.add("积分优惠", "打折优惠");
                //折扣率
                new DoubleField(grid, "打折率", "Discount_", 3);

                //可用分
                new DoubleField(grid, "可用分", "EffectValues_", 4);

                //应收账款
                var col5 = new DoubleField(grid, "应收账款", "EndAmount_");
                // Links to the card's receivable detail with monthFrom and monthTo both set to the
                // current year-month, so a single month is covered.
                col5.createUrl((ds, url) -> {
                    url.setSite("TFrmCheckVipAR.getDetailByCard");
                    url.putParam("monthFrom", new Datetime().getYearMonth());
                    url.putParam("monthTo", new Datetime().getYearMonth());
                    url.putParam("cardNo", ds.getString("Code_"));
                });
            }

            // 创建工具栏
            var toolbar = jspPage.getToolBar(this);
            var help = new UISheetHelp(toolbar);
            help.addLine("当前页面用于零售客户组下的会员收款单，应收调整单登记");

            var section1 = new UISheetUrl(toolbar);
            section1.setCaption("客户分组");
            var url = section1.addUrl();
            url.setName(cusName);
            url.setSite("TFrmCusInfo1.modify");
            url.putParam("code", cusCode);

            var section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("会员管理").setSite("TFrmCusInfo1");

            // A message left in the buffer under msg is shown once. Writing an empty string back
            // keeps it from showing again on the next visit.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清空错误信息
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String hrefOf(String target) {
        String value = target == null ? "" : target;
        int colon = value.indexOf(':');
        if (colon >= 0) {
            String head = value.substring(0, colon);
            boolean hasScheme = head.chars().noneMatch(c -> c == '/' || c == '?' || c == '#');
            String scheme = head.trim().toLowerCase();
            if (hasScheme && !"http".equals(scheme) && !"https".equals(scheme))
                value = "./" + value;
        }
        return value;
    }

    /**
     * & is replaced first so the entities added by later steps are not escaped again. For example
     * a&<b becomes a&amp;&lt;b, and null gives an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Delegates function-code calls to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
