package site.obvoro.common.core.other;

import site.obvoro.common.core.WorkingException;

/** No bill of that number. */
public class TBNoNotFindException extends WorkingException {

    public TBNoNotFindException(String tbNo) {
        super(String.format("找不到单据：%s", tbNo));
    }
}
