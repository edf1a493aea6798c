/*
 * Lets plugins add links to a form's menu. attachMenu finds every MenuImpl plugin for the form and
 * calls each one in turn with the same section and funcCode.
 */
package site.obvoro.common.plugins;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import site.obvoro.common.ui.parts.UISheetUrl;

/** 插件加到表单页面上的菜单 */
public class Plugins {

    /** 向表单页面菜单（其 funcCode）加入链接的插件 */
    public interface MenuImpl extends PluginsImpl {
        void attachMenu(IForm form, UISheetUrl section, String funcCode);
    }

    public static void attachMenu(IForm form, UISheetUrl section, String funcCode) {
        // Links are added in the order PluginsFactory returns the plugins.
        for (MenuImpl plugin : PluginsFactory.getPluginsList(form, MenuImpl.class)) {
            plugin.attachMenu(form, section, funcCode);
        }
    }

    /**
     * isPhone is ignored, so this overload behaves exactly like the one without it.
     */
    public static void attachMenu(IForm form, UISheetUrl section, String funcCode, boolean isPhone) {
        attachMenu(form, section, funcCode);
    }
}
