/*
 * Page type for dialogs that adds nothing to UICustomPage, so it renders the same way.
 */
package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.UICustomPage;

/** 以对话框打开的页面；此处与一般页面显示相同 */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        super(form);
    }
}
