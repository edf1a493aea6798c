/*
 * Help section with an optional escaped caption and lines kept in insertion order, each written as
 * a paragraph.
 */
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** 工具栏中的帮助区段 */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String caption;

    public UISheetHelp(UIComponent owner) {
        super(owner);
    }

    public UISheetHelp setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** 一行帮助（HTML），有参数时以参数格式化 */
    public void addLine(String line, Object... args) {
        // Formatting only when arguments are given keeps a literal % in a plain line, so
        // addLine("50%") stays 50%.
        lines.add(args.length > 0 ? String.format(line, args) : line);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"help\">");
        if (caption != null) {
            html.print("<h4>%s</h4>", HtmlWriter.escape(caption));
        }
        for (String line : lines) {
            // Lines are written unescaped, so callers supply HTML.
            html.print("<p>%s</p>", line);
        }
        html.println("</section>");
    }
}
