// Stand-in for the summer framework's image (cn.cerc.ui.vcl.UIImage).
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIImage extends UIComponent {
    private String src = "";
    private String cssStyle;

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    public UIImage setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<img%s src=\"%s\" alt=\"\"%s>", attributes(), HtmlWriter.escape(src),
                cssStyle == null ? "" : " style=\"" + HtmlWriter.escape(cssStyle) + "\"");
    }
}
