// Stand-in for the summer framework's free column (cn.cerc.ui.fields.CustomField): a grid cell that holds only
// what its text builder writes.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "");
        setWidth(width);
    }
}
