/*
 * Runs the customer linking ("互联") workflow. execute reads the mobile number and customer code
 * from a per-user buffer, asks a remote admin service for the link status, and redirects. When an
 * upstream supplier code exists it goes to showConnect with the card number, otherwise to
 * showUnunited with the customer code and mobile. createApply, cancelApply and updateFinal store a
 * result message in the buffer of the page they belong to, then redirect to execute. That display
 * page shows the message once and clears it. Buffers are keyed by user code plus page name, so the
 * action methods and display pages must use matching names.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registers the form in the daily-operations menu under module TLink. Every method needs the
 * sell.base.manage permission, and prototype scope gives each bean lookup a fresh instance.
 */
@Webform(module = "TLink", name = "互联申请管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmApplyLink extends CustomForm {

    /**
     * Entry point that only routes. It renders its own page only when the status service fails.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // Two buffers are opened. The form's own buffer supplies the inputs, and the
        // customer-modify buffer carries an error message back to that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApplyLink");
             // 手机号为空时回到客户修改页面并提示
             MemoryBuffer buffCus = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.modify")) {
            String mobile = jspPage.getValue(buff, "mobile");
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Only an exactly empty string matches. This check runs before the remote call, so no
            // status request is made without a phone number.
            if ("".equals(mobile)) {
                buffCus.setValue("msg", "手机号码不允许为空！");
                return new RedirectPage(this, "TFrmCusInfo.modify");
            }

            // The result head supplies ExistLink, UpSupCode_ and CardNo_, which decide the
            // redirect target below.
            var svr = AdminServices.SvrApplyLink.getLinkStatus.callRemote(new CenterToken(this), DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow head = svr.dataOut().head();

            UrlRecord url = new UrlRecord();
            // ExistLink is forwarded as the literal text "true" or "false" so showUnunited can
            // read it back with Boolean.parseBoolean.
            if (head.getBoolean("ExistLink")) url.putParam("ExistLink", "true");
            else url.putParam("ExistLink", "false");
            // A non-empty UpSupCode_ means the customer is already tied to an upstream account.
            // For example, UpSupCode_ "A1" with CardNo_ "C9" leads to
            // showConnect?ExistLink=…&cardNo=C9, while an empty value leads to showUnunited with
            // CusCode_ and Mobile_.
            if (!"".equals(head.getString("UpSupCode_"))) {
                url.setSite("FrmApplyLink.showConnect");
                url.putParam("cardNo", head.getString("CardNo_"));
            } else {
                url.putParam("CusCode_", cusCode);
                url.putParam("Mobile_", mobile);
                url.setSite("FrmApplyLink.showUnunited");
            }
            return new RedirectPage(this, url.getUrl());
        }
    }

    // 互联管理
    public IPage showConnect() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo", "客户管理");
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.setPageTitle("互联管理");

        UIFooter footer = jspPage.getFooter();

        // This is the same buffer name that updateFinal writes its message to, so the
        // enable/disable result appears here after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmApplyLink.showConnect")) {
            String cardNo = jspPage.getValue(buff, "cardNo");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmApplyLink.detail");
            search.setId("modify");

            var svr = AdminServices.TAppLinkCard.Download.callRemote(new CenterToken(this), DataRow.of("CardNo_", cardNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // An empty result ends the page before any toggle button or field is added.
            if (dataOut.eof()) {
                jspPage.setMessage(String.format("未找到此互联卡 %s 的相关信息！", cardNo));
                return jspPage;
            } else {
                // The footer button flips the current state. When Final_ is true it offers
                // disabling with final=false, otherwise enabling with final=true. Both buttons
                // target updateFinal.
                if (dataOut.getBoolean("Final_")) {
                    footer.addButton("停用互联卡", String.format("FrmApplyLink.updateFinal?cardNo=%s&final=false", cardNo));
                } else {
                    footer.addButton("启用互联卡", String.format("FrmApplyLink.updateFinal?cardNo=%s&final=true", cardNo));
                }
            }

            // All fields below are bound to this single card row and are set read-only.
            search.setRecord(dataOut.current());

            StringField col1 = new StringField(search, "互联卡号", "CardNo_");
            col1.setReadonly(true);

            StringField col8 = new StringField(search, "下游帐套", "CusCode_");
            col8.setReadonly(true);

            StringField col7 = new StringField(search, "下游简称", "CusName");
            col7.setReadonly(true);

            StringField colup = new StringField(search, "客户类型", "CusUPLevel_");
            colup.setReadonly(true);
            // Levels below 3 show as an enterprise user, and 3 and above as a member user. For
            // example, 2 shows 企业用户 and 3 shows 会员用户.
            colup.createText((dataRow, html) -> {
                int cusUPLevel = dataRow.getInt("CusUPLevel_");
                html.println(cusUPLevel < 3 ? "企业用户" : "会员用户");
            });

            StringField col9 = new StringField(search, "互联状态", "Final_");
            // Gives three states. Final_ true shows as linked. Final_ false with a non-empty
            // UpSupCode_ shows as disabled. Final_ false with an empty UpSupCode_ shows as an
            // application pending.
            col9.createText((dataRow, html) -> {

                if (!dataRow.getBoolean("Final_")) {
                    if (!"".equals(dataRow.getString("UpSupCode_")))
                        html.print("停用");
                    else
                        html.print("互联申请中");
                } else
                    html.print("已互联");
            });

            col9.setReadonly(true);

            // Called after every field is defined so all of them are filled from the bound record.
            search.readAll();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("显示已连接客户信息");

            // The message is cleared after display so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 互联申请管理
    public IPage showUnunited() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        // The current corporation's industry code decides below whether the button for creating a
        // basic-edition account is offered.
        String industryCode = OurInfoList.getIndustryCode(getCorpNo());

        header.addLeftMenu("TFrmCusInfo", "客户管理");
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.setPageTitle("互联管理");

        UIFooter footer = jspPage.getFooter();

        // createApply and cancelApply write to this same buffer, so their result messages surface
        // on this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmApplyLink.showUnunited")) {
            String cusCode = jspPage.getValue(buff, "CusCode_");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmApplyLink.showUnunited");

            StringField fdCustCode = new StringField(search, "客户代码", "CusCode_");
            fdCustCode.setHidden(true);

            StringField fdMobile = new StringField(search, "电话号码", "Mobile_");
            fdMobile.setHidden(true);

            StringField fdName = new StringField(search, "客户简称", "CusName_");
            fdName.setReadonly(true);

            StringField fdStatus = new StringField(search, "互联状态", "StatusName_");
            fdStatus.setReadonly(true);

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // The short name is looked up from the batch customer cache by customer code. It is
            // written to both the current row and the buffer, so it survives the search form's
            // later readAll.
            search.current().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode)); // 客户简称
            search.getBuffer().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));

            // The header always shows "未互联" here, whatever the grid rows say.
            search.current().setValue("StatusName_", "未互联");

            // When a link already exists, the CorpNo_ field and the query button are not added.
            // The search row then carries only the code, mobile, name and status fields.
            if (Boolean.parseBoolean(jspPage.getValue(buff, "ExistLink"))) {
                search.getButtons();
            } else {
                // The basic-edition creation button is left out for industry codes YJ003 and
                // HZJS01.
                if (!"YJ003".equals(industryCode) && !"HZJS01".equals(industryCode)) {
                    footer.addButton("建立普及版", String.format("TFrmCusInfo.createCorpNo?code=%s", cusCode));
                }

                StringField fdCorpNo = new StringField(search, "企业编号", "CorpNo_");
                fdCorpNo.setAutofocus(true);

                ButtonField btnSubmit = new ButtonField(search.getButtons(), "查询", "submit", "search");
            }

            // Fills the search fields from the request and buffer before the current row is sent
            // to the service.
            search.readAll();

            // The whole current search row, including any entered CorpNo_, is the service input.
            var svr = AdminServices.SvrApplyLink.searchLinkCus.callRemote(new CenterToken(this), search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, "企业编号", "CorpNo_", 4);

            AbstractField col3 = new StringField(grid, "企业简称", "ShortName_", 6).setShortName("");

            AbstractField col4 = new StringField(grid, "互联状态", "final", 4);
            col4.createText((dataRow, html) -> {
                // A row with no CardNo_ has never applied. With a card, Final_ true means linked
                // and false means the application is pending.
                if (!"".equals(dataRow.getString("CardNo_"))) {
                    if (dataRow.getBoolean("Final_"))
                        html.print("已互联");
                    else
                        html.print("互联申请中");
                } else {
                    html.print("未申请互联");
                }
            });

            AbstractField col6 = new StringField(grid, "互联卡号", "CardNo_", 4);
            col6.createUrl((dataRow, urlOpt) -> {
                urlOpt.setSite("TFrmVineLinkReg.detail");
                urlOpt.putParam("cardNo", dataRow.getString("CardNo_"));
            });

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The action differs per row. A card that is not final gets a cancel link carrying
            // cardNo. A card that is final shows empty text. No card gets an apply link carrying
            // corpNo and the customer code taken from the search row.
            opera.createUrl((dataRow, urlOpt) -> {
                if (!"".equals(dataRow.getString("CardNo_"))) {
                    if (!dataRow.getBoolean("Final_")) {
                        urlOpt.setSite("FrmApplyLink.cancelApply"); // 取消申请
                        urlOpt.putParam("cardNo", dataRow.getString("CardNo_"));
                        opera.setValue("取消申请");
                    } else {
                        opera.setValue("");
                    }
                } else {
                    urlOpt.setSite("FrmApplyLink.createApply");  // 互联申请
                    urlOpt.putParam("corpNo", dataRow.getString("CorpNo_"));
                    urlOpt.putParam("cusCode", search.current().getString("CusCode_"));
                    opera.setValue("互联申请");
                }
            });

            // On phones the grid uses two lines per record: index, short name and action first,
            // then corporation number and status as a table.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("申请与其他客户互联");
            section1.addLine("建立普及版功能是直接建立普及版帐套并且和当前客户进行互联");

            // 如果是从企业列表页点取消申请和互联申请后的提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 互联申请
    public IPage createApply() {
        // The result is written to showUnunited's buffer. execute re-routes to that page, which
        // then displays the message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApplyLink.showUnunited")) {
            String corpNo = getRequest().getParameter("corpNo");
            String cusCode = getRequest().getParameter("cusCode");
            // Sends the target corporation number and the customer code as the application
            // request.
            var svr = AdminServices.SvrApplyLink.createApply.callLocal(this, DataRow.of("CorpNo_", corpNo, "CusCode_", cusCode));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "互联申请已发送，等待对方同意！");
            // Redirects to execute rather than straight to showUnunited, so the link status is
            // looked up again before the list is shown.
            return new RedirectPage(this, "FrmApplyLink");
        }
    }

    // 取消申请
    public IPage cancelApply() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApplyLink.showUnunited")) {
            String cardNo = getRequest().getParameter("cardNo");
            // Only the card number identifies the application to cancel.
            var svr = AdminServices.SvrApplyLink.cancelApply.callRemote(new CenterToken(this), DataRow.of("CardNo_", cardNo));
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", "互联申请已取消！");
            return new RedirectPage(this, "FrmApplyLink");
        }
    }

    // 互联管理页面停用与启用
    public IPage updateFinal() {
        // Uses showConnect's buffer, because the toggle button is only offered on that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmApplyLink.showConnect")) {
            String cardNo = getRequest().getParameter("cardNo");
            // final is passed on as raw text. The message uses Boolean.parseBoolean, so "true" in
            // any letter case reports enabled and any other value reports disabled.
            String final_ = getRequest().getParameter("final");
            var svr = AdminServices.SvrApplyLink.updateFinal.callRemote(new CenterToken(this), DataRow.of("CardNo_", cardNo, "Final_", final_));
            if (svr.isFail()) buff.setValue("msg", svr.message());
            else buff.setValue("msg", Boolean.parseBoolean(final_) ? "互联已启用" : "互联已停用！");
            return new RedirectPage(this, "FrmApplyLink");
        }
    }

    /**
     * Dispatches a function code to the base class's default handler and returns its result.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
