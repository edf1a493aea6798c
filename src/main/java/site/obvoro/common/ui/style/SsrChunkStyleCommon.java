package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.block.VuiSlot;

/** The project's own card slots. */
public class SsrChunkStyleCommon {

    /** A title and the HTML that the supplier makes for the current row. */
    public VuiSlot getCustomString(String title, String field, Supplier<String> html) {
        return (out, chunk) -> out.print("<span>%s%s</span>", title.isEmpty() ? "" : HtmlWriter.escape(title) + "：",
                html.get());
    }
}
