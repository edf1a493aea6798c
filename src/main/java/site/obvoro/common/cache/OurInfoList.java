package site.obvoro.common.cache;

import java.util.Optional;

import cn.cerc.db.core.Session;
import cn.cerc.mis.ado.EntityOne;
import site.obvoro.common.admin.entity.OurInfoEntity;

/** The corps, looked up by number. */
public class OurInfoList {

    public static OurInfoList build() {
        return new OurInfoList();
    }

    public static Optional<OurInfoEntity> get(String corpNo) {
        try (Session session = new Session(null, corpNo)) {
            return Optional.ofNullable(EntityOne.open(() -> session, OurInfoEntity.class).get());
        }
    }

    /** 帐套的行业代码 */
    public static String getIndustryCode(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getIndustryCode_).orElse("");
    }

    /** The corp is in use (it exists and is not stopped). */
    public boolean isPermit(String corpNo) {
        return get(corpNo).map(corp -> !Boolean.TRUE.equals(corp.getDisable_())).orElse(false);
    }
}
