// Stand-in for the summer framework's two-slot card line.
package cn.cerc.ui.ssr.block;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(VuiChunk owner) {
        super(owner, 2);
    }

    public void slot1(VuiSlot slot) {
        slot(1, slot);
    }
}
