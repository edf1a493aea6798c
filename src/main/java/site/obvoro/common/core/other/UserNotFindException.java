package site.obvoro.common.core.other;

/** No user of that code. */
public class UserNotFindException extends cn.cerc.db.core.ServiceException {

    public UserNotFindException(String userCode) {
        super(String.format("找不到用户：%s", userCode));
    }
}
