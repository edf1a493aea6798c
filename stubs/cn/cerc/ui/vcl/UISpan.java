// Stand-in for the summer framework's <span> (cn.cerc.ui.vcl.UISpan).
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text = "";
    private String cssStyle;

    public UISpan() {
        super(null);
    }

    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    public UISpan setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<span%s%s>%s</span>", attributes(),
                cssStyle == null ? "" : " style=\"" + HtmlWriter.escape(cssStyle) + "\"", HtmlWriter.escape(text));
    }
}
