// Part of the phone-line stand-ins (cn.cerc.ui.phone): an input of a form's line.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.HtmlWriter;

public class PhoneInput {
    private String id = "";
    private String name = "";
    private String value = "";
    private String type = "text";
    private String placeholder = "";
    private boolean autofocus;

    public PhoneInput setId(String id) {
        this.id = id;
        return this;
    }

    public PhoneInput setName(String name) {
        this.name = name;
        return this;
    }

    public PhoneInput setValue(String value) {
        this.value = value;
        return this;
    }

    public PhoneInput setType(String type) {
        this.type = type;
        return this;
    }

    public PhoneInput setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public PhoneInput setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    void output(HtmlWriter html, String list) {
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\" placeholder=\"%s\"%s%s>", type, HtmlWriter.escape(id),
                HtmlWriter.escape(name), HtmlWriter.escape(value), HtmlWriter.escape(placeholder), autofocus ? " autofocus" : "",
                list == null ? "" : " list=\"" + HtmlWriter.escape(list) + "\"");
    }
}
