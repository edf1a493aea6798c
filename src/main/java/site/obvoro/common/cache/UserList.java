package site.obvoro.common.cache;

import java.util.Optional;

import cn.cerc.db.core.Session;
import cn.cerc.mis.ado.EntityOne;
import site.obvoro.common.admin.entity.UserInfoEntity;

/** The users, looked up by code. */
public class UserList {

    public static UserList build() {
        return new UserList();
    }

    public Optional<UserInfoEntity> get(String userCode) {
        try (Session session = new Session()) {
            return Optional.ofNullable(EntityOne.open(() -> session, UserInfoEntity.class, userCode).get());
        }
    }

    /** The user's name, or the code where there is no such user. */
    public static String getName(String userCode) {
        return build().get(userCode).map(UserInfoEntity::getName_).orElse(userCode);
    }
}
