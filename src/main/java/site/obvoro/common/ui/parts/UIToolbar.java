/*
 * Wraps whatever the inherited output writes for this component inside an aside element with the
 * toolbar class.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** 页面的工具栏：其帮助与链接区段 */
public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<aside class=\"toolbar\">");
        super.output(html);
        html.println("</aside>");
    }
}
