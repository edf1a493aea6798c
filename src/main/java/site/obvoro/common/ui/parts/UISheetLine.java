/*
 * Section with an optional escaped caption heading; each child is written inside its own div, in
 * child order.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** 标题下若干行（其子部件）的区段 */
public class UISheetLine extends UIComponent {
    private String caption;

    public UISheetLine(UIComponent owner) {
        super(owner);
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"lines\">");
        // Without setCaption no heading is written.
        if (caption != null) {
            html.print("<h4>%s</h4>", HtmlWriter.escape(caption));
        }
        for (UIComponent child : getComponents()) {
            html.print("<div>");
            child.output(html);
            html.print("</div>");
        }
        html.println("</section>");
    }
}
