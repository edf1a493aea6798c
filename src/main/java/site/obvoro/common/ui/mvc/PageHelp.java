package site.obvoro.common.ui.mvc;

import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.docs.MarkdownHelp;

/** The help of a page, from its markdown resource docs/help/{page}.md, where there is one. */
public class PageHelp {

    public static void get(UIComponent toolbar, String page) {
        new MarkdownHelp(toolbar).loadResourceFile(null, "help/" + page + ".md");
    }
}
