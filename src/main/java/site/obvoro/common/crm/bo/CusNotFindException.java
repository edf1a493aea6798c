/*
 * Checked exception whose message names the customer code that could not be found.
 */
package site.obvoro.common.crm.bo;

/** 找不到该客户代码 */
public class CusNotFindException extends Exception {

    public CusNotFindException(String cusCode) {
        super(String.format("找不到客户：%s", cusCode));
    }
}
