/*
 * A Spring component describing this option by key and title. getValue reads the corp-level row
 * and gives an empty string when it is unset.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 帐套参数：零售默认客户代码（零售单未指定时使用）. */
@Component
public class BEDefaultCusCode {

    public String getKey() {
        return "BEDefaultCusCode";
    }

    public String getTitle() {
        return "零售默认客户代码";
    }

    public String getValue(IHandle handle) {
        return Options.getValue(handle, "", getKey());
    }

    /**
     * A static shortcut that creates a plain instance instead of going through the Spring bean.
     */
    public static String getCusCode(IHandle handle) {
        return new BEDefaultCusCode().getValue(handle);
    }
}
