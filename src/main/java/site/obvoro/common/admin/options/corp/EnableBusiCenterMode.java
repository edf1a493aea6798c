/*
 * Reads the corp-level EnableBusiCenterMode option and combines it with the corp's parent link to
 * decide whether customer buttons are enabled.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;
import site.obvoro.common.core.GroupToken;

/** 帐套参数：业务中心模式：子公司的客户由业务中心统一建立与维护. */
public class EnableBusiCenterMode {

    public static boolean isOn(IHandle handle) {
        return Options.isCorpOn(handle, "EnableBusiCenterMode");
    }

    /** 增加或修改客户的按钮：开启此模式时，下属公司不可使用 */
    public static boolean enableButton(IHandle handle) {
        // When the option is off, this short-circuits to true without loading ourinfo. When it is
        // on, the result is false only if ParentCorp_ is set.
        return !isOn(handle) || !new GroupToken(handle).isChildCorp();
    }
}
