/*
 * Link section preset with the data-export caption; links are added through addUrl.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/** 工具栏中导出页面资料的链接区段 */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        setCaption("数据导出");
    }
}
