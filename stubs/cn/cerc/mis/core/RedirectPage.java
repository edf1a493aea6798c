// Stand-in for the summer framework's redirect (cn.cerc.mis.core.RedirectPage): sends the browser to the url,
// relative to the form's own.
package cn.cerc.mis.core;

import java.io.IOException;

public class RedirectPage implements IPage {
    private final IForm form;
    private final String url;

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().sendRedirect(url);
        return null;
    }
}
