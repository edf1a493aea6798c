/*
 * Renders a card section whose heading holds the caption and an optional link menu, followed by
 * each child wrapped in a div.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.UrlMenu;

/** 标题下的一组行（标题为 HTML） */
public class UISheetCard extends UIComponent {
    private String caption = "";
    private UrlMenu url;

    public UISheetCard(UIComponent owner) {
        super(owner);
    }

    public UISheetCard setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** 标题旁的链接 */
    public UrlMenu getUrl() {
        // Created on the first call, so a card whose getUrl is never called writes no link.
        if (url == null) {
            url = new UrlMenu(null);
        }
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        // The caption is written unescaped, as HTML.
        html.print("<section class=\"card\"><h3>%s", caption);
        if (url != null) {
            url.output(html);
        }
        html.println("</h3>");
        for (UIComponent child : getComponents()) {
            html.print("<div>");
            child.output(html);
            html.println("</div>");
        }
        html.println("</section>");
    }
}
