// Stand-in for the summer framework's button (cn.cerc.ui.fields.ButtonField): submits its form with its field (or,
// without one, its id) set to its value.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends UIComponent {
    private String name;
    private final String field;
    private String data;
    private String onclick;

    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, "");
    }

    public ButtonField(UIComponent owner, String name, String field, String value) {
        super(owner);
        this.name = name;
        this.field = field;
        this.data = value;
    }

    public ButtonField setName(String name) {
        this.name = name;
        return this;
    }

    /** The value it submits. */
    public ButtonField setData(String data) {
        this.data = data;
        return this;
    }

    public ButtonField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        String submit = field != null ? field : getId();
        html.print("<button type=\"submit\" name=\"%s\" value=\"%s\"%s%s>%s</button>", HtmlWriter.escape(submit),
                HtmlWriter.escape(data), attributes(), onclick == null ? "" : " onclick=\"" + HtmlWriter.escape(onclick) + "\"",
                HtmlWriter.escape(name));
    }
}
