/*
 * A plain holder with no checks or validation; HttpService is expected to call the setters once
 * per response.
 */
package unnamed;

/**
 * Holds the status code, status message and body text filled in by HttpService; each field keeps
 * its default until set.
 */
public class HttpResult {
	/**
	 * Reads 0 until setStatusCode runs, and the message and content read null until theirs do.
	 */
	private int statusCode;
	private String statusMessage;
	private String content;
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
