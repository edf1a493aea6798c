package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.UICustomPage;

/** A page opened as a dialog; here it shows as any page. */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        super(form);
    }
}
