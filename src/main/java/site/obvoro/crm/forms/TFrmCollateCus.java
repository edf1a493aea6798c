/*
 * Lets a user link a downstream customer's part number to one of their own parts, and remove that
 * link. Every action reads its inputs (cusCode, cusPart, partCode, filters, msg) through the
 * page's getValue together with a per-user MemoryBuffer named "TFrmCollateCus". execute (desktop)
 * and execute_phone show the customer part from the CRM getPartInfo service. They then show either
 * the linked own part with a delete action, or a way to choose a part. On the phone, a chosen part
 * leads to setCollate, which shows both sides and a button that calls append. append and delete
 * call the CRM collate service, store a result text under "msg", clear partCode and redirect to
 * the main form, which shows that text once and then clears it.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block107;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block307;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.common.pdm.bo.PartClassList;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The Permission annotation requires "conn.base.manage" to open the form. Prototype scope makes
 * Spring build a new instance each time the bean is requested.
 */
@Webform(module = "TLink", name = "对照下游商品", group = MenuGroupEnum.基本设置)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class TFrmCollateCus extends CustomForm {
    /**
     * Used only by getCusCorpNo, to record customer lookups that raise CusNotFindException.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmCollateCus.class);

    /**
     * The toolbar help line and the sales-order link are built before any validation, so they
     * still appear when the method returns early with a message.
     */
    @Override
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对照下游商品");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("如果您的料号未与下游建立对照关系，请您先设置对照关系，才能进行下游接单操作！");
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("销售订单").setSite("TFrmTranOD");

        // try-with-resources closes the buffer on every exit path, including the early returns
        // after failed validation or a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCollateCus")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // An empty customer code stops the page here, before any service is called.
            if ("".equals(cusCode)) {
                return jspPage.setMessage("下游代码不允许为空");
            }
            // getCusCorpNo yields "" when the customer is not found. The lookup below still runs
            // with that empty corp number and leaves the outcome to the service.
            String cusCorpNo = this.getCusCorpNo(cusCode);

            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart)) {
                return jspPage.setMessage("下游料号不允许为空");
            }

            {
                // 客户质料查询
                ServiceSign svr = CrmServices.TAppCollateCus.getPartInfo.callLocal(this,
                        DataRow.of("CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
                // On failure only the service message is shown and neither card is built.
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                // Only the head row is used. It carries the customer part fields (Cus*), the
                // CollateCus_ flag and, when linked, the own part fields (Sup*).
                DataRow record = svr.dataOut().head();
                {
                    UISheetCard card = new UISheetCard(jspPage.getDocument().getContent());
                    card.setCaption("客户资料");
                    // Service values are escaped because this card also receives raw anchor and
                    // form markup. For example, a description "A<B" is shown as the text "A<B"
                    // rather than opening a tag.
                    new UIText(card).setText(String.format("客户料号：%s", escapeHtml(record.getString("CusPart_"))));
                    new UIText(card).setText(String.format("品名规格：%s", escapeHtml(record.getString("CusDesc_"))));
                    new UIText(card).setText(String.format("商品单位：%s", escapeHtml(record.getString("CusUnit_"))));
                    new UIText(card).setText(String.format("商品品牌：%s", escapeHtml(record.getString("CusBrand_"))));
                    new UIText(card).setText(String.format("商品类别：%s", escapeHtml(record.getString("CusClass_"))));
                }
                {
                    // 查询我的商品资料
                    UISheetCard card = new UISheetCard(jspPage.getDocument().getContent());
                    card.setCaption("我的资料");
                    // CollateCus_ picks the branch: false offers a way to create a link, true
                    // shows the linked part and a delete link.
                    boolean collateCus = record.getBoolean("CollateCus_");
                    if (!collateCus) {
                        // The link points to the part master form, where the user can look up the
                        // code to type in below.
                        new UIText(card).setText(
                                "请前往 <a href='TFrmPartInfo'>商品基本资料</a> 获取您要与下游对照的料号");
                        // The plain form submits partCode to the append action. append reads
                        // partCode, calls the service and clears partCode in the buffer
                        // afterwards.
                        new UIText(card).setText(
                                "<form id='form1' action='TFrmCollateCus.append'><input id='partCode' name='partCode' value='' placeholder='填写您的商品料号进行对照' /><button>建立对照</button></form>");
                    } else {
                        new UIText(card).setText(String.format("我的料号：%s", escapeHtml(record.getString("SupPart_"))));
                        new UIText(card).setText(String.format("品名规格：%s", escapeHtml(record.getString("SupDesc_"))));
                        new UIText(card).setText(String.format("商品单位：%s", escapeHtml(record.getString("SupUnit_"))));
                        new UIText(card).setText(String.format("商品品牌：%s", escapeHtml(record.getString("SupBrand_"))));
                        new UIText(card).setText(String.format("商品类别：%s", escapeHtml(record.getString("SupClass_"))));
                        // The delete link carries the linked own part (SupPart_) as partCode, and
                        // delete passes it to the service as PartCode_.
                        new UIText(card).setText(
                                "<a href='TFrmCollateCus.delete?partCode=" + escapeHtml(record.getString("SupPart_")) + "'>删除对照</a>");
                    }
                }
            }

            // msg is written by append or delete just before their redirect. It is displayed once
            // and then blanked, so reloading the page does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * The phone variant repeats the desktop validation. It renders with Block widgets and, when no
     * link exists, offers a filtered search of own parts instead of a free-text part code.
     */
    public IPage execute_phone() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对照下游商品");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCollateCus")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                return jspPage.setMessage("客户代码不允许为空");
            }
            String cusCorpNo = this.getCusCorpNo(cusCode);
            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart)) {
                return jspPage.setMessage("下游料号不允许为空");
            }
            {
                // 客户质料查询
                ServiceSign svr = CrmServices.TAppCollateCus.getPartInfo.callLocal(this,
                        DataRow.of("CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                // Each section is a Block102 title followed by a group box of Block112 label and
                // value rows.
                Block102 header1 = new Block102(jspPage.getContent());
                header1.getTitle().setText("下游商品资料");
                UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
                DataRow record = svr.dataOut().head();
                new Block112(box1).setLeftText("下游料号：").setRightText(record.getString("CusPart_"));
                new Block112(box1).setLeftText("品名规格：").setRightText(record.getString("CusDesc_"));
                new Block112(box1).setLeftText("商品单位：").setRightText(record.getString("CusUnit_"));
                new Block112(box1).setLeftText("商品品牌：").setRightText(record.getString("CusBrand_"));
                new Block112(box1).setLeftText("商品类别：").setRightText(record.getString("CusClass_"));

                // 直接查询我的商品资料
                Block102 header2 = new Block102(jspPage.getContent());
                header2.getTitle().setText("我的商品资料");
                UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
                boolean collateCus = record.getBoolean("CollateCus_");
                // A linked part gets a footer delete button with the same partCode parameter as
                // the desktop link.
                if (collateCus) {
                    new Block112(box2).setLeftText("我的料号：").setRightText(record.getString("SupPart_"));
                    new Block112(box2).setLeftText("品名规格：").setRightText(record.getString("SupDesc_"));
                    new Block112(box2).setLeftText("商品单位：").setRightText(record.getString("SupUnit_"));
                    new Block112(box2).setLeftText("商品品牌：").setRightText(record.getString("SupBrand_"));
                    new Block112(box2).setLeftText("商品类别：").setRightText(record.getString("SupClass_"));

                    UIFooter footer = jspPage.getFooter();
                    footer.addButton("删除对照", String.format("TFrmCollateCus.delete?partCode=%s", record.getString("SupPart_")));
                } else {
                    // The search form posts back to this same form. The submitted brand, class1
                    // and searchBox values are read again by getValue on the next request and feed
                    // the stock search below.
                    UIForm acform = new UIForm(box2);
                    acform.setAction("TFrmCollateCus");
                    acform.setId("form2");
                    //获取缓存信息
                    String brand = jspPage.getValue(buff, "brand");
                    String class1 = jspPage.getValue(buff, "class1");
                    String searchText = jspPage.getValue(buff, "searchBox");
                    {
                        Block107 block11 = new Block107(acform);
                        block11.getCaption().setText("商品品牌：");
                        block11.getInput().setName("brand");
                        block11.getInput().setValue(brand);
                        block11.getInput().setPlaceholder("请点击选择商品品牌");

                        // getBrands puts the "所有品牌" option first, ahead of the brands returned by
                        // the brand service. A failure there throws WorkingException out of this
                        // method.
                        List<String> brands = getBrands();
                        for (String brandName : brands) {
                            block11.getItems().add(brandName);
                        }
                    }

                    {
                        Block107 block21 = new Block107(acform);
                        block21.setId("pType1");
                        block21.getCaption().setText("商品大类：");
                        block21.getInput().setName("class1");
                        block21.getInput().setValue(class1);
                        block21.getInput().setType("text");
                        block21.getInput().setPlaceholder("请点击选择商品大类");

                        // The first-level class names come from PartClassList for the current
                        // corp, in the order returned.
                        List<String> class1List = getClass1();
                        for (String class1Name : class1List) {
                            block21.getItems().add(class1Name);
                        }
                    }

                    {
                        Block104 block5 = new Block104(acform);
                        block5.getInput().setId("searchBox");
                        block5.getInput().setName("searchBox");
                        block5.getInput().setValue(searchText);
                        block5.getInput().setAutofocus(true);
                        block5.getSubmit().setName("submit");
                        block5.getSubmit().setValue("search");
                        // Own parts are searched with the text, brand and class filters. On
                        // failure the whole page is returned with only the message, even though
                        // the widgets above were already added.
                        ServiceSign svr2 = StockServices.TAppPartStock.download.callLocal(this,
                                DataRow.of("SearchText_", searchText, "Brand_", brand, "Class1_", class1));
                        if (svr2.isFail()) {
                            return jspPage.setMessage(svr2.message());
                        }
                        DataSet dataOut = svr2.dataOut();
                        // The search's head "message" becomes the page message. A buffered msg
                        // further down calls setMessage again.
                        jspPage.setMessage(dataOut.head().getString("message"));

                        UIGroupBox box3 = new UIGroupBox(jspPage.getContent());
                        // Each fetched row becomes one selectable card. The title joins
                        // description and spec with "_" when spec is non-empty: "Bolt" and "M6"
                        // give "Bolt_M6", while an empty spec leaves "Bolt".
                        while (dataOut.fetch()) {
                            Block307 block6 = new Block307(box3);
                            String desc = dataOut.getString("Desc_");
                            String spec = dataOut.getString("Spec_");
                            if (!"".equals(spec)) {
                                desc = desc + "_" + spec;
                            }
                            block6.getTitle().setText(desc);
                            block6.addItem("商品品牌：" + dataOut.getString("Brand_"));
                            String partClass1 = dataOut.getString("Class1_");
                            String partClass2 = dataOut.getString("Class2_");
                            String partClass3 = dataOut.getString("Class3_");
                            // Class levels are joined with "-" and empty levels are skipped. For
                            // example, "A","B","" gives "A-B" and "A","","C" gives "A-C".
                            if (!"".equals(partClass2)) {
                                partClass1 = partClass1 + "-" + partClass2;
                            }
                            if (!"".equals(partClass3)) {
                                partClass1 = partClass1 + "-" + partClass3;
                            }
                            block6.addItem("商品类别：" + partClass1);
                            block6.addItem("商品料号：" + dataOut.getString("Code_"));

                            // Tapping a card opens setCollate with partCode set to the row's
                            // Code_, which setCollate then reads through getValue.
                            UrlRecord url = block6.getUrl();
                            url.setSite(String.format("TFrmCollateCus.setCollate"));
                            url.putParam("partCode", dataOut.getString("Code_"));
                        }
                    }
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
     * setCollate is the phone confirmation step. It needs cusCode, cusPart and partCode, shows the
     * customer part and the chosen own part side by side, and offers a button that calls append.
     * The left menu entry leads back to the main form.
     */
    public IPage setCollate() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCollateCus", "对照上游商品");
        header.setPageTitle("设置商品对照");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCollateCus")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                // Unlike execute, each failed check here sets the message and returns the page
                // explicitly. The effect is the same.
                jspPage.setMessage("下游代码不允许为空!");
                return jspPage;
            }
            String cusCorpNo = this.getCusCorpNo(cusCode);

            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart)) {
                jspPage.setMessage("下游料号不允许为空!");
                return jspPage;
            }

            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("我的商品料号不允许为空");
                return jspPage;
            }

            {
                // 客户质料查询
                ServiceSign svr = CrmServices.TAppCollateCus.getPartInfo.callLocal(this,
                        DataRow.of("CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                Block102 header1 = new Block102(jspPage.getContent());
                header1.getTitle().setText("下游商品资料");
                UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
                DataRow record = svr.dataOut().head();
                new Block112(box1).setLeftText("下游料号：").setRightText(record.getString("CusPart_"));
                new Block112(box1).setLeftText("品名规格：").setRightText(record.getString("CusDesc_"));
                new Block112(box1).setLeftText("商品单位：").setRightText(record.getString("CusUnit_"));
                new Block112(box1).setLeftText("商品品牌：").setRightText(record.getString("CusBrand_"));
                new Block112(box1).setLeftText("商品类别：").setRightText(record.getString("CusClass_"));
            }
            {
                // 查询我的商品资料
                ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this,
                        DataRow.of("Code_", partCode));
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                // The fields below are read directly from this data set, with no fetch loop, and
                // are shown as a single part.
                DataSet dataOut = svr.dataOut();

                Block102 header2 = new Block102(jspPage.getContent());
                header2.getTitle().setText("我的商品资料");
                UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
                new Block112(box2).setLeftText("我的料号：").setRightText(dataOut.getString("Code_"));
                // Description and spec, and the class levels below, are combined exactly as in
                // execute_phone's result cards.
                String desc = dataOut.getString("Desc_");
                String spec = dataOut.getString("Spec_");
                if (!"".equals(spec)) {
                    desc = desc + "_" + spec;
                }
                new Block112(box2).setLeftText("品名规格：").setRightText(desc);
                new Block112(box2).setLeftText("商品单位：").setRightText(dataOut.getString("Unit_"));
                new Block112(box2).setLeftText("商品品牌：").setRightText(dataOut.getString("Brand_"));
                String partClass1 = dataOut.getString("Class1_");
                String partClass2 = dataOut.getString("Class2_");
                String partClass3 = dataOut.getString("Class3_");
                if (!"".equals(partClass2)) {
                    partClass1 = partClass1 + "-" + partClass2;
                }
                if (!"".equals(partClass3)) {
                    partClass1 = partClass1 + "-" + partClass3;
                }
                new Block112(box2).setLeftText("商品类别：").setRightText(partClass1);

                UIFooter footer = jspPage.getFooter();
                // The button sends no parameters. append reads cusCode, cusPart and partCode again
                // through getValue and the shared buffer.
                footer.addButton("设置商品对照", "TFrmCollateCus.append");
            }
        }
        return jspPage;
    }

    /**
     * delete does no empty checks of its own. It sends whatever getValue yields to the collate
     * service and reports the result through msg.
     */
    public IPage delete() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCollateCus")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusPart = jspPage.getValue(buff, "cusPart");
            String partCode = jspPage.getValue(buff, "partCode");
            // The corp number is resolved again from the customer code, so a customer that cannot
            // be found sends "" as CusCorpNo_.
            String cusCorpNo = this.getCusCorpNo(cusCode);
            ServiceSign svr = CrmServices.TAppCollateCus.delete.callLocal(this, DataRow.of("PartCode_", partCode,
                    "CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
            if (svr.isFail()) {
                // The result text goes into the buffer instead of onto this page because the
                // method ends with a redirect. The main form displays that text and clears it.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "成功删除与下游商品的对照关系");
            }
            // partCode is cleared so the next visit does not reuse the part just unlinked.
            buff.setValue("partCode", "");
        }
        // The redirect always returns to the main form, on both success and failure.
        return new RedirectPage(this, "TFrmCollateCus");
    }

    /**
     * append mirrors delete but calls the service's append function, which creates the link
     * between PartCode_ and the customer part.
     */
    public IPage append() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCollateCus")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusPart = jspPage.getValue(buff, "cusPart");
            String partCode = jspPage.getValue(buff, "partCode");
            String cusCorpNo = this.getCusCorpNo(cusCode);
            ServiceSign svr = CrmServices.TAppCollateCus.append.callLocal(this, DataRow.of("PartCode_", partCode,
                    "CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // As in delete, the success text waits in the buffer until the main form shows it
                // after the redirect.
                buff.setValue("msg", "成功建立与下游商品的对照关系");
            }
            // partCode is cleared so the main form starts without a part already chosen.
            buff.setValue("partCode", "");
        }
        return new RedirectPage(this, "TFrmCollateCus");
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged. For example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". A null input is
     * returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The builder starts at the input length; it grows as needed when entities make the result
        // longer.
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
     * Resolves the customer's linked corp number. A CusNotFindException is logged and turned into
     * "". Other exceptions from GetCusVineCorp are not caught here.
     */
    private String getCusCorpNo(String cusCode) throws DataValidateException {
        String cusCorpNo = "";
        // 获取客户代码关联的公司别，找不到客户时返回空字符串
        try {
            cusCorpNo = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        } catch (CusNotFindException e) {
            log.error("{} -> error {}", cusCode, e.getMessage(), e);
            return cusCorpNo;
        }
        return cusCorpNo;
    }

    /**
     * Builds the brand picker list: a fixed "所有品牌" entry first, then every Brand_ returned by the
     * brand search service.
     */
    private List<String> getBrands() throws WorkingException {
        List<String> items = new ArrayList<>();
        items.add("所有品牌");
        {
            ServiceSign svr = ScmServices.TAppSCMBrand.Search_Brand.callLocal(this);
            // A failed brand search aborts the caller with WorkingException instead of showing a
            // partial list.
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                items.add(dataOut.getString("Brand_"));
            }
        }
        return items;
    }

    /**
     * Lists the names of the current corp's first-level part classes for the phone class picker.
     */
    private List<String> getClass1() throws WorkingException {
        List<String> items = new ArrayList<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCollateCus")) {
            List<Class1Record> list = PartClassList.getClass1(this, this.getCorpNo());
            for (Class1Record item : list) {
                items.add(item.getName());
            }
        }
        return items;
    }

    /**
     * Dispatching by function id is handed entirely to the base class's callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
