// Stand-in for the summer framework's phone heading line (cn.cerc.ui.phone.Block102).
package cn.cerc.ui.phone;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIText;

public class Block102 extends UIComponent {
    private final UIText title = new UIText();

    public Block102(UIComponent owner) {
        super(owner);
    }

    public UIText getTitle() {
        return title;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block102\"><h4>");
        title.output(html);
        html.println("</h4></div>");
    }
}
