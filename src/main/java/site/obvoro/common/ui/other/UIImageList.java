/*
 * Collects image entries in insertion order and renders them as figures under an escaped heading,
 * adding a delete link only to entries that keep a URL.
 */
package site.obvoro.common.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** 带标题的图片清单，可删除的图片附其删除链接 */
public class UIImageList extends UIComponent {
    private final String title;
    /**
     * Each entry is {src, delete URL or null}, and null means no delete link is written.
     */
    private final List<String[]> images = new ArrayList<>();

    public UIImageList(UIComponent owner, String title) {
        super(owner);
        this.title = title;
    }

    /** 可由该网址删除的图片 */
    public void add(String src, String deleteUrl) {
        add(src, deleteUrl, true);
    }

    public void add(String src, String deleteUrl, boolean deletable) {
        // When deletable is false the URL is dropped here, so output never sees it.
        images.add(new String[] { src, deletable ? deleteUrl : null });
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"imageList\"><h4>%s</h4>", HtmlWriter.escape(title));
        for (String[] image : images) {
            html.print("<figure><img src=\"%s\" alt=\"\">", HtmlWriter.escape(image[0]));
            if (image[1] != null) {
                html.print("<a href=\"%s\">删除</a>", HtmlWriter.escape(image[1]));
            }
            html.print("</figure>");
        }
        html.println("</div>");
    }
}
