/*
 * Factory methods that build VuiSlot card cells whose HTML comes from a supplier evaluated when
 * the slot renders.
 */
package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.block.VuiSlot;

/** 本项目自有的卡片栏位 */
public class SsrChunkStyleCommon {

    /** 标题，以及由 supplier 为当前记录生成的 HTML */
    public VuiSlot getCustomString(String title, String field, Supplier<String> html) {
        return VuiSlot.ofHtml(title, html);
    }

    /** 同上，独占一行 */
    public VuiSlot getCustomRowString(String title, String field, Supplier<String> html) {
        // Built the same way as getCustomString.
        return VuiSlot.ofHtml(title, html);
    }

    /** 该记录的名称，客户帐套已互联（VineCorp_ 已设）时标注 互联；url() 为其链接 */
    public VuiSlot getLinkBothField(DataSet dataSet, String title, String field) {
        // The lambda reads dataSet at render time, so it shows the row that is current then; a
        // non-empty VineCorp_ adds the superscript mark.
        return VuiSlot.ofHtml(title, () -> HtmlWriter.escape(dataSet.getString(field))
                + (dataSet.getString("VineCorp_").isEmpty() ? "" : "<sup>互联</sup>"));
    }
}
