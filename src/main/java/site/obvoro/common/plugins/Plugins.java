package site.obvoro.common.plugins;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import site.obvoro.common.ui.parts.UISheetUrl;

/** The menus that plug-ins add to a form's page. */
public class Plugins {

    /** A plug-in that adds links to the menu of a form's page (its funcCode). */
    public interface MenuImpl extends PluginsImpl {
        void attachMenu(IForm form, UISheetUrl section, String funcCode);
    }

    public static void attachMenu(IForm form, UISheetUrl section, String funcCode) {
        for (MenuImpl plugin : PluginsFactory.getPluginsList(form, MenuImpl.class)) {
            plugin.attachMenu(form, section, funcCode);
        }
    }

    public static void attachMenu(IForm form, UISheetUrl section, String funcCode, boolean isPhone) {
        attachMenu(form, section, funcCode);
    }
}
