/*
 * Download failure that carries an integer error type and passes it unchanged to BaseException,
 * together with the message and an optional cause.
 */
package unnamed;

public class DownloadException extends BaseException {
    public DownloadException(int errorType, String message) {
        super(errorType, message);
    }

    public DownloadException(int errorType, String message, Throwable throwable) {
        super(errorType, message, throwable);
    }
}
