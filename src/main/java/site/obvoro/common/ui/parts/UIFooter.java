/*
 * Builds a page footer from an optional select-all checkbox and a list of buttons written in the
 * order they were added; javascript: URLs become script buttons, and any other URL becomes a link
 * styled as a button.
 */
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** 页面的页脚按钮："javascript:" 网址在点击时执行，其它网址打开该页面 */
public class UIFooter extends UIComponent {
    private final List<UrlRecord> buttons = new ArrayList<>();
    /**
     * Null means no select-all checkbox is written.
     */
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    /** 加入一个勾选框，勾选所有同名的勾选框 */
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
            // checkAll receives the clicked box and this escaped target id.
            html.print("<label><input type=\"checkbox\" onclick=\"checkAll(this, '%s')\">全选</label>",
                    HtmlWriter.escape(checkAllTargetId));
        }
        for (UrlRecord button : buttons) {
            String url = button.getUrl();
            if (url.startsWith("javascript:")) {
                // substring(11) removes the 11-character javascript: prefix, so javascript:save()
                // becomes a button that runs save() on click.
                html.print("<button type=\"button\" onclick=\"%s\">%s</button>", HtmlWriter.escape(url.substring(11)),
                        HtmlWriter.escape(button.getName()));
            } else {
                html.print("<a class=\"button\" href=\"%s\">%s</a>", HtmlWriter.escape(url), HtmlWriter.escape(button.getName()));
            }
        }
        html.println("</footer>");
    }
}
