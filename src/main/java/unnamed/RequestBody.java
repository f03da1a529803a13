/*
 * Holds the text and content type of a request body that HttpService writes out.
 */
package unnamed;

public class RequestBody {

	private String content;
	private String contentType;
	
	public RequestBody(String content, String contentType) {
		setContent(content);
		setContentType(contentType);
	}
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContentType() {
		// An unset type falls back to JSON in UTF-8.
		if(contentType == null) {
			return "application/json; charset=UTF-8";
		}
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
}
