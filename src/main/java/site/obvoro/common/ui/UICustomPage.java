/*
 * A page class with helpers that build common parts into its content: search forms, a vertical
 * form and data grids.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;

/** 表单的页面，及建立其常用部件的方法 */
public class UICustomPage extends UIPage {

    public UICustomPage(IForm form) {
        super(form);
    }

    @Override
    public UICustomPage setMessage(String message) {
        // Overridden only to return UICustomPage, so calls can be chained.
        super.setMessage(message);
        return this;
    }

    public boolean isPhone() {
        return getForm().getClient().isPhone();
    }

    /** 作为文件的页面：getContent() 为其内容 */
    public UICustomPage getDocument() {
        return this;
    }

    /** 页面的内容 */
    public UIComponent getPageContent() {
        return getContent();
    }

    /** 内容中的查询表单，所提交的值保存于缓存 */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        // The search form is always placed in the page content, whatever other owners exist.
        return new UIFormHorizontal(getContent(), buff);
    }

    /** 不在访问之间保存任何值的查询表单 */
    public UIFormHorizontal createSearch() {
        return createSearch(null);
    }

    /** 内容中的纵向表单：页面的表单 "search"，由其按钮提交 */
    public UIFormVertical createForm() {
        // Each call creates a new form with the id search, so two calls give two elements with the
        // same id.
        return new UIFormVertical(getContent()).setId("search");
    }

    /** 所有者中的表格，id 为 grid（页面脚本以此 id 查找） */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        DataGrid grid = new DataGrid(owner).setDataSet(dataSet);
        // Every grid gets the same id, so scripts finding it by id see only one grid per page.
        grid.setId("grid");
        return grid;
    }
}
