package site.obvoro.common.mall.bo;

import java.util.List;

import cn.cerc.db.core.Session;

/** 铁科商城的店铺帐套：表 mall_shop 中 Platform_ 为 tieke 的帐套 */
public class ShopPlatformTieke {

    public static List<String> getCorpList(Session session) {
        return ShopPlatformDiaoyou.corpList(session, "tieke");
    }
}
