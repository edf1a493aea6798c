package site.obvoro.common.ui.style;

import cn.cerc.ui.ssr.form.FormStringField;

/** The project's own form blocks. */
public class SsrFormStyleExtends {

    /** The block with the search button beside it. */
    public FormStringField getCustomSearchButton(FormStringField block) {
        return block.searchButton();
    }
}
