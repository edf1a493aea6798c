package site.obvoro.common.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;

/** The page of a form, with the makers of its usual parts. */
public class UICustomPage extends UIPage {

    public UICustomPage(IForm form) {
        super(form);
    }

    @Override
    public UICustomPage setMessage(String message) {
        super.setMessage(message);
        return this;
    }

    public boolean isPhone() {
        return getForm().getClient().isPhone();
    }

    /** The page as a document: getContent() is its content. */
    public UICustomPage getDocument() {
        return this;
    }

    /** The content of the page. */
    public UIComponent getPageContent() {
        return getContent();
    }

    /** A search form in the content, keeping what is submitted in the buffer. */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        return new UIFormHorizontal(getContent(), buff);
    }

    /** A search form that keeps nothing between visits. */
    public UIFormHorizontal createSearch() {
        return createSearch(null);
    }

    /** A vertical form in the content: the page's form "search", which its buttons submit. */
    public UIFormVertical createForm() {
        return new UIFormVertical(getContent()).setId("search");
    }

    /** A grid in the owner, of id grid (the page's scripts find it by that id). */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        DataGrid grid = new DataGrid(owner).setDataSet(dataSet);
        grid.setId("grid");
        return grid;
    }
}
