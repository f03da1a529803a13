/*
 * Holds one manga row for the ORMLite-mapped "Manga" table and converts it to and from three
 * forms: a server JSON object (fromJson, toJson), an Android Cursor row (fromCursor) and a
 * ContentValues row (toContentValues). fromJson also builds the chapter list by handing each
 * chapter object to MangaChapter.fromJson and pointing every chapter back at this manga, so the
 * two objects reference each other. Category ids from JSON are flattened into one dotted string.
 * Fields without @DatabaseField, such as the chapter list, the favorite and the status text, are
 * kept only in memory and are never written by the persistence paths shown here.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceIdCodec;
import unnamed.Entity;
import unnamed.JsonModel;

/**
 * Each persisted field names its column through a COLUMN_ constant, and fromCursor and
 * toContentValues read and write through the same constants, so the annotation, the cursor reader
 * and the ContentValues writer stay in step when a constant changes.
 */
@DatabaseTable(tableName = Manga.TABLE_NAME)
public class Manga implements Entity, JsonModel {
    public static final String TABLE_NAME = "Manga";
    
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_THUMBNAIL_URL = "thumbnailUrl";
    public static final String COLUMN_SOURCE_ID = "source_id";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_LAST_UPDATE = "lastUpdate";
    public static final String COLUMN_LAST_VIEW = "last_view";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_RANK = "rank";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TOTAL_CHAPTERS = "totalChapters";
    public static final String COLUMN_CATEGORIES = "categories";

    /**
     * Named status values; fromJson stores whatever status text the JSON carries, and "no update"
     * when the key is missing.
     */
    public static final String STATUS_NEW = "new";
    public static final String STATUS_REMOVED = "removed";

    /**
     * Primary key. fromJson sets it only when "mid" is present, so a fresh object parsed without
     * "mid" keeps 0.
     */
    @DatabaseField(columnName = Manga.COLUMN_ID, id = true)
    private int id;

    @DatabaseField(columnName = Manga.COLUMN_NAME, index = true)
    private String name;

    @DatabaseField(columnName = Manga.COLUMN_AUTHOR, index = true)
    private String author;

    @DatabaseField(columnName = Manga.COLUMN_DESCRIPTION)
    private String description;

    @DatabaseField(columnName = Manga.COLUMN_RANK)
    private int rank;

    /**
     * Stored in the column named "status" but holds the completed flag; the String status field
     * further down is a separate value that lives only in memory.
     */
    @DatabaseField(columnName = Manga.COLUMN_STATUS)
    private boolean completed;

    @DatabaseField(columnName = Manga.COLUMN_TOTAL_CHAPTERS)
    private int totalChapters;

    @DatabaseField(columnName = Manga.COLUMN_LAST_UPDATE)
    private long lastUpdate;

    @DatabaseField(columnName = Manga.COLUMN_THUMBNAIL_URL)
    private String thumbnailUrl;

    /**
     * New objects default to 1, but fromJson always overwrites it, and optInt gives 0 when
     * "direction" is absent.
     */
    @DatabaseField(columnName = Manga.COLUMN_DIRECTION)
    private int direction = 1;

    @DatabaseField(columnName = Manga.COLUMN_LAST_VIEW)
    private long lastViewed;

    @DatabaseField(columnName = Manga.COLUMN_CATEGORIES)
    private String categoryIds;

    /**
     * Persisted as the source_id foreign key; foreignAutoRefresh makes ORMLite load the whole
     * MangaSource when a Manga is read. toContentValues calls getSource().getId(), so this must be
     * set before that call.
     */
    @DatabaseField(columnName = Manga.COLUMN_SOURCE_ID, index = true, foreign = true, foreignAutoRefresh = true)
    private MangaSource source;

    private List<MangaCategoryMap> categories;
    private List<MangaChapter> chapters;
    private Favorite mFavorite;

    private String status;
    private String categoriesStr;
    private long syncingLastUpdate;

    public Manga() {
        super();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the bare name, which is null until a name has been set or parsed.
     */
    @Override
    public String toString() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public List<MangaCategoryMap> getCategories() {
        return categories;
    }

    public void setCategories(List<MangaCategoryMap> categories) {
        this.categories = categories;
    }

    public List<MangaChapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<MangaChapter> chapters) {
        this.chapters = chapters;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Writes only the id, name and author, under the same keys fromJson reads for them.
        json.put("mid", id);
        json.put("name", name);
        json.put("author", author);

        return json;
    }

