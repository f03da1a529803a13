/*
 * Carries a status code, a message and an optional cause up through DownloadException's
 * constructors.
 */
package unnamed;

/**
 * Ends one page request of a download task with the given status.
 */
public class RequestException extends DownloadException {
    public RequestException(int code, String message) {
        super(code, message);
    }

    public RequestException(int code, String message, Throwable throwable) {
        super(code, message, throwable);
    }
}
