/*
 * Carries only a message up through ServiceException; TBNoNotFindException and ExportExcelQueue
 * build on it.
 */
package site.obvoro.common.core;

/** 其消息会提示给用户的拒绝 */
public class WorkingException extends cn.cerc.db.core.ServiceException {

    public WorkingException(String message) {
        super(message);
    }
}
