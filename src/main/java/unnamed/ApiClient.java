/*
 * Base class for the API clients. It builds a request URL from an end point name and query
 * parameters, sends it through one shared HttpService, logs the request and reply, and returns the
 * reply body as text. requestApi picks a base URL by end point name, while requestApiWithHeaders
 * takes a complete URL plus extra headers. The add*Param helpers append name/value pairs to a
 * caller's list, which requestApi then URL-encodes.
 */
package unnamed;

import android.content.Context;

import com.zalsavel.mangarock.android.shaolin.App;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ApiClient {
	private Context context;
	protected HttpService httpService;
	protected Logger logger;
	
	public ApiClient() {
		this.context = App.getContext();
		this.httpService = new HttpService();
		this.logger = LoggerFactory.getLogger();
	}

	public String requestApi(String endPoint,List<NameValuePair> params, HttpMethod method, RequestBody body) throws Exception{
		URL url = null;
		String requestUrl = "";
		String responseContent = "";
		try {
			
			StringBuilder sb = new StringBuilder();
			
			String strParams = "";
			// A null or empty list adds no query string, so the URL is just the base URL.
			if(!CollectionUtils.isNullOrEmpty(params)) {
				// Example: pairs (action, list) and (msid, 5) give "?action=list&msid=5".
				strParams = "?" + URLEncodedUtils.format(params, "UTF-8");
			}

			// The end point name selects the base URL; any other name leaves it empty
			if("query".equals(endPoint)) {
				sb.append(AppConfig.getServerUrl()).append(strParams);
			} else if("search".equals(endPoint)) {
				sb.append(AppConfig.getSearchUrl()).append(strParams);
			}
			
			requestUrl = sb.toString();
			// For an unknown end point requestUrl is empty and this throws. The catch below leaves
			// url null, so the method returns an empty string without sending anything.
			url = new URL(requestUrl);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (url != null) {
			logger.log("Request " + requestUrl);
			if(method == HttpMethod.POST) {
				// A POST needs a non-null body here, because its content is read for the log.
				logger.log("POST body: " + body.getContent());
			}
			HttpResult response = httpService.send(url, method, body);
			logger.log("Response code " + response.getStatusCode());
			logger.log("Response msg " + response.getStatusMessage());
			logger.log("Response content " + response.getContent());
			// The status code is only logged; callers receive just the body text.
			responseContent = response.getContent();
		} 
		return responseContent;
	}
	
	public String requestApiWithHeaders(String url,Map<String, String> headers, List<NameValuePair> params, HttpMethod method, RequestBody body) throws Exception{
		URL realUrl = null;
		String responseContent = "";
		try {
			
			realUrl = new URL(url);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (realUrl != null) {
			logger.log("Request " + url);
			if(method == HttpMethod.POST) {
				logger.log("POST body: " + body.getContent());
			}
			HttpResult response = httpService.sendWithHeaders(realUrl, headers,method, body);
			logger.log("Response code " + response.getStatusCode());
			logger.log("Response msg " + response.getStatusMessage());
			logger.log("Response content " + response.getContent());
			responseContent = response.getContent();
		} 
		return responseContent;
	}
	
	/**
	 * Each helper does nothing when the list is null, so a caller can pass null to skip
	 * parameters.
	 */
	protected void addParam(List<NameValuePair> params,String name,String value){
		if(params != null) {
			params.add(new BasicNameValuePair(name, value));
		}
	}
	protected void addIntParam(List<NameValuePair> params,String name,int value){
		if(params != null) {
			String strValue = String.valueOf(value);
			params.add(new BasicNameValuePair(name, strValue));
		}
	}
	protected void addLongParam(List<NameValuePair> params,String name,long value){
		if(params != null) {
			String strValue = String.valueOf(value);
			params.add(new BasicNameValuePair(name, strValue));
		}
	}
}
