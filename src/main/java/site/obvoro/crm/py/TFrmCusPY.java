/*
 * Shows a customer's price adjustment notice, built from an upstream company's notice, and lets
 * the user accept it. execute reads the upstream company and notice number through a per-user
 * buffer named after this form and stops if either is empty. It then calls the search service and
 * saves the returned rows as JSON under "dataOut" in that buffer before building the grid. The
 * footer button runs synSupPY, which reloads that JSON and sends it to the sync service, so it
 * depends on execute having stored it first. synSupPY leaves a message under "msg" and redirects
 * back, where execute shows it once.
 */
package site.obvoro.crm.py;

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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Crm", name = "调价通知单(客户)", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmCusPY extends CustomForm {

    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("调价通知单");
        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("调价通知单操作（下游专用）。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmCusPY")) {

            String supCorpNo = jspPage.getValue(buff, "corpNo");
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 校验参数
            DataValidateException.stopRun("上游公司别不允许为空！", "".equals(supCorpNo));
            // Only an exact empty string stops the run; stopRun raises the DataValidateException
            // declared by execute.
            DataValidateException.stopRun("上游通知单不允许为空！", "".equals(tbNo));

            // 取得数据
            ServiceSign svr = CrmServices.TAppCusPY.search.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "TBNo_", tbNo));
            // On failure the page returns with the service message and the buffer's "dataOut" is
            // not rewritten.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Keeps the exact rows shown, so synSupPY can submit them without searching again.
            buff.setValue("dataOut", dataOut.json());

            // 输出数据
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // The trailing numbers are column widths passed to each field.
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setShortName("");

            StringField col1 = new StringField(grid, "上游料号", "SupPart_", 4);
            col1.setAlign("center");
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");

            StringField col3 = new StringField(grid, "商品料号", "PartCode_", 3);
            col3.setAlign("center");
            RadioField col4 = new RadioField(grid, "价格类型", "PriceType_", 3);
            col4.add("进货价", "出厂价", "批发价", "零售价");
            col4.setAlign("center");

            DoubleField col5 = new DoubleField(grid, "原售价", "OldPrice_", 2);
            DoubleField col6 = new DoubleField(grid, "现售价", "NewPrice_", 2);
            DoubleField col7 = new DoubleField(grid, "调整额", "AdjPrice_", 2);

            AbstractGridLine line = grid.getLine(1);
            StringField col8 = new StringField(line, "备注", "Remark_");
            // On phones the fields are regrouped into four stacked lines, and the last three
            // render as tables.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col4, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            } else {
                // 备注行仅在备注不为空时显示
                grid.setBeforeOutput(gridLine -> {
                    // Only lines whose field list text contains "Remark_" are affected, and such a
                    // line is hidden when the current row's remark is empty.
                    if (gridLine.getFields().toString().indexOf("Remark_") > -1) {
                        gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_")));
                    }
                });
                // 第二行合并列显示
                line.getCell(0).setColSpan(grid.getMasterLine().getFields().size());
            }
            // 添加页脚
            footer.addButton("同意更新单价", "TFrmCusPY.synSupPY");

            // 提示消息
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after display so that reloading the page does not show it
            // again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage synSupPY() {
        // getSimpleName yields "TFrmCusPY", so this opens the same buffer that execute wrote.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmCusPY.class.getSimpleName())) {
            DataSet dataIn = new DataSet();
            String json = buff.getString("dataOut");
            dataIn.setJson(json);
            ServiceSign svr = CrmServices.TAppCusPY.synSupPY.callLocal(this, dataIn);
            if (svr.isFail()) {
                // Throwing here skips both the success message and the redirect.
                throw new RuntimeException(svr.dataOut().message());
            }
            buff.setValue("msg", "商品价格已成功更新到商品基本信息中，请注意查看！");
            // Redirecting runs execute again, which reads and clears the message set above.
            return new RedirectPage(this, "TFrmCusPY");
        }
    }

    /**
     * Hands funcId to the parent's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
