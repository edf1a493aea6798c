/*
 * An option field with the fixed title 单据状态 and four choices put in display order.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.OptionField;

/** 查询用的单据状态：全部、草稿（0）、生效（1）或作废（-1） */
public class StatusField extends OptionField {

    public StatusField(UIComponent owner, String field) {
        super(owner, "单据状态", field);
        put("", "所有状态");
        put("0", "草稿");
        put("1", "已生效");
        put("-1", "已作废");
    }
}
