package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/** A toolbar section of links that export the page's data. */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        setCaption("数据导出");
    }
}
