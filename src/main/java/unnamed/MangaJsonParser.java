/*
 * Maps server JSON onto model objects. Each method walks one JSON object or array and hands each
 * item's field mapping to the model's fromJson. It then stamps values the item does not carry
 * itself, such as the requested id, the source id or the sync last_update. The methods are
 * independent static calls. Most let a JSONException from a missing key abort the whole parse,
 * while the cross-search and by-id parsers tolerate misses per key.
 */
package unnamed;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.wrapper.ListMangaWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MangaJsonParser {

    /**
     * The caller's id is set after fromJson, so it wins over any id the JSON maps.
     */
    public static Manga parseManga(Integer mangaId, JSONObject jsonObject) throws JSONException {
        Manga manga = new Manga().fromJson(jsonObject);
        manga.setId(mangaId);
        return manga;
    }

    public static List<MangaCrossSearchResult> parseCrossSearchResults(String mangaSources, JSONObject jsonObject) throws Exception {
        // Keys are source ids joined by semicolons. split drops trailing empty parts, so a string
        // made only of separators, such as ";", yields no keys and throws below. An empty string
        // yields one empty key instead.
        String[] sourceIds = mangaSources.split(";");
        if (sourceIds.length > 0) {
            List<MangaCrossSearchResult> results = new ArrayList<MangaCrossSearchResult>();
            for (String sourceKey : sourceIds) {
                try {
                    // A source missing from the response, or not holding an array, throws
                    // JSONException here and is skipped. The result therefore has only the sources
                    // that answered.
                    JSONArray jsonArray = jsonObject.getJSONArray(sourceKey);
                    if (jsonArray != null) {
                        // A non-numeric key raises NumberFormatException, which the JSONException
                        // catch does not stop, so it leaves the method.
                        int sourceId = Integer.valueOf(sourceKey);
                        MangaCrossSearchResult searchResult = new MangaCrossSearchResult("", sourceId, jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONArray mangaJson = jsonArray.getJSONArray(i);
                            // Each hit is a positional array; element 1 is passed last, after
                            // elements 0, 2, 3 and 4.
                            searchResult.addManga(mangaJson.getInt(0), mangaJson.getInt(2), mangaJson.getString(3), mangaJson.getString(4), mangaJson.getInt(1));
                        }
                        results.add(searchResult);
                    }
                } catch (JSONException ignored) {
                }
            }
            return results;
        } else {
            throw new JSONException("msids invalid");
        }
    }

    public static ListMangaWrapper parseMangaWrapper(Integer sourceId, JSONObject jsonObject) throws JSONException {
        ListMangaWrapper mangaWrapper = new ListMangaWrapper();
        // optLong yields 0 when the timestamp is missing, while a missing list throws.
        mangaWrapper.timestamp = jsonObject.optLong("timestamp");
        List<Manga> mangas = new ArrayList<Manga>();
        JSONArray mangaArray = jsonObject.getJSONArray("list");
        for (int i = 0; i < mangaArray.length(); i++) {
            JSONObject mangaObject = mangaArray.getJSONObject(i);
            Manga manga = new Manga().fromJson(mangaObject);
            mangas.add(manga);
        }
        mangaWrapper.mangas = mangas;
        return mangaWrapper;
    }

    public static List<MangaSource> parseMangaSources(JSONArray jsonArray) throws JSONException {
        List<MangaSource> mangaSources = new ArrayList<MangaSource>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            MangaSource mangaSource = new MangaSource().fromJson(jsonObject);
            mangaSources.add(mangaSource);
        }
        return mangaSources;
    }

    public static List<String> parseStrings(JSONArray jsonArray) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // optString does not throw for an index in range, so the output keeps the input's
            // length and order.
            String string = jsonArray.optString(i);
            strings.add(string);
        }
        return strings;
    }

    public static MangaSyncResult parseSyncResult(JSONObject jsonObject) throws JSONException {
        MangaSyncResult syncResult = new MangaSyncResult();
        syncResult.setTimestamp(jsonObject.optLong("timestamp"));
        List<Manga> mangas = new ArrayList<Manga>();
        JSONArray mangaArray = jsonObject.getJSONArray("list");
        for (int i = 0; i < mangaArray.length(); i++) {
            JSONObject mangaObject = mangaArray.getJSONObject(i);
            Manga manga = new Manga();
            manga.fromJson(mangaObject);
            // Read separately from fromJson; 0 when absent.
            manga.setSyncingLastUpdate(mangaObject.optLong("last_update"));
            mangas.add(manga);
        }
        syncResult.setMangas(mangas);
        return syncResult;
    }

    public static List<MangaUpdateInfo> parseUpdateInfos(JSONArray bulkResults, int sourceId) throws JSONException {
        List<MangaUpdateInfo> updateInfoList = new ArrayList<MangaUpdateInfo>();
        for (int i = 0; i < bulkResults.length(); i++) {
            JSONObject jsonObject = bulkResults.getJSONObject(i);
            MangaUpdateInfo updateInfo = new MangaUpdateInfo().fromJson(jsonObject);
            // Each entry is stamped with the caller's source id after fromJson.
            updateInfo.setSourceId(sourceId);
            updateInfoList.add(updateInfo);
        }
        return updateInfoList;
    }

    public static List<Manga> parseMangasById(JSONObject jsonObject, List<Integer> mangaIds) throws JSONException {
        List<Manga> mangas = new ArrayList<Manga>();
        for (Integer mangaId : mangaIds) {
            try {
                // Entries are keyed by the id's decimal text, so 42 looks up "42".
                JSONObject mangaObject = jsonObject.getJSONObject("" + mangaId);
                Manga manga = new Manga().fromJson(mangaObject);
                manga.setId(mangaId);
                mangas.add(manga);
            } catch (JSONException exception) {
                // A null keeps the output aligned with mangaIds: ids [3, 7] with only "7" present
                // give [null, manga 7].
                mangas.add(null);
            }
        }
        return mangas;
    }

}
