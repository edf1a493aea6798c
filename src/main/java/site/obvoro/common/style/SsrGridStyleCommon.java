package site.obvoro.common.style;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.grid.SsrGridColumn;

/** The project's own grid columns. */
public class SsrGridStyleCommon {

    /** A title and the HTML that the supplier makes for the current row. */
    public SsrGridColumn getCustomString(String title, String field, Supplier<String> html, int width) {
        return SsrGridColumn.ofHtml(title, html, width);
    }
}
