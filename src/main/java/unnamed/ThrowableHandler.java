/*
 * A single-method hook that background work calls with any error it meets.
 */
package unnamed;

/**
 * Receives the errors of background work on behalf of a screen.
 */
public interface ThrowableHandler {
    void handleThrowable(Throwable throwable);
}
