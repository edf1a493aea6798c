/*
 * Lets a user browse a category tree one level at a time, move checked records (customers,
 * suppliers, areas or parts) into a chosen category, and add or delete subcategories. All three
 * public handlers open the same per-user MemoryBuffer named "TFrmMoveCategory.moveCategory" and
 * share state through it. execute stores the checked codes there and reads PCode and categoryTag
 * through jspPage.getValue. appendCusObject and deleteCusObject read categoryTag straight from
 * that buffer, so it must already be stored there. categoryTag picks the service and the form URLs
 * in every branch chain, and any value not matched there falls through to the part branch.
 */
package site.obvoro.crm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes the Spring container build a new instance on each lookup, so the form
 * holds no state in fields between requests.
 */
@Webform(module = "it", name = "分类授权管控", group = MenuGroupEnum.基本设置)
@Component
@Permission("users")
@Scope("prototype")
public class TFrmMoveCategory extends CustomForm {

    /**
     * Runs in one of two modes: when moveTag is present it moves the buffered codes and redirects,
     * and otherwise it lists the children of PCode in a grid.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("分类授权管控");
        setName("分类授权管控");
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("分类授权管控");
        // Uses the same buffer key as appendCusObject and deleteCusObject, which is how the
        // checked codes, the tag and the delete message reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmMoveCategory.moveCategory")) {
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
            });
            // Only the text before the first "=" of each checkbox value is kept; for example
            // "C001=Acme" becomes cusCode0 = "C001". When no checkbox is sent, the earlier
            // selection stays in the buffer.
            String[] cusCodes = getRequest().getParameterValues("checkBoxName");
            if (cusCodes != null) {
                buff.setValue("cusCodesLength", cusCodes.length);
                for (int i = 0; i < cusCodes.length; i++) {
                    String[] arr = cusCodes[i].split("=");
                    buff.setValue("cusCode" + i, arr[0]);
                }
            }
            String PCode = jspPage.getValue(buff, "PCode");
            String categoryTag = jspPage.getValue(buff, "categoryTag");
            // 移动分类到指定分类下
            String moveTag = getRequest().getParameter("moveTag");
            // The "移动" link sets moveTag; a blank or whitespace-only value means list mode.
            if (moveTag != null && !"".equals(moveTag.trim())) {
                // If no selection count has ever been stored, the service call is skipped, but the
                // redirect below still happens.
                if (!"".equals(jspPage.getValue(buff, "cusCodesLength"))) {
                    DataSet dataIn = new DataSet();
                    // The target category goes in the head, with one row per buffered record code;
                    // the stored count bounds the loop, so leftover keys from a larger earlier
                    // selection are ignored.
                    dataIn.head().setValue("ObjType_", PCode);
                    for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "cusCodesLength")); i++) {
                        dataIn.append().setValue("Code_", jspPage.getValue(buff, "cusCode" + i));
                    }
                    ServiceSign svr;
                    // "cus" and "cusArea" share the customer service, and an unmatched tag goes to
                    // the part stock service.
                    if ("cus".equals(categoryTag) || "cusArea".equals(categoryTag)) {
                        svr = CrmServices.TAppCusInfo.UpdateObjType.callLocal(this, dataIn);
                    } else if ("sup".equals(categoryTag)) {
                        svr = ScmServices.TAppSupInfo.UpdateObjType.callLocal(this, dataIn);
                    } else if ("cus1".equals(categoryTag)) {
                        svr = CrmServices.TAppCusInfo1.UpdateObjType.callLocal(this, dataIn);
                    } else {
                        svr = StockServices.TAppPartStock.UpdateObjType.callLocal(this, dataIn);
                    }
                    // On failure the page only shows the service message and does not redirect, so
                    // the user stays on the move page.
                    if (svr.isFail()) {
                        return jspPage.setMessage(svr.message());
                    }
                }

                // After the move, or when there was nothing to move, control returns to the list
                // form for this kind of record.
                if ("cus".equals(categoryTag)) {
                    return new RedirectPage(this, "TFrmCusInfo");
                } else if ("sup".equals(categoryTag)) {
                    return new RedirectPage(this, "TFrmSupInfo");
                } else if ("cusArea".equals(categoryTag)) {
                    return new RedirectPage(this, "TFrmCusArea");
                } else if ("cus1".equals(categoryTag)) {
                    return new RedirectPage(this, "TFrmCusInfo1");
                } else {
                    return new RedirectPage(this, "TFrmPartInfo");
                }

            }
            // These URLs drive the grid links and footer buttons; each tag maps to its own form's
            // moveCategory, appendCusObject and deleteCusObject.
            String moveUrl = "";
            String appendUrl = "";
            String deleteUrl = "";
            if ("cus".equals(categoryTag)) {
                moveUrl = "TFrmCusInfo.moveCategory";
                appendUrl = "TFrmCusInfo.appendCusObject";
                deleteUrl = "TFrmCusInfo.deleteCusObject";
            } else if ("sup".equals(categoryTag)) {
                moveUrl = "TFrmSupInfo.moveCategory";
                appendUrl = "TFrmSupInfo.appendCusObject";
                deleteUrl = "TFrmSupInfo.deleteCusObject";
            } else if ("cusArea".equals(categoryTag)) {
                moveUrl = "TFrmCusArea.moveCategory";
                appendUrl = "TFrmCusArea.appendCusObject";
                deleteUrl = "TFrmCusArea.deleteCusObject";
            } else if ("cus1".equals(categoryTag)) {
                moveUrl = "TFrmCusInfo1.moveCategory";
                appendUrl = "TFrmCusInfo1.appendCusObject";
                deleteUrl = "TFrmCusInfo1.deleteCusObject";
            } else {
                moveUrl = "TFrmPartInfo.moveCategory";
                appendUrl = "TFrmPartInfo.appendCusObject";
                deleteUrl = "TFrmPartInfo.deleteCusObject";
            }
            //默认根目录
            DataRow headIn = new DataRow();
            // A non-empty PCode lists that category's children by parent code. Without it, the
            // query uses a fixed root Code_ for each tag: the three customer tags share one root.
            if (!"".equals(PCode)) {
                headIn.setValue("PCode_", PCode);
            } else if ("cus".equals(categoryTag) || "cusArea".equals(categoryTag) || "cus1".equals(categoryTag)) {
                headIn.setValue("Code_", "1001");
            } else if ("sup".equals(categoryTag)) {
                headIn.setValue("Code_", "1002");
            } else {
                headIn.setValue("Code_", "1003");
            }
            ServiceSign svr = PdmServices.TAppObjType.GetTypeList.callLocal(this, headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet ds = svr.dataOut();
            // An empty result still builds the grid; only a notice naming the parent code is
            // added.
            if (ds.size() == 0) {
                jspPage.setMessage(String.format("该类别 %s 下没有其子类别", PCode));
            }
            // Java lambdas can capture only effectively final locals, and moveUrl and deleteUrl
            // are reassigned above, so final copies are captured instead.
            String moveUrl1 = moveUrl;
            String deleteUrl1 = deleteUrl;
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "分类代码", "Code_", 4);
            StringField col2 = new StringField(grid, "分类名称", "Name_", 4);
            // Clicking a category name reloads the move page one level down, with that row's code
            // as the new PCode.
            col2.createUrl((record, url) -> {
                url.setSite(moveUrl1);
                url.putParam("PCode", record.getString("Code_"));
            });

            StringField col3 = new StringField(grid, "备注信息", "Remark_", 4);
            StringField col4 = new StringField(grid, "子分类数", "Children_", 4);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("移动");
            // Same target as the name link, plus moveTag=true, so the buffered codes are moved
            // into this row's category.
            opera.createUrl((record, url) -> {
                url.setSite(moveUrl1);
                url.putParam("PCode", record.getString("Code_"));
                url.putParam("moveTag", "true");
            });
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("");
            opera1.setValue("删除分类");
            // Sends the row's code as "code" to the tag's deleteCusObject handler.
            opera1.createUrl((record, url) -> {
                url.setSite(deleteUrl1);
                url.putParam("code", record.getString("Code_"));
            });

            // The new subcategory is created under the current PCode, which is empty at the root.
            footer.addButton("增加分类", String.format("%s?PCode=%s", appendUrl, PCode));
            if (!"".equals(PCode)) {
                // The parent code is the current one minus its last four characters; for example
                // "10010002" gives "1001".
                footer.addButton("返回上级", String.format("%s?PCode=%s", moveUrl, PCode.substring(0, PCode.length() - 4)));
            }
            // On phones the columns are regrouped into three lines per record instead of the
            // default row layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col2, opera);
                grid.addLine().addItem(col1, col4);
                grid.addLine().addItem(col3, opera1);
            }
            String msg = jspPage.getValue(buff, "msg");
            // The message that deleteCusObject leaves in the buffer is shown once and then
            // cleared, so it does not reappear on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 增加子类
     */
    public IPage appendCusObject() {
        // Shows a form for a new subcategory under the buffered PCode, and saves it only when the
        // request carries the opera parameter.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.setPageTitle("增加分类");
        setName("增加分类");
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("增加分类");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmMoveCategory.moveCategory")) {
            String PCode = jspPage.getValue(buff, "PCode");
            // categoryTag comes from the buffer, not the request, so it depends on execute having
            // stored it earlier.
            String categoryTag = buff.getString("categoryTag");
            String appendUrl = "";
            if ("cus".equals(categoryTag)) {
                appendUrl = "TFrmCusInfo.appendCusObject";
            } else if ("sup".equals(categoryTag)) {
                appendUrl = "TFrmSupInfo.appendCusObject";
            } else if ("cusArea".equals(categoryTag)) {
                appendUrl = "TFrmCusArea.appendCusObject";
            } else if ("cus1".equals(categoryTag)) {
                appendUrl = "TFrmCusInfo1.appendCusObject";
            } else {
                appendUrl = "TFrmPartInfo.appendCusObject";
            }
            UIFormVertical form = jspPage.createForm();
            // The form posts back to the appendCusObject handler of the tag's own form, not to
            // this class directly.
            form.setAction(appendUrl);
            form.setId("appendCusObject");

            // Shows the parent's name, or the raw code if no ObjectTypeEntity is found for that
            // key.
            String objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, PCode)
                    .map(ObjectTypeEntity::getName_).orElse(PCode);
            StringField fdParentName = new StringField(form, "父阶分类", "parentName");
            fdParentName.setReadonly(true);
            form.current().setValue(fdParentName.getField(), objectName);
            StringField fdName = new StringField(form, "增加子类", "name");
            StringField fdRemark = new StringField(form, "备注说明", "remark");

