/*
 * Carries a status code and a message through BaseException's constructor.
 */
package unnamed;

/**
 * Ends a whole download task with the given status.
 */
public class TaskException extends BaseException {
    public TaskException(int code, String message) {
        super(code, message);
    }
}
