// Stand-in for the summer framework's phone card of a title and lines, linked to a page (cn.cerc.ui.phone.Block307).
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UIText;

public class Block307 extends UIComponent {
    private final UIText title = new UIText();
    private final List<String> items = new ArrayList<>();
    private final UrlRecord url = new UrlRecord();

    public Block307(UIComponent owner) {
        super(owner);
    }

    public UIText getTitle() {
        return title;
    }

    public Block307 addItem(String item) {
        items.add(item);
        return this;
    }

    public UrlRecord getUrl() {
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a class=\"block307\" href=\"%s\"><h5>", HtmlWriter.escape(url.getUrl()));
        title.output(html);
        html.print("</h5>");
        items.forEach(item -> html.print("<div>%s</div>", HtmlWriter.escape(item)));
        html.println("</a>");
    }
}
