/*
 * Attaches a MarkdownHelp built from docs/help/{page}.md to the toolbar; a page without that
 * resource gets an empty help section.
 */
package site.obvoro.common.ui.mvc;

import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.docs.MarkdownHelp;

/** 页面的帮助，取自其 markdown 资源 docs/help/{page}.md（若有） */
public class PageHelp {

    public static void get(UIComponent toolbar, String page) {
        new MarkdownHelp(toolbar).loadResourceFile(null, "help/" + page + ".md");
    }
}
