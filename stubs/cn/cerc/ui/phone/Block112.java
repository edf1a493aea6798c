// Stand-in for the summer framework's phone line of a title on the left and a value on the right
// (cn.cerc.ui.phone.Block112).
package cn.cerc.ui.phone;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block112 extends UIComponent {
    private String leftText = "";
    private String rightText = "";

    public Block112(UIComponent owner) {
        super(owner);
    }

    public Block112 setLeftText(String leftText) {
        this.leftText = leftText;
        return this;
    }

    public Block112 setRightText(String rightText) {
        this.rightText = rightText;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"block112\"><span>%s</span><span>%s</span></div>", HtmlWriter.escape(leftText),
                HtmlWriter.escape(rightText));
    }
}
