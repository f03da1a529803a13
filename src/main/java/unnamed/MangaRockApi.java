/*
 * Each method fills a fresh parameter list and sends one request through the inherited requestApi,
 * through requestApiWithHeaders or straight through the shared HttpService. It then turns the
 * reply text into model objects. Most replies are parsed as a JSON object or array, so a reply of
 * another shape reaches the caller as a JSONException; crossSearchManga and getUpdates return null
 * instead. The push-server calls build a JSON body and a Basic authorization header, and they
 * ignore the reply.
 */
package unnamed;

import android.util.Base64;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.wrapper.ListMangaWrapper;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CatalogueApi by calling the "query" or "search" end point with action parameters and
 * parsing the JSON replies with MangaJsonParser.
 */
public class MangaRockApi extends ApiClient implements CatalogueApi  {

	public MangaRockApi() {
		super();
	}

	@Override
	public List<MangaCrossSearchResult> crossSearchManga(String sourceIds,
			String countries, String query) throws Exception {
		 List<MangaCrossSearchResult> result = null;
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addIntParam(nameParams, "gz", 1);
		// sourceIds is one string here; it goes into the query unchanged and is also handed to the
		// parser.
		addParam(nameParams, "msid", sourceIds);
		addParam(nameParams, "country", countries);
		addParam(nameParams, "q", query);
		String strResult = requestApi("search",nameParams,HttpMethod.GET,null);
		
		// If the reply is not a JSON object, the exception is swallowed and null is returned.
		try {
			JSONObject jResult = new JSONObject(strResult);
			result = MangaJsonParser.parseCrossSearchResults(sourceIds,jResult);
			
		} catch (JSONException e) {
			
		}
		
		return result;
	}

