/*
 * Looks up ourinfo rows by corp number through EntityOne and wraps the result in Optional, so each
 * caller picks its own default for a missing corp.
 */
package site.obvoro.common.cache;

import java.util.Optional;

import cn.cerc.db.core.Session;
import cn.cerc.mis.ado.EntityOne;
import site.obvoro.common.admin.entity.OurInfoEntity;

/** 帐套，按帐套代码查找 */
public class OurInfoList {

    public static OurInfoList build() {
        return new OurInfoList();
    }

    public static Optional<OurInfoEntity> get(String corpNo) {
        // The session is opened only for this read and is closed by try-with-resources once the
        // lookup returns.
        try (Session session = new Session(null, corpNo)) {
            return Optional.ofNullable(EntityOne.open(() -> session, OurInfoEntity.class).get());
        }
    }

    /** 帐套的行业代码 */
    public static String getIndustryCode(String corpNo) {
        // A missing corp and a null IndustryCode_ both give an empty string.
        return get(corpNo).map(OurInfoEntity::getIndustryCode_).orElse("");
    }

    /** 帐套在使用中（存在且未停用） */
    public boolean isPermit(String corpNo) {
        // A null Disable_ counts as in use.
        return get(corpNo).map(corp -> !Boolean.TRUE.equals(corp.getDisable_())).orElse(false);
    }
}
