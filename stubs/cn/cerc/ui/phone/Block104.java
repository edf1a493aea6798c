// Stand-in for the summer framework's phone search line: a text box and its submit button (cn.cerc.ui.phone.Block104).
package cn.cerc.ui.phone;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block104 extends UIComponent {
    private final PhoneInput input = new PhoneInput();
    private final PhoneInput submit = new PhoneInput().setType("submit");

    public Block104(UIComponent owner) {
        super(owner);
    }

    public PhoneInput getInput() {
        return input;
    }

    public PhoneInput getSubmit() {
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block104\">");
        input.output(html, null);
        submit.output(html, null);
        html.println("</div>");
    }
}
