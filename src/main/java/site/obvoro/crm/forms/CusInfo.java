/*
 * Builds a read-only customer profile page. It reads a customer code from the request and
 * downloads that customer's record, either locally or through a remote token when a
 * sub-corporation number is given. It then renders three cards: basic data, this month's trading
 * with the receivable balance, and the account-set status. A failed service call ends the page
 * early: the first download shows its error as a page message, while the helper's calls throw a
 * validation error. Last, a one-shot message kept in a per-user buffer is shown and then blanked.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.user.AllowExportCusInfo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "张三", date = "2023-09-27")
@Webform(module = "my", name = "客户基本资料", group = MenuGroupEnum.其它工具)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class CusInfo extends CustomForm {
    public final static String ObjCusType = "1001";

    @Override
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("客户资料卡");
        jspPage.addCssFile("css/sheetCard.css");

        String url = this.getRequest().getParameter("url");
        String subCorpNo = this.getRequest().getParameter("subCorpNo");
        // 返回上一级只取本站的页面（表单或其方法，如 TFrmCusInfo.repeatCus），其他网址不作返回链接
        if (url != null && url.matches("\\w+(\\.\\w+)?")) {
            header.addLeftMenu(url, "返回上一级");
        } else if (this.getClient().isPhone()) {
            header.addLeftMenu("javascript: history.go(-1);", "返回");
        }

        // 当前客户代码
        String cusCode = this.getRequest().getParameter("code");
        // The page stops here with the message when the code parameter is absent or empty, before
        // any service is called.
        DataValidateException.stopRun("客户代码不允许为空", Utils.isEmpty(cusCode));

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击每个模块的相关链接查看/操作具体内容");

        ServiceSign svr;
        // An empty subCorpNo selects the local service; otherwise the same download runs remotely
        // under a token for that corporation.
        if (Utils.isEmpty(subCorpNo))
            svr = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
        else
            svr = CrmServices.TAppCusInfo.Download.callRemote(new RemoteToken(this, subCorpNo), DataRow.of("Code_", cusCode));
        if (svr.isFail()) {
            return jspPage.setMessage(svr.dataOut().message());
        }
        DataSet dataOut = svr.dataOut();
        // A successful call with no rows means the customer is unknown or not assigned to the
        // current user.
        if (dataOut.eof()) {
            return jspPage.setMessage("查不到此客户或此客户不是您的主责业务客户");
        }
        // 通过是否代销还是本司业务员销售而切换到不同的编辑页面
        boolean isEntrustSale = dataOut.current().hasValue("EntrustCode_") && !dataOut.current().getBoolean("IsEntrust_");
        int salesMode = dataOut.getInt("SalesMode_");
        String cusType = "";
        switch (salesMode) {
            case 0:
                cusType = "批发流程";
                break;
            case 1:
                cusType = String.format("零售流程(<a href=\"TFrmVipCard?cusCode=%s\">会员列表</a>)", cusCode);
                break;
            case 2:
                cusType = "过时类型2";
                break;
            default:
                cusType = "非法类型" + salesMode;
        }
        // For example, a non-entrust customer C01 in mode 1 gets "TFrmCusInfo1", so the caption
        // link becomes "TFrmCusInfo1.modify?code=C01".
        String link = (isEntrustSale ? "FrmCusSaleInfo" : (salesMode == 0 ? "TFrmCusInfo" : "TFrmCusInfo1"));
        String title = String.format("<a href=\"%s.modify?code=%s\">修改</a>", link, cusCode);
        // An Accredit_ of -1 removes the modify link, leaving the basic-info caption with the
        // label alone.
        if (dataOut.getInt("Accredit_") == -1) {
            title = "";
        }
        // 在手机端，手机号码加一个链接
        String mobile = dataOut.getString("Mobile_");
        // Only phone clients get the mobile number wrapped in a link to the customer-care append
        // form.
        if (this.getClient().isPhone()) {
            mobile = String.format("<a href=\"FrmCusCare.append?cusCode=%s&mobile=%s\">%s</a>", cusCode, mobile, mobile);
        }

        // 基本信息
        {
            UISheetCard card = new UISheetCard(jspPage.getDocument().getContent());
            card.setCaption(String.format("基本信息%s", title));
            new UIText(card).setText(String.format("客户代码：%s", cusCode));
            new UIText(card).setText(String.format("客户简称：%s", dataOut.getString("ShortName_")));
            new UIText(card).setText(String.format("客户类型：%s", cusType));
            new UIText(card).setText(String.format("联系人：%s", dataOut.getString("Contact_")));
            new UIText(card).setText(String.format("手机：%s", mobile));

            // Every corporation except this one number always sees the address; that one sees it
            // only when the AllowExportCusInfo option is on.
            boolean isCustomer = "171003".equals(this.getCorpNo());
            if (!isCustomer) {
                new UIText(card).setText(String.format("地址：%s", dataOut.getString("Address_")));
            } else {
                if (AllowExportCusInfo.isOn(this)) {
                    new UIText(card).setText(String.format("地址：%s", dataOut.getString("Address_")));
                }
            }
        }

        // 交易信息
        {
            UISheetCard card = new UISheetCard(jspPage.getDocument().getContent());
            String checkAR = String.format("<a href=\"TFrmCheckAR?SearchText_=%s\">销售对账单</a>", cusCode);
            card.setCaption(String.format("交易信息 %s", checkAR));

            // 提取此客户本月的销售数据
            DataRow record = getOrdInfo(cusCode);

            // 本月销售
            new UIText(card).setText(String.format("本月销售：笔数 %s，金额 %s", record.getDouble("TInNum_"), record.getDouble("TInOriAmount_")));
            // 本月退货
            new UIText(card).setText(String.format("本月退货：笔数 %s， 金额 %s", record.getDouble("TOutNum_"), record.getDouble("TOutOriAmount_")));
            // 应收账款
            new UIText(card).setText(String.format("应收账款：%s", record.getDouble("EndAmount_")));
            // 授信额度
            String creditLimit = String.format("授信额度：%s（<a href=\"TFrmCusCreditLimit?cusCode=%s\">设置</a>）",
                    Utils.formatFloat("0.##", dataOut.getDouble("AllowAmount_")), cusCode);
            // Non-wholesale modes show the same limit without the setting link, so the limit is
            // only editable from here for mode 0.
            if (salesMode != 0) {
                creditLimit = String.format("授信额度：%s", Utils.formatFloat("0.##", dataOut.getDouble("AllowAmount_")));
            }
            new UIText(card).setText(creditLimit);
            // 单品销售分析
            new UIText(card).setText(String.format("<a href=\"TSchCurrentSale05?cusCode=%s\">单品销售分析</a>", cusCode));
        }

        // 帐套信息
        {
            // VineCorp_ is read twice: as a flag for whether an account set exists, and as text
            // for the account-set number shown below.
            boolean vineCorp = dataOut.getBoolean("VineCorp_");
            String isVineCorp = vineCorp ? "是" : "否";
            UISheetCard card = new UISheetCard(jspPage.getDocument().getContent());
            card.setCaption("帐套信息");
            new UIText(card).setText(String.format("开通帐套：%s", isVineCorp));
            if (vineCorp) {
                new UIText(card).setText(String.format("帐套编号：%s", dataOut.getString("VineCorp_")));
            }
        }

        // 记录交互信息
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{this.getUserCode(), "SupInfo"})) {
            // The buffer is keyed by user code plus "SupInfo", and try-with-resources closes it
            // after use.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // Blanking the stored text makes the message appear only once, on the next page
                // this user opens.
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Merges two service results into one row: the month's sale/return counts and amounts, and the
     * receivable end amount. Any failed call throws a DataValidateException, which aborts the
     * page's execute.
     */
    private DataRow getOrdInfo(String cusCode) throws DataValidateException {
        DataRow record = new DataRow();

        // 提取本月销售金额
        {
            // Both bounds come from the current date, so the query covers the first through the
            // last day of this calendar month.
            String TBDate_From = new Datetime().toMonthBof().toString();
            String TBDate_To = new Datetime().toMonthEof().toString();

            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", TBDate_From);
            headIn.setValue("TBDate_To", TBDate_To);
            headIn.setValue("CusCode_", cusCode);

            ServiceSign svr = CrmServices.TAppCusInfo.getOrdInfo.callLocal(this, headIn);
            if (svr.isFail())
                throw new DataValidateException(svr.dataOut().message());

            DataSet dataOut = svr.dataOut();
            record.setValue("TInNum_", dataOut.getInt("TInNum_"));
            record.setValue("TInOriAmount_", dataOut.getDouble("TInOriAmount_"));
            record.setValue("TOutNum_", dataOut.getInt("TOutNum_"));
            record.setValue("TOutOriAmount_", dataOut.getDouble("TOutOriAmount_"));
        }

        // 提取此客户的应收帐款
        {
            // From and to are the same year-month, so the receivable lookup is limited to the
            // current month.
            String YMFrom = new Datetime().getYearMonth();
            String YMTo = new Datetime().getYearMonth();

            DataRow headIn = new DataRow();
            headIn.setValue("YMFrom_", YMFrom);
            headIn.setValue("YMTo_", YMTo);
            headIn.setValue("CusCode_", cusCode);
            // The customer code is sent both as the exact customer filter and as the search text.
            headIn.setValue("SearchText_", cusCode);

            ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, headIn);
            if (svr.isFail())
                throw new DataValidateException(svr.dataOut().message());

            DataSet dataOut = svr.dataOut();
            // An empty result records 0 instead of reading from a missing row.
            record.setValue("EndAmount_", dataOut.eof() ? 0 : dataOut.getDouble("EndAmount_"));
        }

        return record;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // No custom function ids are handled; every call goes to the base class's default
        // dispatch.
        return super.callDefault(funcId);
    }
}
