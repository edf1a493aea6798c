package site.obvoro.common.ui.style;

import java.util.function.Supplier;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.block.VuiSlot;

/** The project's own card slots. */
public class SsrChunkStyleCommon {

    /** A title and the HTML that the supplier makes for the current row. */
    public VuiSlot getCustomString(String title, String field, Supplier<String> html) {
        return VuiSlot.ofHtml(title, html);
    }

    /** The same, on a line of its own. */
    public VuiSlot getCustomRowString(String title, String field, Supplier<String> html) {
        return VuiSlot.ofHtml(title, html);
    }

    /** The row's name, marked 互联 where the customer's corp is linked (VineCorp_ set); url() links it. */
    public VuiSlot getLinkBothField(DataSet dataSet, String title, String field) {
        return VuiSlot.ofHtml(title, () -> HtmlWriter.escape(dataSet.getString(field))
                + (dataSet.getString("VineCorp_").isEmpty() ? "" : "<sup>互联</sup>"));
    }
}
