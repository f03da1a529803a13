/*
 * Stores one header name and value pair for a download task, as a row with a generated id and a
 * task_id column that refers to the DownloadTask.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.DownloadTask;
import unnamed.Entity;

@DatabaseTable(tableName = RequestHeader.HEADERS_DB_TABLE)
public class RequestHeader implements Entity {

    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    @DatabaseField(columnName = "header")
    public String header;
    @DatabaseField(columnName = "value")
    public String value;
    @DatabaseField(foreign = true, columnName = "task_id")
    public DownloadTask mTask;


    public static final String HEADERS_DB_TABLE = "RequestHeader";
    public static final String COLUMN_HEADER = "header";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TASK_ID = "task_id";

    /**
     * ORMLite builds objects from rows through the no-argument constructor.
     */
    public RequestHeader() {};

    /**
     * Leaves mTask null, so the task_id column stays empty unless mTask is set before saving.
     */
    public RequestHeader(String header, String value) {
        this.header = header;
        this.value = value;
    }

    /**
     * Reads id, header and value from the current row; mTask is not read and keeps its previous
     * value.
     */
    public void fromCursor(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        header = cursor.getString(cursor.getColumnIndex("header"));
        value = cursor.getString(cursor.getColumnIndex("value"));
    }
}
