// Stand-in for the summer framework's one-slot card line.
package cn.cerc.ui.ssr.block;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(VuiChunk owner) {
        super(owner, 1);
    }
}
