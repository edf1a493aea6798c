package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** A toolbar section of links to other pages. */
public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();

    public UISheetUrl(UIComponent owner) {
        super(owner);
    }

    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"links\">");
        for (UrlRecord url : urls)
            html.print("<a href=\"%s\">%s</a> ", HtmlWriter.escape(url.getUrl()), HtmlWriter.escape(url.getName()));
        html.println("</section>");
    }
}
