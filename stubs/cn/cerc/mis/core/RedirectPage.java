// Stand-in for the summer framework's redirect (cn.cerc.mis.core.RedirectPage): sends the browser to the url (with
// the parameters put), relative to the form's own.
package cn.cerc.mis.core;

import java.io.IOException;

import cn.cerc.ui.core.UrlRecord;

public class RedirectPage implements IPage {
    private IForm form;
    private final UrlRecord url = new UrlRecord();

    public RedirectPage() {
    }

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url.setSite(url);
    }

    public IForm getForm() {
        return form;
    }

    public void setForm(IForm form) {
        this.form = form;
    }

    public RedirectPage setUrl(String url) {
        this.url.setSite(url);
        return this;
    }

    public RedirectPage put(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(url.getUrl());
        return null;
    }
}