            // Fills the fields from the submitted request so that fdName and fdRemark hold the
            // posted values.
            form.readAll();

            footer.addButton("保存并返回", String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");
            // With no opera parameter, or an empty one, this is a first display: the empty form is
            // returned and nothing is saved.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            String name = fdName.getString();
            String remark = fdRemark.getString();
            // Appends the new category under PCode; on success control goes back to the tag's
            // moveCategory page.
            ServiceSign svr = PdmServices.TAppObjType.Append.callLocal(this, //
                    DataRow.of("PCode_", PCode, "Name_", name, "Remark_", remark));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            return returnPage(categoryTag);
        }
    }

    /**
     * 删除子类
     */
    public IPage deleteCusObject() {
        // Deletes the category given by the code parameter. The result, success or the service
        // message, is always left in "msg" for execute to show after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmMoveCategory.moveCategory")) {
            String code = getRequest().getParameter("code");
            ServiceSign svr = PdmServices.TAppObjType.Delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format("分类%s删除成功！", code));
            }
            String categoryTag = buff.getString("categoryTag");

            return returnPage(categoryTag);
        }
    }

    /**
     * Maps the tag to the moveCategory page of the matching form, with the part form as the
     * fallback.
     */
    private IPage returnPage(String categoryTag) {
        if ("cus".equals(categoryTag)) {
            return new RedirectPage(this, "TFrmCusInfo.moveCategory");
        } else if ("sup".equals(categoryTag)) {
            return new RedirectPage(this, "TFrmSupInfo.moveCategory");
        } else if ("cusArea".equals(categoryTag)) {
            return new RedirectPage(this, "TFrmCusArea.moveCategory");
        } else if ("cus1".equals(categoryTag)) {
            return new RedirectPage(this, "TFrmCusInfo1.moveCategory");
        } else {
            return new RedirectPage(this, "TFrmPartInfo.moveCategory");
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Passes the function code to the base class's default dispatch.
        return super.callDefault(funcCode);
    }
}
