package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A card of lines under a caption (the caption is HTML). */
public class UISheetCard extends UIComponent {
    private String caption = "";

    public UISheetCard(UIComponent owner) {
        super(owner);
    }

    public UISheetCard setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<section class=\"card\"><h3>%s</h3>", caption);
        for (UIComponent child : getComponents()) {
            html.print("<div>");
            child.output(html);
            html.println("</div>");
        }
        html.println("</section>");
    }
}
