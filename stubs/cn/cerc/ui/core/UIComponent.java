// Stand-in for the summer framework's page component (cn.cerc.ui.core.UIComponent): a node of the page that
// writes its children's HTML in order.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.List;

public class UIComponent {
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private String id;
    private String cssClass;

    public UIComponent(UIComponent owner) {
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
    }

    /** Takes the child away (nothing where it is null or not a child). */
    public void remove(UIComponent child) {
        if (child != null && components.remove(child))
            child.owner = null;
    }

    public UIComponent addComponent(UIComponent component) {
        return component.setOwner(this);
    }

    /** Moves the component under another owner. */
    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
        return this;
    }

    public UIComponent getOwner() {
        return owner;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public String getId() {
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    /** The id and class attributes that are set, for an element's start tag. */
    protected String attributes() {
        return (id == null ? "" : " id=\"" + HtmlWriter.escape(id) + "\"")
                + (cssClass == null ? "" : " class=\"" + HtmlWriter.escape(cssClass) + "\"");
    }

    public void output(HtmlWriter html) {
        for (UIComponent child : components)
            child.output(html);
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }
}
