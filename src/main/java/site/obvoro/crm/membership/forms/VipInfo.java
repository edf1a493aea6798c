/*
 * Builds the member-card detail page from the request parameter "code", showing the card's basic
 * profile and its receivables for the current month. An empty code, or a failed service call,
 * stops the build and shows a message instead. The card is first loaded through the local card
 * download service, and its head row fills the profile section. The receivables service is then
 * called for the same card number, and its first row fills a second section. The modify link
 * appears only for users who hold the update right, while the receipt and receivable-adjustment
 * links are always added.
 */
package site.obvoro.crm.membership.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "my", name = "会员基本资料", group = MenuGroupEnum.其它工具)
@Permission("other.vipcard.manage")
@Component
@Scope("prototype")
public class VipInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/sheetCard.css");
        //工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 跳出说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("显示会员用户基本信息和操作");
        //页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("会员基本资料");
        // 业务逻辑
        String cardNo = this.getRequest().getParameter("code");
        // A null or empty code returns the page with only the message, so neither service is
        // called.
        if (cardNo == null || "".equals(cardNo)) {
            jspPage.setMessage("会员代码不允许为空！");
            return jspPage;
        }
        ServiceSign svrCard = CrmServices.TAppVipCard.Download.callLocal(this, DataRow.of("Code_", cardNo));
        // On failure the service's own message is shown and no section is rendered.
        if (svrCard.isFail()) {
            jspPage.setMessage(svrCard.dataOut().message());
            return jspPage;
        }

        DataRow headOut = svrCard.dataOut().head();
        // 用户详情
        UISheetCard cardSection = new UISheetCard(jspPage.getDocument().getContent());
        cardSection.setCaption("基本资料");
        // The profile section carries a modify link only when the update right is granted on the
        // same permission code that guards the page.
        boolean allowModify = SecurityPolice.check(this, "other.vipcard.manage", "update");
        if (allowModify) {
            cardSection.getUrl().setName("修改").setUrl(String.format("TFrmVipCard.modify?code=%s",cardNo));
        }
        new UIText(cardSection).setText(String.format("零售客户：%s(%s)",headOut.getString("CusName_"), headOut.getString("CusCode_")));
        new UIText(cardSection).setText(String.format("会员名称：%s", headOut.getString("Name_")));
        new UIText(cardSection).setText(String.format("会员卡号：%s", headOut.getString("Code_")));
        new UIText(cardSection).setText(String.format("电话号码：%s", headOut.getString("Phone_")));
        // Available points are total minus used, formatted from a double, so 120 and 45 display as
        // "75.0".
        new UIText(cardSection).setText(String.format("可用积分：%s", headOut.getDouble("Values_")-headOut.getDouble("UseValues_")));

        // Zero shows the points-discount label, and any other value shows the percentage-discount
        // label.
        if(headOut.getInt("DisAcountType_")==0){
            new UIText(cardSection).setText(String.format("优惠方式：%s","积分优惠"));
        }else {
            new UIText(cardSection).setText(String.format("优惠方式：%s","打折优惠"));
        }

        // 查询会员相关应收账款
        DataRow headIn = new DataRow();
        headIn.setValue("CardNo_", cardNo);
        // From and to are both the current year-month, so the totals cover only the current
        // period.
        headIn.setValue("YMFrom_", new FastDate().getYearMonth());
        headIn.setValue("YMTo_", new FastDate().getYearMonth());

        ServiceSign svrAR = TradeServices.TAppCheckVipAR.getVipAR.callLocal(this, headIn);
        // The profile section is already attached to the page content, so a failure here shows the
        // profile together with the error message.
        if (svrAR.isFail()) {
            jspPage.setMessage(svrAR.dataOut().message());
            return jspPage;
        }
        DataSet dataOut = svrAR.dataOut();

        UISheetCard arSection = new UISheetCard(jspPage.getDocument().getContent());
        arSection.setCaption("应收账款");
        // 右边按钮
        {
            UrlMenu url = arSection.getUrl();
            url.setName("+收款单");
            url.setUrl(String.format("TFrmPaidAR.append2?cardNo=%s", cardNo));
        }

        double initAmount = 0;
        double addAmount = 0;
        double actualAmount = 0;
        double adjAmount = 0;
        double endAmount = 0;
        // When the service returns no rows, all five amounts stay 0 and are still displayed.
        if (!dataOut.eof()) {
            initAmount = dataOut.getDouble("InitAmount_");
            addAmount = dataOut.getDouble("AddAmount_");
            actualAmount = dataOut.getDouble("ActualAmount_");
            adjAmount = dataOut.getDouble("AdjAmount_");
            endAmount = dataOut.getDouble("EndAmount_");
        }

        new UIText(arSection).setText(String.format("期初余额：%s", initAmount));
        new UIText(arSection).setText(String.format("本期应收：%s", addAmount));
        new UIText(arSection).setText(String.format("本期入账：%s", actualAmount));
        new UIText(arSection).setText(String.format("本期调整：%s", adjAmount));
        new UIText(arSection).setText(String.format("期末余额：%s", endAmount));

        // These adjustment links sit inside the section body, unlike the header link that creates
        // a receipt.
        UrlMenu url2 = new UrlMenu(arSection);
        url2.setName("+应收增加");
        url2.setUrl(String.format("TFrmPaidRA.append2?cardNo=%s", cardNo));
        UrlMenu url3 = new UrlMenu(arSection);
        url3.setName("+应收减少");
        url3.setUrl(String.format("TFrmPaidRB.append2?cardNo=%s", cardNo));

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Any other function id is handled by the base form's default dispatch.
        return super.callDefault(funcId);
    }
}
