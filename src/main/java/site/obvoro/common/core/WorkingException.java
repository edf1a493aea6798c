package site.obvoro.common.core;

/** A refusal whose message reaches the user. */
public class WorkingException extends Exception {

    public WorkingException(String message) {
        super(message);
    }
}
