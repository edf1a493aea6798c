package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** The page's footer buttons: a "javascript:" url runs on click, any other opens that page. */
public class UIFooter extends UIComponent {
    private final List<UrlRecord> buttons = new ArrayList<>();
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    /** Adds a tick box that ticks every box named so. */
    public void setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
    }

    public void addButton(String caption, String url) {
        buttons.add(new UrlRecord().setSite(url).setName(caption));
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<footer>");
        if (checkAllTargetId != null) {
            html.print("<label><input type=\"checkbox\" onclick=\"checkAll(this, '%s')\">全选</label>",
                    HtmlWriter.escape(checkAllTargetId));
        }
        for (UrlRecord button : buttons) {
            String url = button.getUrl();
            if (url.startsWith("javascript:")) {
                html.print("<button type=\"button\" onclick=\"%s\">%s</button>", HtmlWriter.escape(url.substring(11)),
                        HtmlWriter.escape(button.getName()));
            } else {
                html.print("<a class=\"button\" href=\"%s\">%s</a>", HtmlWriter.escape(url), HtmlWriter.escape(button.getName()));
            }
        }
        html.println("</footer>");
    }
}
