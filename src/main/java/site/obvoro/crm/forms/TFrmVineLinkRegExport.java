/*
 * Fills TFrmVineLinkReg's export hook by adding two links to its export section, each pointing to
 * a method of that form.
 */
package site.obvoro.crm.forms;

import org.springframework.stereotype.Component;

import site.obvoro.common.ui.parts.UISheetExportUrl;

/** 下游商家管理的附加导出：未登录商城的下游商家、下游商家的登录终端 */
@Component
public class TFrmVineLinkRegExport implements TFrmVineLinkReg.TFrmVineLinkReg_executeImpl {

    @Override
    public void execute_attachExportSheetUrl(UISheetExportUrl section) {
        // The site values name form.method targets.
        section.addUrl().setName("导出未登录的下游商家").setSite("TFrmVineLinkReg.exportCusNotLogin");
        section.addUrl().setName("导出下游商家登录终端").setSite("TFrmVineLinkReg.exportCusUseClient");
    }
}
