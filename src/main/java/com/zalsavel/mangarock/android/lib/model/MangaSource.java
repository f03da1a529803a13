/*
 * Holds one manga source row for the ORMLite-mapped "MangaSource" table. fromJson fills the stored
 * fields from a server object and builds three in-memory lists from it: the categories, a parallel
 * list of SourceCategoryMap entries tied to this source, and the request headers as SourceHeader
 * pairs. Fields annotated without a column name are stored under ORMLite's default column, which
 * is the field name. User-side values, such as selection, completion, last view, country and local
 * sync time, are never touched by fromJson, so re-parsing a source keeps them.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceIdCodec;
import unnamed.Entity;
import unnamed.JsonModel;
import unnamed.SourceCategoryMap;

/**
 * Source row. mangas, categories, categoryMap and headers are in memory only, filled by fromJson
 * or the setters.
 */
@DatabaseTable(tableName = MangaSource.TABLE_NAME)
public class MangaSource implements Entity, JsonModel {
    public static final String TABLE_NAME = "MangaSource";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SOURCE_NAME = "sourceName";
    public static final String COLUMN_LAST_UPDATE = "lastUpdate";
    public static final String COLUMN_LAST_VIEW = "last_view";
    public static final String COLUMN_USER_SELECTED = "selected";
    public static final String COLUMN_IS_COMPLETE = "is_complete";

    @DatabaseField(columnName = MangaSource.COLUMN_ID, id = true)
    private int id;

    @DatabaseField(columnName = MangaSource.COLUMN_SOURCE_NAME)
    private String sourceName;

    /**
     * No column name given, so ORMLite uses the field name; COLUMN_LAST_UPDATE holds the same
     * text.
     */
    @DatabaseField
    private long lastUpdate;

    @DatabaseField(columnName = MangaSource.COLUMN_LAST_VIEW)
    private long lastViewed;

    @DatabaseField
    private String description;

    @DatabaseField
    private String url;

    @DatabaseField
    private String language;

    @DatabaseField
    private String abbr;

    /**
     * Persisted as an enum column; fromJson fills it through MangaSourceStatus.parse.
     */
    @DatabaseField
    private MangaSourceStatus status;

    @DatabaseField
    private String country;

    /**
     * Not touched by fromJson; a parse keeps whatever value was already set.
     */
    @DatabaseField
    private long lastLocalSynced;

    /**
     * Set only through setters; fromJson leaves this and isComplete unchanged.
     */
    @DatabaseField(columnName = MangaSource.COLUMN_USER_SELECTED)
    private boolean userSelected;

    @DatabaseField(columnName = MangaSource.COLUMN_IS_COMPLETE)
    private boolean isComplete;

    private List<Manga> mangas;
    private List<MangaCategory> categories;
    private List<SourceCategoryMap> categoryMap;
    private List<SourceHeader> headers;

    public MangaSource() {
        super();
    }

    public long getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(long lastViewed) {
        this.lastViewed = lastViewed;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    @Override
    public MangaSource fromJson(JSONObject jobj) throws JSONException {
        // optInt gives 0 when "msid" is missing, so the id becomes 0 instead of keeping an earlier
        // value.
        this.setId(jobj.optInt("msid"));
        // "name" is required: getString throws JSONException when it is absent.
        this.setSourceName(jobj.getString("name"));
        this.setLanguage(DeviceIdCodec.optNullableString(jobj, "language"));
        this.setUrl(DeviceIdCodec.optNullableString(jobj, "url"));
        this.setDescription(DeviceIdCodec.optNullableString(jobj, "description"));
        this.setAbbr(DeviceIdCodec.optNullableString(jobj, "abbr"));
        this.setStatus(MangaSourceStatus.parse(DeviceIdCodec.optNullableString(jobj, "status")));
        this.setLastUpdate(jobj.optLong("last_update"));
        // Both category lists are always replaced with new lists, so a JSON object without
        // "categories" leaves them empty, not null.
        JSONArray categories = jobj.optJSONArray("categories");
        this.categories = new ArrayList<MangaCategory>();
        this.categoryMap = new ArrayList<SourceCategoryMap>();
        if (categories != null) {
            for (int i = 0; i < categories.length(); i += 1) {
                JSONObject category = categories.getJSONObject(i);
                String categoryName = DeviceIdCodec.optNullableString(category, "name");
                // Categories with a null or empty name are skipped. Example:
                // [{"id":4,"name":"Action"},{"id":5,"name":""}] yields one category with id 4 and
                // one map entry.
                if (!TextUtils.isEmpty(categoryName)) {
                    MangaCategory cat = new MangaCategory();
                    cat.setId(category.optInt("id"));
                    cat.setName(categoryName);
                    this.categories.add(cat);

                    // The map entry points back at this source and copies the category id and
                    // name, so it stays in step with the category just added.
                    SourceCategoryMap catMap = new SourceCategoryMap(this, cat.getId());
                    catMap.setCategoryName(cat.getName());
                    this.categoryMap.add(catMap);
                }
            }
        }

        // Unlike categories, headers are replaced only when a "headers" object is present;
        // otherwise the earlier list, possibly null, stays.
        JSONObject headersJson = jobj.optJSONObject("headers");
        if (headersJson != null) {

            this.headers = new ArrayList<SourceHeader>();
            Iterator<?> keys = headersJson.keys();

            while (keys.hasNext()) {
                // Every key becomes one SourceHeader holding this source, the key and its value as
                // a string, in the order the JSON object's iterator gives them.
                String key = (String) keys.next();
                String value = headersJson.getString(key);
                SourceHeader header = new SourceHeader(this, key, value);
                this.headers.add(header);
            }
        }

        return this;
    }

    public List<Manga> getMangas() {
        return mangas;
    }

    public void setMangas(List<Manga> mangas) {
        this.mangas = mangas;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAbbr() {
        return abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public MangaSourceStatus getStatus() {
        return status;
    }

    public void setStatus(MangaSourceStatus status) {
        this.status = status;
    }

    public List<MangaCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<MangaCategory> categories) {
        this.categories = categories;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean isUserSelected() {
        return userSelected;
    }

    public void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }

    public List<SourceCategoryMap> getCategoryMap() {
        return categoryMap;
    }

    public void setCategoryMap(List<SourceCategoryMap> categoryMap) {
        this.categoryMap = categoryMap;
    }

    public List<SourceHeader> getHeaders() {
        return headers;
    }

    public void setHeaders(List<SourceHeader> headers) {
        this.headers = headers;
    }

    public long getLastLocalSynced() {
        return lastLocalSynced;
    }

    public void setLastLocalSynced(long lastLocalSynced) {
        this.lastLocalSynced = lastLocalSynced;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }
}
