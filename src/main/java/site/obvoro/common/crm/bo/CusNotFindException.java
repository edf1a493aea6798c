package site.obvoro.common.crm.bo;

/** No customer of that code. */
public class CusNotFindException extends Exception {

    public CusNotFindException(String cusCode) {
        super(String.format("找不到客户：%s", cusCode));
    }
}
