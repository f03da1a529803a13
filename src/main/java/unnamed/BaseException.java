/*
 * Carries an int status code beside the usual message and cause, so callers can branch on
 * getCode() instead of parsing messages. The code is fixed when the exception is built.
 */
package unnamed;

/**
 * An error of the download engine, with its status code (the download status codes, e.g. 492 for
 * a file error).
 */
public class BaseException extends Exception {
    private final int code;

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BaseException(int code, String message, Throwable throwable) {
        super(message, throwable);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
