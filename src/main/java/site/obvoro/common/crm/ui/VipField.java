/*
 * Shows the name column and links each row to VipInfo, passing that row's codeField value as the
 * code parameter.
 */
package site.obvoro.common.crm.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 会员栏：会员姓名，链接到会员卡片（VipInfo） */
public class VipField extends AbstractField {

    public VipField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, nameField);
        createUrl((row, url) -> url.setSite("VipInfo").putParam("code", row.getString(codeField)));
    }
}
