/*
 * Grid field that shows the name column and links each row to the UserInfo page, passing that
 * row's code column as the code parameter.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 用户栏：用户姓名，链接到用户页面（UserInfo） */
public class UserField extends AbstractField {

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, nameField);
        createUrl((row, url) -> url.setSite("UserInfo").putParam("code", row.getString(codeField)));
    }
}
