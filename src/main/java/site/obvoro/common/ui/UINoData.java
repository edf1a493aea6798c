/*
 * Writes a fixed placeholder div that marks a list as having no rows to show, and holds no state.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** 清单无资料可显示的提示 */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"noData\">暂无数据</div>");
    }
}
