/*
 * Each request goes to one DefaultHttpClient, and the Context passed to newInstance is ignored.
 * The platform class sets its own socket timeouts; no timeouts are set here.
 */
package android.net.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stand-in for the platform's AndroidHttpClient, which newer Android SDKs no longer carry: it hands
 * each request on to Apache httpclient. Requests carry the given User-Agent and are not redirected,
 * so the caller sees 3xx answers and follows them itself. Timeouts and the proxy are set by the
 * caller on getParams().
 */
public final class AndroidHttpClient {
    private final DefaultHttpClient delegate;

    private AndroidHttpClient(String userAgent) {
        this.delegate = new DefaultHttpClient();
        HttpParams params = this.delegate.getParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return this.delegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return this.delegate.execute(request);
    }

    public void close() {
        this.delegate.getConnectionManager().shutdown();
    }
}
