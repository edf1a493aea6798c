/*
 * A checked exception whose message names the supplier code that was not found.
 */
package site.obvoro.common.scm.bo;

/** 找不到该供应商代码 */
public class SupNotFindException extends Exception {

    public SupNotFindException(String supCode) {
        super(String.format("找不到供应商：%s", supCode));
    }
}
