// Stand-in for the summer framework's menu groups.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    日常操作, 管理报表, 基本设置, 其它工具, 选购菜单, 定制菜单
}
