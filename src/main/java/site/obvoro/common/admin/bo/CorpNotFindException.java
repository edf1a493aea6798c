/*
 * A checked exception, since it extends Exception; its message embeds the given corp number.
 */
package site.obvoro.common.admin.bo;

/** 找不到该帐套代码 */
public class CorpNotFindException extends Exception {

    public CorpNotFindException(String corpNo) {
        super(String.format("找不到帐套：%s", corpNo));
    }
}
