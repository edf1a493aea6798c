/*
 * Builds an HTML grid column whose cell content comes from the supplier, using the given title and
 * width.
 */
package site.obvoro.common.style;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.grid.SsrGridColumn;

/** 本项目自有的表格栏位 */
public class SsrGridStyleCommon {

    /** 标题，以及由 supplier 为当前记录生成的 HTML */
    public SsrGridColumn getCustomString(String title, String field, Supplier<String> html, int width) {
        return SsrGridColumn.ofHtml(title, html, width);
    }
}
