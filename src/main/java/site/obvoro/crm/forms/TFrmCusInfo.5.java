package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
* 客户档案管理
**/
@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)

/**
 * 
* 需授权：sell.base.manage
**/
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm {

    /*
     * 重复客户提示功能页
     */
    public IPage repeatCus() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("重复客户确认");

        String shortName = getRequest().getParameter("shortName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), shortName, "TFrmCusInfo.repeatCus")) {
            String cusRecord = jspPage.getValue(buff, "cusRecord");

            if (Utils.isEmpty(cusRecord)) {
                jspPage.setMessage("缓存已失效，请重新新增客户！");
                return jspPage;
            }

            DataRow record = new DataRow();
            record.setJson(cusRecord);

            String area1 = record.getString("Area1_"); // 省
            String area2 = record.getString("Area2_"); // 市
            String area3 = record.getString("Area3_"); // 县

            // 点击增加后，直接新增此客户并跳转至修改页
            String submit = getRequest().getParameter("opera");
            if (submit != null) {

                DataRow headIn = new DataRow();
                headIn.copyValues(record); // 复制缓存中的客户记录
                headIn.setValue("ValidateRepeatCus", "");

                ServiceSign svr = CrmServices.TAppCusInfo.Append
                        .callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this,
                            "TFrmCusInfo.repeatCus").put("shortName",
                                    shortName);
                }

                String newCusCode = svr.dataOut().head().getString("Code_");
                return new RedirectPage(this,
                        String.format("TFrmCusInfo.modify?code=%s", newCusCode));

            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(
                    "系统检测到您新增客户【%s】时，录入的省【%s】市【%s】县【%s】已存在于系统其他客户中，请确认！",
                    shortName, area1, area2, area3);
            section.addLine("确认无误后，您可以点击下方新增按钮，继续新增此客户！");
            section.addLine("注意：请您于10分钟内确认完毕，超过10分钟后此页面将无法增加，需要重新回到新增页面增加！");

            UIFooter footer = jspPage.getFooter();
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmCusInfo.repeatCus").putParam("shortName", shortName).putParam("opera", "true");
            footer.addButton("增加", url.getUrl());

            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Area1_", area1, "Area2_", area2, "Area3_",
                            area3));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "CusCode_", "ShortName_");
            col1.setShortName("");
            col1.createUrl((row, linkUrl) -> {
                linkUrl.setSite("CusInfo");
                linkUrl.putParam("code", row.getString("CusCode_"));
                linkUrl.putParam("url",
                        this.getClass().getSimpleName() + ".repeatCus");
            });

            StringField col2 = new StringField(grid, "省", "Area1_",
                    4);
            StringField col3 = new StringField(grid, "市", "Area2_",
                    4);
            StringField col4 = new StringField(grid, "县", "Area3_",
                    4);
            StringField col5 = new StringField(grid, "街道",
                    "Area4_", 4);
            StringField col6 = new StringField(grid, "详细地址",
                    "Area5_", 7);

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
