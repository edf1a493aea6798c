package site.obvoro.common.scm.bo;

/** No supplier of that code. */
public class SupNotFindException extends Exception {

    public SupNotFindException(String supCode) {
        super(String.format("找不到供应商：%s", supCode));
    }
}
