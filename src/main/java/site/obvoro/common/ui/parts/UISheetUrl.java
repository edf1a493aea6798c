/*
 * Link section that keeps UrlRecords in insertion order; callers fill each record that addUrl
 * returns, and output writes them as escaped links under an optional caption.
 */
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** 工具栏中链接到其它页面的区段 */
public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();
    private String caption;

    public UISheetUrl(UIComponent owner) {
        super(owner);
    }

    public UISheetUrl setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        // The record is stored before the caller sets its fields, so later changes still appear in
        // output.
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"links\">");
        if (caption != null) {
            html.print("<h4>%s</h4>", HtmlWriter.escape(caption));
        }
        for (UrlRecord url : urls) {
            // A target attribute is added only when the record has a target, and each link is
            // followed by a space.
            html.print("<a href=\"%s\"%s>%s</a> ", HtmlWriter.escape(url.getUrl()),
                    url.getTarget() == null ? "" : " target=\"" + HtmlWriter.escape(url.getTarget()) + "\"",
                    HtmlWriter.escape(url.getName()));
        }
        html.println("</section>");
    }
}
