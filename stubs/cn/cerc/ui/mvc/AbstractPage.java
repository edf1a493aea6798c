// Stand-in for the summer framework's page base (cn.cerc.ui.mvc.AbstractPage): a page of a form, which writes
// itself to the form's response.
package cn.cerc.ui.mvc;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;

public abstract class AbstractPage extends UIComponent implements IPage {
    private final IForm form;

    public AbstractPage(IForm form) {
        super(null);
        this.form = form;
    }

    public IForm getForm() {
        return form;
    }

    public HttpServletRequest getRequest() {
        return form.getRequest();
    }

    @Override
    public String execute() throws Exception {
        form.getResponse().setContentType("text/html;charset=utf-8");
        form.getResponse().getWriter().print(toString());
        return null;
    }
}
