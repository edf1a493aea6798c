// Stand-in for the summer framework's plug-in mark: an interface a form offers for plug-ins to implement.
package cn.cerc.ui.plugins;

public interface PluginsImpl {
}
