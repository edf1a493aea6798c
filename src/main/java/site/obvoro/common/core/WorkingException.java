package site.obvoro.common.core;

/** A refusal whose message reaches the user. */
public class WorkingException extends cn.cerc.db.core.ServiceException {

    public WorkingException(String message) {
        super(message);
    }
}
