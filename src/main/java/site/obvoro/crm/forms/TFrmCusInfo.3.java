package site.obvoro.crm.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.base.UISsrBlock;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import java.util.LinkedHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Cussales;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {

    private void addParentList(UICustomPage page, String objType, DataSet dataOut) {
        String urlParent;
        if (objType.length() > 4)
            urlParent = objType.substring(0, objType.length() - 4);
        else
            urlParent = "1001";
        LinkedHashMap<String, String> categoryMap = new LinkedHashMap<>();
        if (objType.length() > 4) {
            categoryMap.put(urlParent, "返回上级");
        }
        while (dataOut.fetch()) {
            if (dataOut.getString("Code_").startsWith("1001")) {
                categoryMap.put(dataOut.getString("Code_"), dataOut.getString("ShortName_"));
                dataOut.delete();
            }
        }
        new UISsrBlock(page.getContent(), """
                                        <div role="group" id="category">
                        ${map.begin}
                        <a style="padding-right:1.5em;"
                            href="TFrmCusInfo?objType=${map.key}&submit=updateBuff">${map.value}</a>
                        ${map.end}
                    </div>""").block().toMap(categoryMap);
    }

    public IPage moveCategory() throws Exception {
        TFrmMoveCategory obj = Application.getBean(TFrmMoveCategory.class);
        return obj.execute();
    }

    public IPage appendCusObject() {
        TFrmMoveCategory obj = Application.getBean(TFrmMoveCategory.class);
        return obj.appendCusObject();
    }

    public IPage deleteCusObject() {
        var obj = Application.getBean(TFrmMoveCategory.class);
        return obj.deleteCusObject();
    }

    public IPage updateStatus() {
        String[] cusCodes = getRequest().getParameterValues("checkBoxName");
        String newStatus = getRequest().getParameter("newStatus");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo")) {
            if (cusCodes == null || cusCodes.length == 0) {
                buff.setValue("msg", "您未选中任何一个客户，请您先选择一个客户再执行生效或者撤销！");
                return new RedirectPage(this, "TFrmCusInfo");
            }
            DataSet dataIn = new DataSet();
            for (String str : cusCodes) {
                String[] arr = str.split("=");
                if ("true".equals(arr[1]) && "1".equals(newStatus)) {
                    buff.setValue("msg", "不允许重复生效已生效的客户资料！");
                    return new RedirectPage(this, "TFrmCusInfo");
                }
                if ("false".equals(arr[1]) && "0".equals(newStatus)) {
                    buff.setValue("msg", "不允许重复撤销未生效的客户资料！");
                    return new RedirectPage(this, "TFrmCusInfo");
                } else
                    dataIn.append().setValue("Code_", arr[0]).setValue("Final_", "1".equals(newStatus));
            }
            var svr = CrmServices.TAppCusInfo.update_CusInfo.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmCusInfo?submit=true");
            }
            if ("1".equals(newStatus))
                buff.setValue("msg", "执行生效操作成功！");
            else
                buff.setValue("msg", "执行撤销操作成功！");
        }
        return new RedirectPage(this, "TFrmCusInfo?submit=true");
    }

    public IPage registResbusiness() throws CusNotFindException, DataQueryException {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("责任业务主要用于设置指定的业务人员管理客户，便于业务上的分类和管理");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url1 = section1.addUrl();
        url1.setName("主责业务统计");
        url1.setSite("TSchCurrentSale04");

        boolean isModify = SecurityPolice.check(this, "sell.base.manage", "finish");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmCusInfo.registResbusiness")) {
            String cusCode = jspPage.getValue(buff, "cusCode");

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            boolean fnl = cl.get(cusCode).orElseThrow(() -> new DataQueryException("没有找到客户代码：%s", cusCode)).getFinal_();

            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo.modify?code=" + cusCode, "修改客户资料");
            header.setPageTitle("设置授权和主责业务");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", String.format("TFrmCusInfo.appendSales?code=%s", cusCode));

            // for this corp, a finalized customer's sales list is locked unless the user has the finish right
            if ("131001".equals(getCorpNo()) && fnl && !isModify) {
                jspPage.addScriptCode(html -> html.print("$('#button1').hide();"));
            }

            var svr = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            final DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                jspPage.setMessage("该客户当前还没有责任业务！");
            }

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                    headBlock.slot0(style4.getNumber("", "Level_"));
                    headBlock.slot1(style5.getCustomString("", "SalesName_", () -> {
                        UIUrl url = new UIUrl();
                        url.setText(dataOut.getString("SalesName_"));
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("SalesCode_"));
                        return url.toString();
                    }));
                    headBlock.slot2(style5.getCustomString("", "status_", () -> {
                        if ("131001".equals(getCorpNo()) && fnl && !isModify) {
                            return "";
                        }
                        UIUrl url = new UIUrl();
                        url.setText("删除");
                        url.setHintMsg("是否确认删除？");
                        url.setSite("TFrmCusInfo.deleteSales");
                        url.putParam("salesCode", dataOut.getString("SalesCode_"));
                        url.putParam("cusCode", dataOut.getString("CusCode_"));
                        return url.toString();
                    }));
                }
                {
                    VuiBlock2101 block3 = new VuiBlock2101(chunk);
                    block3.slot0(style5.getCustomRowString("状态", "Status_", () -> {
                        var cusStatus = dataOut.getEnum("Status_", Cussales.CusSalesStatus.class);
                        String cssStyle = "";
                        if (Cussales.CusSalesStatus.已授权 == cusStatus) {
                            cssStyle = "color: green;" + "display: inline-block;";
                        } else if (Cussales.CusSalesStatus.已停用 == cusStatus) {
                            cssStyle = "color: red;" + "display: inline-block;";
                        }
                        UISpan span = new UISpan();
                        span.setText(cusStatus.name());
                        span.setCssStyle(cssStyle);
                        return span.toString();
                    }));
                    block3.slot1(style4.getNumber("", "Source_").toList(Cussales.CusSalesSource.values()));
                }
                {
                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(style4.getString2("更新人员", "UpdateName").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("UpdateUser_"));
                        return url.getUrl();
                    }));
                    block4.slot1(style4.getString2("", "UpdateDate_"));
                }
                {
                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(style4.getString2("建档人员", "AppName").url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("AppUser_"));
                        return url.getUrl();
                    }));
                    block5.slot1(style4.getString2("", "AppDate_"));
                }
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "_execute_grid_pc");
                grid.dataSet(dataOut);

                SsrGridStyleDefault defaultStyle = grid.defaultStyle();
                SsrGridStyleCommon style2 = new SsrGridStyleCommon();
                {
                    grid.addBlock(defaultStyle.getString("层级", "Level_", 4));
                    grid.addBlock(defaultStyle.getNumber("类型", "Source_", 5).toList(Cussales.CusSalesSource.values()));
                    grid.addBlock(defaultStyle.getString("账号", "SalesName_", 4).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("SalesCode_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(style2.getCustomString("状态", "Status_", () -> {
                        var cusStatus = dataOut.getEnum("Status_", Cussales.CusSalesStatus.class);
                        String cssStyle = "";
                        if (Cussales.CusSalesStatus.已授权 == cusStatus) {
                            cssStyle = "color: white;background-color: green;" + "display: inline-block;";
                        } else if (Cussales.CusSalesStatus.已停用 == cusStatus) {
                            cssStyle = "color: white;background-color: red;" + "display: inline-block;";
                        }
                        UISpan span = new UISpan();
                        span.setText(cusStatus.name());
                        span.setCssStyle(cssStyle);
                        return span.toString();
                    }, 5));
                    grid.addBlock(defaultStyle.getString("更新人员", "UpdateName", 4).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("UpdateUser_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(defaultStyle.getDatetime("更新日期", "UpdateDate_"));
                    grid.addBlock(defaultStyle.getString("建档人员", "AppName", 4).url(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("UserInfo");
                        url.putParam("code", dataOut.getString("AppUser_"));
                        return url.getUrl();
                    }));
                    grid.addBlock(defaultStyle.getDatetime("建档日期", "AppDate_"));
                    grid.addBlock(style2.getCustomString("操作", "opear", () -> {
                        if ("131001".equals(getCorpNo()) && fnl && !isModify) {
                            return "";
                        }
                        UIUrl url = new UIUrl();
                        url.setText("删除");
                        url.setHintMsg("是否确认删除？");
                        url.setSite("TFrmCusInfo.deleteSales");
                        url.putParam("salesCode", dataOut.getString("SalesCode_"));
                        url.putParam("cusCode", dataOut.getString("CusCode_"));
                        return url.toString();
                    }, 2));
                }
                grid.loadConfig(this);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage appendSales() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCusInfo.modify", "修改客户资料");
        header.addLeftMenu("TFrmCusInfo.registResbusiness", "设置责任业务");
        header.setPageTitle("增加责任业务");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("增加责任业务");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.appendSales")) {
            String cusCode = jspPage.getValue(buff, "code");

            ServiceSign cusSales = PdmServices.SvrCusSales.download.callLocal(this, DataRow.of("CusCode", cusCode));
            if (cusSales.isFail()) {
                return jspPage.setMessage(cusSales.message());
            }
            DataSet ds = cusSales.dataOut();
            int level = Utils.strToIntDef(getRequest().getParameter("level"), 0);
            ds.first();
            while (ds.fetch()) {
                if (ds.getInt("Level_") > level) {
                    level = ds.getInt("Level_");
                }
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmCusInfo.appendSales");
            form.setId("appendSales");

            StringField fdLevel = new StringField(form, "层级", "Level_");
            fdLevel.setShowStar(true);
            form.current().setValue(fdLevel.getField(), level + 1);

            CodeNameField fdSalesCode = new CodeNameField(form, "业务人员", "SalesCode_");
            fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            fdSalesCode.setReadonly(true);

            StringField fdRemark = new StringField(form, "备注", "Remark_");

            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

            if (getRequest().getParameter("opera") == null) {
                return jspPage;
            }

            String salesCode = getRequest().getParameter("SalesCode_");
            String remark = fdRemark.getString();

            level = fdLevel.getInt();
            if (level == 0) {
                jspPage.setMessage("业务人员的层级不能为空！");
                return jspPage;
            }

            if ("".equals(salesCode)) {
                jspPage.setMessage("业务人员不能为空，请您选择一个业务人员！");
                return jspPage;
            }

            if (ds.locate("SalesCode_", salesCode)) {
                jspPage.setMessage("您已添加过该业务人员，无需重复添加！");
                return jspPage;
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("status_", 1);
            dataIn.append()
                    .setValue("CusCode_", cusCode)
                    .setValue("Level_", level)
                    .setValue("SalesCode_", salesCode)
                    .setValue("Source_", Cussales.CusSalesSource.业务人员)
                    .setValue("Remark_", remark);

            ServiceSign svr = PdmServices.SvrCusSales.append.callLocal(this, dataIn);
            if (!svr.isFail()) {
                form.current().setValue(fdLevel.getField(), level + 1);
                jspPage.setMessage("业务人员添加成功，您可以继续添加或返回！");
                return jspPage;
            }
            return jspPage.setMessage(svr.message());
        }
    }
}
