// Stand-in for the summer framework's action column (cn.cerc.ui.fields.OperaField): a link on each row.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        super(owner, "操作", "_opera_");
    }

    @Override
    protected String getText() {
        return "内容";
    }
}