    @Override
    public Manga fromJson(JSONObject jobj) throws JSONException {
        // Without "mid" the current id is left as it is, so parsing into an existing object keeps
        // its id.
        if (jobj.has("mid")) {
            this.setId(jobj.getInt("mid"));
        }
        // getString throws JSONException when "name" is missing, so "name" is required for the
        // whole parse to succeed.
        this.setName(jobj.getString("name"));
        this.setAuthor(DeviceIdCodec.optNullableString(jobj, "author"));
        // The opt readers fall back to false, 0 or 0L when a key is absent, so missing flags and
        // counters overwrite any earlier values with those defaults.
        this.setCompleted(jobj.optBoolean("completed"));
        this.setRank(jobj.optInt("rank"));
        this.setTotalChapters(jobj.optInt("total_chapters"));
        this.setLastUpdate(jobj.optLong("last_update"));
        this.setDescription(DeviceIdCodec.optNullableString(jobj, "description"));
        this.setDirection(jobj.optInt("direction"));
        this.setThumbnailUrl(DeviceIdCodec.optNullableString(jobj, "thumbnail_url"));
        this.setStatus(jobj.optString("status", "no update"));

        // Each id is wrapped in dots: ["3","17"] becomes ".3..17.", so the text ".7." appears only
        // for id 7, never inside 17 or 70. Without the array, categoryIds keeps its earlier value.
        final JSONArray catArr = jobj.optJSONArray("categories");
        if (catArr != null) {
            StringBuilder cat = new StringBuilder();
            for (int i = 0; i < catArr.length(); i++) {
                cat.append(".").append(catArr.getString(i)).append(".");
            }

            this.setCategoryIds(cat.toString());
        }

        // The chapter list is replaced only when "chapters" is present; otherwise any chapters
        // already attached stay.
        final JSONArray chaArr = jobj.optJSONArray("chapters");
        if (chaArr != null) {
            final List<MangaChapter> chapters = new ArrayList<MangaChapter>();
            for (int i = 0; i < chaArr.length(); i += 1) {
                // MangaChapter.fromJson reads "cid" with getInt, so one chapter without it throws
                // and aborts the whole manga parse.
                MangaChapter chapter = new MangaChapter().fromJson(chaArr.getJSONObject(i));
                // Links the chapter back to this manga, which is what its manga_id foreign field
                // persists.
                chapter.setManga(this);
                chapters.add(chapter);
            }

            this.setChapters(chapters);
        }

        return this;
    }

    /**
     * The cursor must already sit on a row that carries every column read here. Thumbnail URL,
     * direction, source and category ids are not read and keep their current values.
     */
    public Manga fromCursor(Cursor cursor) {
        this.setId(cursor.getInt(cursor.getColumnIndex(Manga.COLUMN_ID)));
        this.setName(cursor.getString(cursor.getColumnIndex(Manga.COLUMN_NAME)));
        this.setAuthor(cursor.getString(cursor.getColumnIndex(Manga.COLUMN_AUTHOR)));
        // The stored completed flag is read as an int; any value above 0 counts as completed.
        this.setCompleted(cursor.getInt(cursor.getColumnIndex(Manga.COLUMN_STATUS)) > 0);
        this.setRank(cursor.getInt(cursor.getColumnIndex(Manga.COLUMN_RANK)));
        this.setTotalChapters(cursor.getInt(cursor.getColumnIndex(Manga.COLUMN_TOTAL_CHAPTERS)));
        this.setLastUpdate(cursor.getLong(cursor.getColumnIndex(Manga.COLUMN_LAST_UPDATE)));
        this.setLastViewed(cursor.getLong(cursor.getColumnIndex(Manga.COLUMN_LAST_VIEW)));
        this.setDescription(cursor.getString(cursor.getColumnIndex(Manga.COLUMN_DESCRIPTION)));
        // Clears the in-memory category list, since the cursor row carries none.
        this.setCategories(null);

        return this;
    }

    public int getTotalChapters() {
        return totalChapters;
    }

    public void setTotalChapters(int totalChapters) {
        this.totalChapters = totalChapters;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public MangaSource getSource() {
        return source;
    }

    public void setSource(MangaSource source) {
        this.source = source;
    }

    /**
     * Creates the list on first use, so chapters can be added before or without fromJson.
     */
    public void addChapter(MangaChapter chapter) {
        if (chapters == null) {
            chapters = new ArrayList<MangaChapter>();
        }

        chapters.add(chapter);
    }

    public String getCategoriesStr() {
        return categoriesStr;
    }

    public void setCategoriesStr(String categoriesStr) {
        this.categoriesStr = categoriesStr;
    }

    public String getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String categoryIds) {
        this.categoryIds = categoryIds;
    }

    public long getSyncingLastUpdate() {
        return syncingLastUpdate;
    }

    public void setSyncingLastUpdate(long syncingLastUpdate) {
        this.syncingLastUpdate = syncingLastUpdate;
    }

    public long getLastViewed() {
        return lastViewed;
    }

    public Favorite getFavorite() {
        return mFavorite;
    }

    public void setFavorite(Favorite favorite) {
        this.mFavorite = favorite;
    }

    public void setLastViewed(long lastViewed) {
        this.lastViewed = lastViewed;
    }

    /**
     * Builds one row keyed by the COLUMN_ constants; the categories column is not included.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(Manga.COLUMN_ID, this.getId());
        cv.put(Manga.COLUMN_AUTHOR, this.getAuthor());
        cv.put(Manga.COLUMN_THUMBNAIL_URL, this.getThumbnailUrl());
        // Throws NullPointerException when no source has been set.
        cv.put(Manga.COLUMN_SOURCE_ID, this.getSource().getId());
        cv.put(Manga.COLUMN_DESCRIPTION, this.getDescription());
        cv.put(Manga.COLUMN_NAME, this.getName());
        cv.put(Manga.COLUMN_LAST_UPDATE, this.getLastUpdate());
        cv.put(Manga.COLUMN_LAST_VIEW, this.getLastViewed());
        cv.put(Manga.COLUMN_DIRECTION, this.getDirection());
        cv.put(Manga.COLUMN_RANK, this.getRank());
        cv.put(Manga.COLUMN_STATUS, this.isCompleted());
        cv.put(Manga.COLUMN_TOTAL_CHAPTERS, this.getTotalChapters());

        return cv;
    }

    public String getTableName() {
        return Manga.TABLE_NAME;
    }
}
