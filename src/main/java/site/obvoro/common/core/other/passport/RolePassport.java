/*
 * Maps the current user's RoleCode_ to RoleEnum by ordinal.
 */
package site.obvoro.common.core.other.passport;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.cache.UserList;

/** 当前用户的角色（userinfo.RoleCode_） */
public class RolePassport {

    public enum RoleEnum {
        普通用户, 货主
    }

    public static RoleEnum getRole(IHandle handle) {
        // A missing user or a null RoleCode_ gives 0, which is 普通用户; a code of 1 gives 货主.
        int code = UserList.build().get(handle.getUserCode()).map(u -> u.getRoleCode_() == null ? 0 : u.getRoleCode_()).orElse(0);
        return RoleEnum.values()[code];
    }
}
