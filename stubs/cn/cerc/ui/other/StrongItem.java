// Stand-in for the summer framework's emphasised figure (cn.cerc.ui.other.StrongItem): a name and its value.
package cn.cerc.ui.other;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StrongItem extends UIComponent {
    private String name = "";
    private Object value = "";

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<span>%s：<strong>%s</strong></span>", HtmlWriter.escape(name), HtmlWriter.escape(String.valueOf(value)));
    }
}
