package site.obvoro.common.crm.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A member column: the member's name, linked to the member's card (VipInfo). */
public class VipField extends AbstractField {

    public VipField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, nameField);
        createUrl((row, url) -> url.setSite("VipInfo").putParam("code", row.getString(codeField)));
    }
}
