/*
 * Performs one HTTP exchange per call with HttpURLConnection. It opens the connection, may write a
 * POST body, then reads the whole reply into a string and packs the status, message and content
 * into an HttpResult. send and sendWithHeaders differ only in that the second adds the caller's
 * headers. connect writes a body and reads no reply. Every connection is disconnected in a finally
 * block, so none is reused.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

public class HttpService {

	Logger logger = LoggerFactory.getLogger();

	public HttpResult send(final URL url, HttpMethod method, RequestBody body)
			throws Exception {

		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is bounded, at 30 000 ms; no read timeout is set here.
			conn.setConnectTimeout(30 * 1000);

			// A GET, or a POST with a null body, skips this block, and the connection stays a
			// plain GET.
			if (method == HttpMethod.POST && body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);

				// Headers must be set before getOutputStream opens the connection, because
				// HttpURLConnection rejects them afterwards.
				conn.setRequestProperty("content-type",
						body.getContentType());

				OutputStream os = new BufferedOutputStream(
						conn.getOutputStream());
				// getBytes() uses the platform default charset, whatever the content type
				// declares.
				os.write(body.getContent().getBytes());
				os.flush();
				os.close();

			}

			// For status codes of 400 and above, getInputStream throws an IOException, which the
			// catch below wraps.
			InputStream is = new BufferedInputStream(conn.getInputStream());

			HttpResult response = new HttpResult();
			response.setStatusCode(conn.getResponseCode());
			response.setStatusMessage(conn.getResponseMessage());
			response.setContent(readStream(is));
			return response;

		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("HttpService", e.getMessage());
			// Every listed type is an IOException subclass, so this test amounts to an IOException
			// check. I/O failures are wrapped in HttpRequestException with the original as cause;
			// anything else is rethrown unchanged.
			if (e instanceof UnknownHostException
					|| e instanceof SocketException
					|| e instanceof SocketTimeoutException
					|| e instanceof NoHttpResponseException
					|| e instanceof ConnectionPoolTimeoutException
					|| e instanceof IOException) {

				throw new HttpRequestException(e.getMessage(), e);

			} else {
				throw e;
			}

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	public HttpResult sendWithHeaders(final URL url, Map<String, String> headers, HttpMethod method, RequestBody body)
			throws Exception {

		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30 * 1000);
			
			// Headers go on before any body is written; a null map adds none.
			if(headers != null) {
				for(String key:headers.keySet()) {
					conn.addRequestProperty(key, headers.get(key));
				}
			}

			if (method == HttpMethod.POST && body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);

				conn.setRequestProperty("content-type",
						body.getContentType());

				OutputStream os = new BufferedOutputStream(
						conn.getOutputStream());
				os.write(body.getContent().getBytes());
				os.flush();
				os.close();

			}

			InputStream is = new BufferedInputStream(conn.getInputStream());

			HttpResult response = new HttpResult();
			response.setStatusCode(conn.getResponseCode());
			response.setStatusMessage(conn.getResponseMessage());
			response.setContent(readStream(is));
			return response;

		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("HttpService", e.getMessage());
			if (e instanceof UnknownHostException
					|| e instanceof SocketException
					|| e instanceof SocketTimeoutException
					|| e instanceof NoHttpResponseException
					|| e instanceof ConnectionPoolTimeoutException
					|| e instanceof IOException) {

				throw new HttpRequestException(e.getMessage(), e);

			} else {
				throw e;
			}

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// Writes the body to a chunked stream, closes it, and disconnects without reading a response
	public HttpURLConnection connect(final URL url, HttpMethod method,
			RequestBody body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30 * 1000);

			if (method == HttpMethod.POST && body != null) {
				// setDoOutput makes HttpURLConnection send a POST even though no request method is
				// set.
				conn.setDoOutput(true);
				// A chunk length of 0 asks for the default chunk size, so the body length need not
				// be known in advance.
				conn.setChunkedStreamingMode(0);
				conn.setRequestProperty("content-type",
						body.getContentType());
				OutputStream os = new BufferedOutputStream(
						conn.getOutputStream());
				os.write(body.getContent().getBytes());
				os.flush();
				os.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// The returned connection is already disconnected, and it is null if opening it failed.
		return conn;
	}

	private String readStream(InputStream is) {
		byte[] buffer = new byte[1024 * 8];

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Each read fills at most 8192 bytes. For example, a 20 000-byte reply could arrive as
		// 8192, 8192 and 3616 bytes before read returns -1.
		int bytesRead = -1;
		try {
			// The bytes are decoded once at the end, so a character split across two reads
			// stays whole.
			while ((bytesRead = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, bytesRead);
			}

		} catch (IOException e) {
			// A read failure is only printed; the bytes read so far are still returned.
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// Decodes with the platform default charset.
		return bytes.toString();
	}
}
