// Stand-in for the summer framework's group box (cn.cerc.ui.vcl.ext.UIGroupBox): a <div> around its children.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div%s>", attributes());
        super.output(html);
        html.println("</div>");
    }
}
