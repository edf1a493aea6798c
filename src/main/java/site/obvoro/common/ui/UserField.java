package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A user column: the user's name, linked to the user's page (UserInfo). */
public class UserField extends AbstractField {

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, nameField);
        createUrl((row, url) -> url.setSite("UserInfo").putParam("code", row.getString(codeField)));
    }
}
