// Stand-in for the summer framework's card styles (cn.cerc.ui.ssr.block.SsrBlockStyleDefault): the contents of
// a block's slots.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.ui.core.HtmlWriter;

public class SsrBlockStyleDefault {

    /** The row's number. */
    public VuiSlot getIt() {
        return (html, chunk) -> html.print("<span>%d</span>", chunk.dataSet().recNo());
    }

    /** A link to the row's page. */
    public VuiSlot getOpera(Supplier<String> url) {
        return (html, chunk) -> html.print("<a href=\"%s\">内容</a>", HtmlWriter.escape(url.get()));
    }

    /** A title and the field's value. */
    public VuiSlot getRowString2(String title, String field) {
        return (html, chunk) -> {
            if (chunk.strict() && !chunk.dataSet().current().exists(field))
                throw new IllegalStateException("field not found: " + field);
            html.print("<span>%s：%s</span>", HtmlWriter.escape(title), HtmlWriter.escape(chunk.dataSet().getString(field)));
        };
    }
}
