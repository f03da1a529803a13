/*
 * Keeps a favourite manga as an ORMLite row keyed by manga id and converts it to and from the JSON
 * used for cloud sync. A Favorite can come from a Manga through the constructor, from database
 * cursors of different shapes through fromCursor, or from synced JSON through fromParseJson. Both
 * read methods fill this object and return it, so they chain after new Favorite(). The new-chapter
 * count and the last sync time live only in the local row and are never written to the JSON.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceIdCodec;
import unnamed.Entity;
import unnamed.ParseConvertible;

/**
 * A manga the user keeps, one row per manga, with the count of chapters new since it was last
 * synced.
 */
@DatabaseTable(tableName = Favorite.TABLE_NAME)
public class Favorite implements Entity, ParseConvertible {
    /**
     * fromCursor looks up cursor columns by these names, so raw queries must alias their columns
     * to match.
     */
    public static final String TABLE_NAME = "Favorites";
    public static final String COLUMN_MANGA_ID = "manga_id";
    public static final String COLUMN_MANGA_NAME = "manga_name";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_NUM_NEW_CHAPTERS = "num_new_chapters";
    public static final String COLUMN_THUMBNAIL_URL = "thumbnailUrl";
    public static final String COLUMN_SOURCE_ID = "source_id";
    public static final String COLUMN_LAST_SYNC = "last_sync";

    /**
     * The JSON keys are short and differ from the column names. Changing a key means fromParseJson
     * no longer finds it in JSON written earlier.
     */
    public static final String PARSE_MANGA_ID_FIELD = "mid";
    public static final String PARSE_MANGA_NAME_FIELD = "mname";
    public static final String PARSE_AUTHOR_FIELD = "author";
    public static final String PARSE_THUMBNAIL_URL_FIELD = "thumbnail";
    public static final String PARSE_SOURCE_ID_FIELD = "msid";

    /**
     * id = true makes the manga id the primary key, so there is at most one row per manga.
     */
    @DatabaseField(columnName = COLUMN_MANGA_ID, id = true)
    private int mangaId;

    @DatabaseField(columnName = COLUMN_MANGA_NAME)
    private String mangaName;

    @DatabaseField(columnName = COLUMN_AUTHOR)
    private String author;

    @DatabaseField(columnName = COLUMN_NUM_NEW_CHAPTERS)
    private int numNewChapters;

    @DatabaseField(columnName = COLUMN_THUMBNAIL_URL)
    private String thumbnailUrl;

    @DatabaseField(columnName = COLUMN_SOURCE_ID)
    private int sourceId;

    @DatabaseField(columnName = COLUMN_LAST_SYNC)
    private long lastSync;

    /**
     * ORMLite creates rows through this no-argument constructor and then fills the fields.
     */
    public Favorite() {
        super();
    }

    /**
     * The manga's last update is taken as the time of this sync.
     */
    public Favorite(Manga manga) {
        // numNewChapters stays 0, and sourceId also stays 0 when the manga has no source.
        this.mangaId = manga.getId();
        this.mangaName = manga.getName();
        this.author = manga.getAuthor();
        this.thumbnailUrl = manga.getThumbnailUrl();
        this.lastSync = manga.getLastUpdate();
        if (manga.getSource() != null) {
            this.sourceId = manga.getSource().getId();
        }
    }

    public int getMangaId() {
        return mangaId;
    }

    public long getLastSync() {
        return lastSync;
    }

    public int getNumNewChapters() {
        return numNewChapters;
    }

    public void setNumNewChapters(int numNewChapters) {
        this.numNewChapters = numNewChapters;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Reads the columns the cursor has: the favorites list names the id "_id" and has no
     * last_sync, the sync query has only the id, source, count and last_sync.
     */
    public Favorite fromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, and that is how each cursor
        // shape is detected. Example: the favorites list cursor gives -1 for manga_id, so the id
        // is read from _id instead.
        int id = cursor.getColumnIndex(COLUMN_MANGA_ID);
        this.mangaId = cursor.getInt(id >= 0 ? id : cursor.getColumnIndex("_id"));
        this.sourceId = cursor.getInt(cursor.getColumnIndex(COLUMN_SOURCE_ID));
        this.numNewChapters = cursor.getInt(cursor.getColumnIndex(COLUMN_NUM_NEW_CHAPTERS));
        // Name, author and thumbnail are read as a group, and only the name column is checked.
        int name = cursor.getColumnIndex(COLUMN_MANGA_NAME);
        if (name >= 0) {
            this.mangaName = cursor.getString(name);
            this.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
            this.thumbnailUrl = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL_URL));
        }
        // When the column is absent, lastSync keeps whatever it held before, which is 0 on a new
        // object.
        int lastSync = cursor.getColumnIndex(COLUMN_LAST_SYNC);
        if (lastSync >= 0) {
            this.lastSync = cursor.getLong(lastSync);
        }
        return this;
    }

    @Override
    public JSONObject toParseJson() throws JSONException {
        // Only identity and display fields go out. numNewChapters and lastSync are left out.
        JSONObject json = new JSONObject();
        json.put(PARSE_MANGA_ID_FIELD, mangaId);
        json.put(PARSE_MANGA_NAME_FIELD, mangaName);
        json.put(PARSE_AUTHOR_FIELD, author);
        json.put(PARSE_THUMBNAIL_URL_FIELD, thumbnailUrl);
        json.put(PARSE_SOURCE_ID_FIELD, sourceId);
        return json;
    }

    @Override
    public Favorite fromParseJson(JSONObject data) throws JSONException {
        // id, name and source use the strict getters, which throw JSONException when the key is
        // missing. author and thumbnail go through DeviceIdCodec.optNullableString. Fields that
        // are not in the JSON keep their current values.
        this.mangaId = data.getInt(PARSE_MANGA_ID_FIELD);
        this.mangaName = data.getString(PARSE_MANGA_NAME_FIELD);
        this.author = DeviceIdCodec.optNullableString(data, PARSE_AUTHOR_FIELD);
        this.thumbnailUrl = DeviceIdCodec.optNullableString(data, PARSE_THUMBNAIL_URL_FIELD);
        this.sourceId = data.getInt(PARSE_SOURCE_ID_FIELD);
        return this;
    }
}
