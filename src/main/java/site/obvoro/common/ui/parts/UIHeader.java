/*
 * Writes a header whose breadcrumb always starts with a home link to /, followed by the added
 * menus in order, and then an escaped page title heading.
 */
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** 页面的页头：返回的路径（左侧菜单）与页面标题 */
public class UIHeader extends UIComponent {
    private final List<UrlRecord> leftMenus = new ArrayList<>();
    /**
     * Empty by default, which gives an empty h1.
     */
    private String pageTitle = "";

    public UIHeader(UIComponent owner) {
        super(owner);
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void addLeftMenu(String url, String name) {
        leftMenus.add(new UrlRecord().setSite(url).setName(name));
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<header><nav><a href=\"/\">首页</a>");
        for (UrlRecord menu : leftMenus) {
            // Each crumb is preceded by an escaped > separator, giving home > Orders > Detail for
            // two added menus.
            html.print(" &gt; <a href=\"%s\">%s</a>", HtmlWriter.escape(menu.getUrl()), HtmlWriter.escape(menu.getName()));
        }
        html.println("</nav><h1>%s</h1></header>", HtmlWriter.escape(pageTitle));
    }
}
