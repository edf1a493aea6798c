/*
 * Looks up userinfo by user code alone through EntityOne and returns Optional, so callers choose
 * the fallback.
 */
package site.obvoro.common.cache;

import java.util.Optional;

import cn.cerc.db.core.Session;
import cn.cerc.mis.ado.EntityOne;
import site.obvoro.common.admin.entity.UserInfoEntity;

/** 用户，按用户代码查找 */
public class UserList {

    public static UserList build() {
        return new UserList();
    }

    public Optional<UserInfoEntity> get(String userCode) {
        // A fresh Session is opened for the read and closed right after it by try-with-resources.
        try (Session session = new Session()) {
            return Optional.ofNullable(EntityOne.open(() -> session, UserInfoEntity.class, userCode).get());
        }
    }

    /** 用户的姓名，无此用户时返回其代码 */
    public static String getName(String userCode) {
        // A null Name_ also falls back to the code, because Optional.map gives empty for a null
        // result.
        return build().get(userCode).map(UserInfoEntity::getName_).orElse(userCode);
    }
}
