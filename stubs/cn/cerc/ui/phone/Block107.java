// Stand-in for the summer framework's phone line of a caption and an input that offers a list of items
// (cn.cerc.ui.phone.Block107).
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIText;

public class Block107 extends UIComponent {
    private final UIText caption = new UIText();
    private final PhoneInput input = new PhoneInput();
    private final List<String> items = new ArrayList<>();

    public Block107(UIComponent owner) {
        super(owner);
    }

    public UIText getCaption() {
        return caption;
    }

    public PhoneInput getInput() {
        return input;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public void output(HtmlWriter html) {
        String list = "list" + System.identityHashCode(this);
        html.print("<div class=\"block107\"%s><label>", attributes());
        caption.output(html);
        html.print("</label>");
        input.output(html, list);
        html.print("<datalist id=\"%s\">", list);
        items.forEach(item -> html.print("<option value=\"%s\">", HtmlWriter.escape(item)));
        html.println("</datalist></div>");
    }
}
