// Stand-in for the summer framework's permission check (cn.cerc.mis.security.SecurityPolice): the signed-in user
// holds a permission wholly ("sell.base.manage") or for one action ("sell.base.manage.insert").
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class SecurityPolice {

    public static boolean check(IHandle handle, String permission, String action) {
        return handle.getSession().hasPermission(permission) || handle.getSession().hasPermission(permission + "." + action);
    }
}
