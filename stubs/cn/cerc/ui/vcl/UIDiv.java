// Stand-in for the summer framework's <div> (cn.cerc.ui.vcl.UIDiv): its text, then its children.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {
    private String text = "";

    public UIDiv(UIComponent owner) {
        super(owner);
    }

    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div%s>%s", attributes(), HtmlWriter.escape(text));
        super.output(html);
        html.println("</div>");
    }
}
