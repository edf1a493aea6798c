// Stand-in for the summer framework's display choice of a search block. This stand-in shows every block.
package cn.cerc.ui.core;

public enum ViewDisplay {
    默认隐藏, 选择显示, 强制显示
}
