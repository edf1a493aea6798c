// Stand-in for the summer framework's three-slot card line.
package cn.cerc.ui.ssr.block;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(VuiChunk owner) {
        super(owner, 3);
    }

    public void slot1(VuiSlot slot) {
        slot(1, slot);
    }

    public void slot2(VuiSlot slot) {
        slot(2, slot);
    }
}
