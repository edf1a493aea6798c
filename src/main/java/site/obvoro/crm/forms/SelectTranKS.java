/*
 * Builds a pick-list page of records returned by the SvrTranKS search service, so the user can
 * pull one into another document. Context values are read from the user's memory buffer and used
 * for the page title, the back button, the search record and the target type. The search record,
 * with today as the default date range, is passed to the service. The result grid gives each row a
 * "选择" link that calls a function from the page's script file.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CustomerComplaintHEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested.
 */
@Webform(module = "my", name = "导入客诉单", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-20")
public class SelectTranKS extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addScriptFile("js/crm/SelectTranKS.js");

        // The buffer key combines the user code with a fixed name, so each user has one set of
        // context values for this page. Try-with-resources closes the buffer when the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("SelectTranKS"))) {
            String selectTitle = jspPage.getValue(buff, "selectTitle");
            String proirPage = jspPage.getValue(buff, "proirPage");
            String cusCode = jspPage.getValue(buff, "cusCode");
            CustomerComplaintHEntity.CustomerComplaintPlanEnum plan = buff.getEnum("plan_",
                    CustomerComplaintHEntity.CustomerComplaintPlanEnum.class);
            String tbType = jspPage.getValue(buff, "tb");

            header.setPageTitle(selectTitle);
            UIFooter footer = jspPage.getFooter();
            footer.addButton("返回", proirPage);
            // 搜索框
            UIFormHorizontal search = jspPage.createSearch();
            new DateField(search, "起始日期", "start_date_");
            search.current().setValue("start_date_", new FastDate());
            new DateField(search, "截止日期", "end_date_");
            search.current().setValue("end_date_", new FastDate());
            new StringField(search, "查询条件", "search_text_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // Status, customer and plan are not search inputs. They are written into the same
            // record so they reach the service along with the user's dates and text.
            search.current().setValue("status_", 1);
            search.current().setValue("cus_code_", cusCode);
            search.current().setValue("plan_", plan);
            search.readAll();
            var svr = CrmServices.SvrTranKS.search.callLocal(this, search.current());

            // On failure the page shows only the service message, and no grid is built.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            DataGrid grid = jspPage.createGrid(form, dataOut);

            new ItField(grid);
            new TBLinkField(grid, "单据编号", "tb_no_");
            new StringField(grid, "单据日期", "tb_date_");
            new DescSpecField(grid, "商品名称", "part_code_");
            new CusField(grid, "客户名称", "cus_code_", "cus_name_");
            new TBLinkField(grid, "来源单号", "src_no_");
            // The target type is computed once, outside the per-row lambda. String.valueOf turns a
            // null tb into "null", which becomes "NULL"; "ab" becomes "AB".
            String toTB = jsString(String.valueOf(tbType).toUpperCase());
            new OperaField(grid).setValue("选择").createUrl((ds, url) -> {
                // For the RB type the link passes only the row's number to importKS. Every other
                // type calls shop_addTBNo with KS as the source, the row's number and the
                // upper-cased target.
                if (TBType.RB.name().equals(tbType)) {
                    url.setSite("javascript:importKS('%s')", jsString(ds.getString("tb_no_")));
                } else {
                    url.setSite("javascript:shop_addTBNo({'fromTB':'%s','tbNo':'%s','toTB':'%s'})", TBType.KS.name(),
                            jsString(ds.getString("tb_no_")), toTB);
                }
            });
        }

        return jspPage;
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes text placed inside single-quoted JavaScript strings in the link URLs. Null becomes
     * an empty string.
     */
    private static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // Backslash, both quotes, angle brackets, ampersand, percent and control characters
            // become two-digit hex escapes. For example, O'K<1> becomes O\x27K\x3c1\x3e.
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '%' || c < 0x20)
                sb.append(String.format("\\x%02x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

}
