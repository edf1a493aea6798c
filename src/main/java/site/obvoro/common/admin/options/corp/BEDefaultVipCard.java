/*
 * A Spring component describing this option by key and title. getValue reads the corp-level row
 * and is empty when unset.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** 帐套参数：零售默认会员卡号（零售单未指定时使用）. */
@Component
public class BEDefaultVipCard {

    public String getKey() {
        return "BEDefaultVipCard";
    }

    public String getTitle() {
        return "零售默认会员卡号";
    }

    public String getValue(IHandle handle) {
        return Options.getValue(handle, "", getKey());
    }
}
