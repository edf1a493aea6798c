/*
 * Extends ServiceException directly rather than WorkingException; its message embeds the user
 * code.
 */
package site.obvoro.common.core.other;

/** 找不到该用户代码 */
public class UserNotFindException extends cn.cerc.db.core.ServiceException {

    public UserNotFindException(String userCode) {
        super(String.format("找不到用户：%s", userCode));
    }
}
