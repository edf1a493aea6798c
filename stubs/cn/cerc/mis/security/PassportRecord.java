// Stand-in for the summer framework's permission record (cn.cerc.mis.security.PassportRecord): what the signed-in
// user may do with one permission.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final IHandle handle;
    private final String permission;

    public PassportRecord(IHandle handle, String permission) {
        this.handle = handle;
        this.permission = permission;
    }

    public boolean isExecute() {
        return SecurityPolice.check(handle, permission, "execute");
    }

    public boolean isFinish() {
        return SecurityPolice.check(handle, permission, "finish");
    }

    public boolean isCancel() {
        return SecurityPolice.check(handle, permission, "cancel");
    }

    public boolean isOutput() {
        return SecurityPolice.check(handle, permission, "output");
    }

    public boolean isRecycle() {
        return SecurityPolice.check(handle, permission, "recycle");
    }
}
