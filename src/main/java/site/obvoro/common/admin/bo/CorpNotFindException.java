package site.obvoro.common.admin.bo;

/** No corp of that number. */
public class CorpNotFindException extends Exception {

    public CorpNotFindException(String corpNo) {
        super(String.format("找不到帐套：%s", corpNo));
    }
}
