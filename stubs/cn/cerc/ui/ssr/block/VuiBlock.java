// Part of the phone-card stand-in: one line of a card, its slots side by side.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.HtmlWriter;

public abstract class VuiBlock extends cn.cerc.ui.core.UIComponent {
    private final VuiSlot[] slots;

    protected VuiBlock(VuiChunk owner, int slotCount) {
        super(owner);
        slots = new VuiSlot[slotCount];
    }

    protected void slot(int index, VuiSlot slot) {
        slots[index] = slot;
    }

    public void slot0(VuiSlot slot) {
        slot(0, slot);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block\">");
        for (VuiSlot slot : slots)
            if (slot != null)
                slot.output(html, (VuiChunk) getOwner());
        html.println("</div>");
    }
}
