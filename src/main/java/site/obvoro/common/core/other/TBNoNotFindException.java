/*
 * A WorkingException whose message embeds the document number that was not found.
 */
package site.obvoro.common.core.other;

import site.obvoro.common.core.WorkingException;

/** 找不到该单据编号 */
public class TBNoNotFindException extends WorkingException {

    public TBNoNotFindException(String tbNo) {
        super(String.format("找不到单据：%s", tbNo));
    }
}
