/*
 * Table column that shows a customer name from nameField and links each row to the CusInfo page,
 * passing that row's codeField value as the code parameter.
 */
package site.obvoro.common.crm.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** 客户栏：客户名称，链接到客户卡片（CusInfo） */
public class CusField extends AbstractField {

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, nameField);
        createUrl((row, url) -> url.setSite("CusInfo").putParam("code", row.getString(codeField)));
    }
}
