// Stand-in for the summer framework's plug-in look-up (cn.cerc.ui.plugins.PluginsFactory): the Spring beans that
// implement a form's plug-in interface.
package cn.cerc.ui.plugins;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

public class PluginsFactory {

    public static <T> List<T> getPluginsList(IHandle handle, Class<T> clazz) {
        return new ArrayList<>(Application.getContext().getBeansOfType(clazz).values());
    }
}
