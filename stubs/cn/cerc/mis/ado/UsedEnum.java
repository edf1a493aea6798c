// Stand-in for the summer framework's use status (cn.cerc.mis.ado.UsedEnum): Status_ 0, 1, 2.
package cn.cerc.mis.ado;

public enum UsedEnum {
    未使用, 使用中, 已停用
}
