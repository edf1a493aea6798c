// Stand-in for the summer framework's form element (cn.cerc.ui.vcl.UIForm): a <form method="post"> around its
// children, with its hidden fields.
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIForm extends UIComponent {
    private final Map<String, String> hidden = new LinkedHashMap<>();
    private String action = "";
    private String enctype;

    public UIForm(UIComponent owner) {
        super(owner);
    }

    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    /** The hidden fields, by name. */
    public Map<String, String> getItems() {
        return hidden;
    }

    public UIForm addHidden(String name, String value) {
        hidden.put(name, value);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<form method=\"post\" action=\"%s\"%s%s>", HtmlWriter.escape(action), attributes(),
                enctype == null ? "" : " enctype=\"" + enctype + "\"");
        hidden.forEach((k, v) -> html.print("<input type=\"hidden\" id=\"%s\" name=\"%1$s\" value=\"%s\">",
                HtmlWriter.escape(k), HtmlWriter.escape(v)));
        html.println("");
        super.output(html);
        html.println("</form>");
    }
}