	@Override
	public ListMangaWrapper getMangaList(Integer sourceId,String country) throws Exception {
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "list");
		addIntParam(nameParams, "gz", 1);
		// An Integer passed to addIntParam is unboxed, so a null sourceId throws
		// NullPointerException before any request is made.
		addIntParam(nameParams, "msid", sourceId);
		addParam(nameParams, "country", country);
		String strResult = requestApi("query",nameParams,HttpMethod.GET, null);
		// The reply must be a JSON object; a parse failure propagates as JSONException.
		JSONObject jResult = new JSONObject(strResult);
		return MangaJsonParser.parseMangaWrapper(sourceId,jResult);
	}

	@Override
	public Manga getManga(Integer sourceId,Integer mangaId, Date lastUpdatedDate)
			throws Exception {
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "retrieve_info");
		addIntParam(nameParams, "gz", 1);
		addIntParam(nameParams, "msid", sourceId);
		addIntParam(nameParams, "mid", mangaId);
		// The date is sent as milliseconds since the epoch; a null date throws before any request.
		addLongParam(nameParams, "last", lastUpdatedDate.getTime());
		String strResult = requestApi("query",nameParams,HttpMethod.GET, null);
		JSONObject jResult = new JSONObject(strResult);
		return MangaJsonParser.parseManga(mangaId, jResult);
	}

	@Override
	public MangaInfoWrapper getMangaInfo(Integer sourceId, Integer mangaId,
			long lastUpdatedDate) throws Exception {
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "retrieve_info");
		addIntParam(nameParams, "gz", 1);
		addIntParam(nameParams, "msid", sourceId);
		addIntParam(nameParams, "mid", mangaId);
		addLongParam(nameParams, "last", lastUpdatedDate);
		String strResult = requestApi("query", nameParams, HttpMethod.GET, null);
		
		MangaInfoWrapper wrapper = new MangaInfoWrapper();
		
		// The reply is checked against three fixed plain-text answers before any JSON parsing.
		// Each of these sets one flag and leaves manga null; any other reply must be a JSON
		// object.
		if(strResult.equals("no update")) {
			wrapper.isNotUpdated = true;
		} else if(strResult.equals("not available")) {
			wrapper.isNotAvailable = true;
		} else if(strResult.equals("Invalid manga id")) {
			wrapper.isInvalid = true;
		} else {
			JSONObject jResult = new JSONObject(strResult);
			Manga manga = MangaJsonParser.parseManga(mangaId, jResult);
			// Setting the id from the argument makes the result carry the requested id, whatever
			// the parser assigned.
			manga.setId(mangaId);
			wrapper.manga = manga;
		}
		
		return wrapper;
		
	}

	@Override
	public List<MangaSource> getMangaSources() throws Exception {
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "sources");
		String strResult = requestApi("query", nameParams, HttpMethod.GET, null);
		
		// The sources reply is a JSON array, not an object.
		JSONArray jResult = new JSONArray(strResult);
		
		return MangaJsonParser.parseMangaSources(jResult);
	}

	@Override
	public MangaSyncResult syncManga(Long lastSyncTime,Integer sourceId,String country) throws Exception {
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "update");
		addIntParam(nameParams, "msid", sourceId);
		addParam(nameParams, "country", country);
		// lastSyncTime is unboxed, so it must not be null.
		addLongParam(nameParams, "timestamp", lastSyncTime);
		
		String strResult = requestApi("query", nameParams, HttpMethod.GET, null);
		
		JSONObject jResult = new JSONObject(strResult);
		
		return MangaJsonParser.parseSyncResult(jResult);
		
	}

	@Override
	public List<String> getPageList(Integer chapterId,Integer sourceId) throws Exception {
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "page");
		addIntParam(nameParams, "gz", 1);
		addIntParam(nameParams, "msid", sourceId);
		addIntParam(nameParams, "cid", chapterId);
		String strResult = requestApi("query", nameParams, HttpMethod.GET, null);
		
		JSONArray jResult = new JSONArray(strResult);
		return MangaJsonParser.parseStrings(jResult);
	}

	@Override
	public List<String> reloadPageList(Integer chapterId,Integer sourceId) throws Exception {
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		// Same parameters as getPageList, but with the reload action.
		addParam(nameParams, "action", "reload");
		addIntParam(nameParams, "gz", 1);
		addIntParam(nameParams, "msid", sourceId);
		addIntParam(nameParams, "cid", chapterId);
		String strResult = requestApi("query", nameParams, HttpMethod.GET, null);
		JSONArray jResult = new JSONArray(strResult);
		return MangaJsonParser.parseStrings(jResult);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<MangaUpdateInfo> getUpdates(String country, int sourceId)
			throws Exception {
		List<MangaUpdateInfo> result = null;
		
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "last");
		addIntParam(nameParams, "msid", sourceId);
		addParam(nameParams, "country", country);
		String strResult = requestApi("query", nameParams, HttpMethod.GET, null);
		try {
			JSONArray jResult = new JSONArray(strResult);
			// A malformed reply is logged, and null is returned instead of an exception.
			result = MangaJsonParser.parseUpdateInfos(jResult, sourceId);
		} catch (JSONException e) {
			logger.log(e.getMessage());
		}
		
		return result;
	}

	@Override
	public List<Manga> getMangaByIds(List<Integer> mangaIdList,
			List<Long> timeList) throws Exception {
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "fav_sync");
		

		// Example: ids [3, 7] with times [100, 200] give the body "3:100-7:200".
		String content = buildSyncQuery(mangaIdList, timeList);
		RequestBody body = new RequestBody(content, "application/json; charset=UTF-8");
		String strResult = requestApi("query",nameParams,HttpMethod.POST,body);
		
		JSONObject jResult = new JSONObject(strResult);
		// The requested id list is passed to the parser together with the reply.
		return MangaJsonParser.parseMangasById(jResult,mangaIdList);
	}

	@Override
	public void submitFeedback(String messageId, String deviceId) throws Exception {
		JSONObject body = new JSONObject();
		body.put("deviceId", deviceId 	);
		body.put("messageId", messageId);
		
		// The Authorization header is built from the push app id and secret; see authHeaders.
		Map<String, String> headers = authHeaders();
		RequestBody rBody = new RequestBody(body.toString(), "application/json; charset=UTF-8");
		
		StringBuilder url = new StringBuilder(String.valueOf(AppConfig.getPushServerUrl())).append("/api/feedback");
		
		// The reply text is discarded; only an exception signals failure.
		requestApiWithHeaders(url.toString(), headers, null, HttpMethod.POST, rBody);
	}

	@Override
	public void updateSubscription(String deviceId, String alias)
			throws Exception {

		JSONObject body = new JSONObject();
		body.put("deviceId", deviceId 	);
		body.put("alias", alias);
		
		Map<String, String> headers = authHeaders();
		RequestBody rBody = new RequestBody(body.toString(), "application/json; charset=UTF-8");
		
		// Same as submitFeedback, but posts to "/api/update" with an alias instead of a message
		// id.
		StringBuilder url = new StringBuilder(String.valueOf(AppConfig.getPushServerUrl())).append("/api/update");
		
		requestApiWithHeaders(url.toString(), headers, null, HttpMethod.POST, rBody);
		
		
	}

	@Override
	public String getCountryName() throws Exception {
		URL url = new URL(AppConfig.getGeoUrl());
		// This goes straight through httpService, so it skips requestApi's logging and returns the
		// raw body from the geo URL.
		HttpResult response = httpService.send(url, HttpMethod.GET, null);
		return response.getContent();
	}
	
	@Override
	public List<Integer> filterMangaIds(List<Integer> ids,String country) throws Exception{
		List<Integer> result = new ArrayList<Integer>();
		List<NameValuePair> nameParams = new ArrayList<NameValuePair>();
		addParam(nameParams, "action", "check_license");
		addParam(nameParams, "country", country);
		
		// The ids are sent as a hyphen-joined string under a JSON content type; see joinIds.
		RequestBody body = new RequestBody(joinIds(ids),"application/json; charset=UTF-8");

		String strResult = requestApi("query",nameParams,HttpMethod.POST,body);
		JSONArray jResult = new JSONArray(strResult);
		
		// The reply is a JSON array of integers, copied in order into the result.
		for(int i = 0;i < jResult.length();i++) {
			result.add(jResult.getInt(i));
		}
		return result;
	}


	/**
	 * Joins ids with "-" between them and none after the last. [3, 7, 9] gives "3-7-9", a single
	 * id gives just that id, and an empty list gives an empty string.
	 */
	protected String joinIds(List<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < ids.size(); i++) {
			
			String formattedId = ids.get(i) + "-"; 
			
			// True only at the last index, which drops the trailing hyphen.
			if(i >= ids.size() - 1) {
				formattedId = "" + ids.get(i);
			}
			sb.append(formattedId);
		}
		
		return sb.toString();
	}
	
	/**
	 * Pairs each id with the timestamp at the same index as "id:time", joined by "-". An empty id
	 * list, or lists of different lengths, return null.
	 */
	protected String buildSyncQuery(List<Integer> mangaIds,List<Long> timeStamps) {
		if(mangaIds.size() == 0 || mangaIds.size() != timeStamps.size()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < mangaIds.size();i++) {
			String query = mangaIds.get(i) + ":" + timeStamps.get(i);
			if(i < mangaIds.size() - 1) {
				query += "-";
			}

			sb.append(query);
		}
		
		return sb.toString();
	}
	
	protected Map<String, String> authHeaders() 
	{
	    // HTTP Basic credentials: "appId:secret" is Base64-encoded with NO_WRAP so that no line
	    // break lands inside the header value.
	    String authorization = Base64.encodeToString((AppConfig.getPushAppId() + ":" + AppConfig.getPushSecret()).getBytes(), Base64.NO_WRAP);
	    Map<String, String> headers = new HashMap<String, String>();
	    headers.put("Authorization", "Basic " + authorization);
	    return headers;
	}
}
