package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A toolbar section of help lines. */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIComponent owner) {
        super(owner);
    }

    public void addLine(String line) {
        lines.add(line);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"help\">");
        for (String line : lines)
            html.print("<p>%s</p>", HtmlWriter.escape(line));
        html.println("</section>");
    }
}
