// Stand-in for the summer framework's link component (cn.cerc.ui.vcl.UIUrl): an <a> element.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String target;
    private String text = "";

    private String hintMsg;

    public UIUrl() {
        super(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    /** A question the user confirms before the link opens. */
    public UIUrl setHintMsg(String hintMsg) {
        this.hintMsg = hintMsg;
        return this;
    }

    public String getHref() {
        return url.getUrl();
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl setTarget(String target) {
        this.target = target;
        return this;
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a href=\"%s\"", HtmlWriter.escape(url.getUrl()));
        if (hintMsg != null)
            html.print(" onclick=\"return confirm('%s')\"", HtmlWriter.escape(hintMsg));
        if (target != null)
            html.print(" target=\"%s\"", HtmlWriter.escape(target));
        html.print(">%s</a>", HtmlWriter.escape(text));
    }
}
