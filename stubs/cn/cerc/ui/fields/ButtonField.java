// Stand-in for the summer framework's button (cn.cerc.ui.fields.ButtonField): submits its form with name=value.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends UIComponent {
    private final String caption;
    private final String name;
    private final String value;

    public ButtonField(UIComponent owner, String caption, String name, String value) {
        super(owner);
        this.caption = caption;
        this.name = name;
        this.value = value;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">%s</button>", HtmlWriter.escape(name),
                HtmlWriter.escape(value), HtmlWriter.escape(caption));
    }
}
