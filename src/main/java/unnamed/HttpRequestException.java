/*
 * A checked failure of an HTTP request, carrying a message and its underlying cause.
 */
package unnamed;

public class HttpRequestException extends Exception {
    public HttpRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
