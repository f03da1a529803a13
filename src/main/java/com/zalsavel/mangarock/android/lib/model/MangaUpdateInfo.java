/*
 * Holds, for one manga, the ids of chapters reported as updated and the update time, stored as a
 * row keyed by manga id. The chapter ids exist in two forms: the list chapterIds, which has no
 * column, and the comma-joined string cids, which is the persisted column. fromJson fills both
 * forms from a server object. A row loaded from the database has only cids, and getChapterIds
 * rebuilds the list from it on first call. toJson goes through getChapterIds, so either form
 * produces the array.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Entity;
import unnamed.JsonModel;

@DatabaseTable(tableName = MangaUpdateInfo.TABLE_NAME)
public class MangaUpdateInfo implements Entity, JsonModel {
    public static final String TABLE_NAME = "MangaUpdate";
    public static final String COLUMN_SOURCE_ID = "source_id";
    public static final String COLUMN_ID = "_id";

    @DatabaseField(columnName = COLUMN_ID, id = true)
    private int mangaId;

    @DatabaseField(columnName = COLUMN_SOURCE_ID)
    private int sourceId;

    /**
     * Not a database field; after a database load it stays null until getChapterIds parses cids.
     */
    private List<Integer> chapterIds;

    public static final String COLUMN_CIDS = "cids";
    @DatabaseField(columnName = COLUMN_CIDS)
    private String cids;

    public static final String COLUMN_TIME = "time";
    @DatabaseField(columnName = COLUMN_TIME)
    private long lastUpdate;

    public int getMangaId() {
        return mangaId;
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Parses cids only when the list is unset and cids is non-empty, then keeps the result in
     * chapterIds. For "12,15" it returns [12, 15]; for null or "" it returns null. A piece that is
     * not an integer makes Integer.valueOf throw NumberFormatException.
     */
    public List<Integer> getChapterIds() {
        if (chapterIds == null && !TextUtils.isEmpty(cids)) {
            String[] cidArray = cids.split(",");
            if (cidArray != null) {
                chapterIds = new ArrayList<>();
                for (String cid : cidArray) {
                    int id = Integer.valueOf(cid);
                    chapterIds.add(id);
                }
            }
        }
        return chapterIds;
    }

    /**
     * Sets only the in-memory list; the stored cids string is not changed here.
     */
    public void setChapterIds(List<Integer> chapterIds) {
        this.chapterIds = chapterIds;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public MangaUpdateInfo fromJson(JSONObject data) throws JSONException {
        // A missing mid or time falls back to 0 through optInt and optLong.
        setMangaId(data.optInt("mid"));
        setLastUpdate(data.optLong("time"));
        JSONArray cidArray = data.optJSONArray("cids");
        // Entries that getInt cannot read as an int are skipped. For [12, "x", 15] the builder
        // holds "12,15,", the trailing comma is dropped and cids becomes "12,15".
        if (cidArray != null) {
            chapterIds = new ArrayList<Integer>();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cidArray.length(); i++) {
                try {
                    int cid = cidArray.getInt(i);
                    chapterIds.add(cid);
                    sb.append(cid).append(",");
                } catch (JSONException ignored) {

                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                cids = sb.toString();
            } else {
                chapterIds = null;
                cids = "";
            }
        } else {
            chapterIds = null;
            cids = "";
        }
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("mid", mangaId);
        result.put("time", lastUpdate);
        JSONArray cidArray = new JSONArray();
        // chapterIds may be unset when only cids was loaded, or after an empty list
        List<Integer> ids = getChapterIds();
        if (ids != null) {
            for (Integer cid : ids) {
                cidArray.put((int) cid);
            }
        }
        result.put("cids", cidArray);
        return result;
    }
}
