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
    private String type = "submit";
    private String phoneClass;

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

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    /** submit (the default), or button: a button that only runs its onclick. */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    /** The class of the button on a phone. */
    public ButtonField setCSSClass_phone(String phoneClass) {
        this.phoneClass = phoneClass;
        return this;
    }

    /** The request was sent by this button (its field holds its value). */
    public boolean isPressed(javax.servlet.http.HttpServletRequest request) {
        String submit = field != null ? field : getId();
        return submit != null && data.equals(request.getParameter(submit));
    }

    public ButtonField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        String submit = field != null ? field : getId();
        html.print("<button type=\"%s\" name=\"%s\" value=\"%s\"%s%s%s>%s</button>", type, HtmlWriter.escape(submit),
                HtmlWriter.escape(data), attributes(), onclick == null ? "" : " onclick=\"" + HtmlWriter.escape(onclick) + "\"",
                phoneClass == null ? "" : " data-phone-class=\"" + HtmlWriter.escape(phoneClass) + "\"", HtmlWriter.escape(name));
    }
}
