// Part of the phone-card stand-in (cn.cerc.ui.ssr.block): what one slot of a block shows for the current row.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.HtmlWriter;

public interface VuiSlot {
    void output(HtmlWriter html, VuiChunk chunk);
}
