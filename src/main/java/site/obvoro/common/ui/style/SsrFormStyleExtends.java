/*
 * Adds a search button to a string form block by delegating to its searchButton method.
 */
package site.obvoro.common.ui.style;

import cn.cerc.ui.ssr.form.FormStringField;

/** 本项目自有的表单区块 */
public class SsrFormStyleExtends {

    /** 旁边带查询按钮的区块 */
    public FormStringField getCustomSearchButton(FormStringField block) {
        return block.searchButton();
    }
}
