package unnamed;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.util.List;

/**
 * The download of one chapter: a DownloadTask row, whose page requests (DownloadFile, table
 * Request) and request headers point back to it through task_id. status holds a DownloadStatus
 * code; state is the user's control (column control, 2 = removed); persisted marks a download the
 * user asked for, as opposed to the reader's own cache of a chapter.
 */
@DatabaseTable(tableName = "DownloadTask")
public class DownloadTask implements Entity {
    @DatabaseField(columnName = "id", generatedId = true)
    public long id;
    @DatabaseField(columnName = "status")
    public int status;
    @DatabaseField(columnName = "control")
    public int state;
    // 1 is the normal priority; the reader raises it for the chapter being read
    @DatabaseField(columnName = "priority")
    public int priority = 1;
    @DatabaseField(columnName = "deleted")
    public boolean deleted;
    @DatabaseField(columnName = "persisted")
    public boolean persisted;
    @DatabaseField(columnName = "source_id")
    public int sourceId;
    @DatabaseField(columnName = "manga_id")
    public int mangaId;
    @DatabaseField(columnName = "chapter_id")
    public int chapterId;
    @DatabaseField(columnName = "chapter_name")
    public String chapterName;
    @DatabaseField(columnName = "folder_path")
    public String folderPath;
    @DatabaseField(columnName = "num_requests_success")
    public int numRequestsSuccess;
    @DatabaseField(columnName = "progress")
    public int progress;
    @DatabaseField(columnName = "num_failed")
    public int numFailed;
    @DatabaseField(columnName = "reload_count")
    public int reloadCount;
    @DatabaseField(columnName = "reload_stage")
    public int reloadStage;
    @DatabaseField(columnName = "retry_delay")
    public int retryDelay;
    @DatabaseField(columnName = "error_msg")
    public String errorMessage;
    @DatabaseField(columnName = "user_agent")
    public String userAgent;
    @DatabaseField(columnName = "storage_type")
    public int storageType;
    @DatabaseField(columnName = "total_bytes")
    public long totalBytes;
    @DatabaseField(columnName = "page_info")
    public boolean pageInfo;

    // Filled from queryGroupProgress for the progress screen: the page count and whether the task
    // is the one running (status 192).
    public int totalCount;
    public boolean downloading;

    private List<DownloadFile> files;
    private List<RequestHeader> headers;

    public List<DownloadFile> getFiles() {
        return files;
    }

    /**
     * The files are given this task, so that saving them writes their task_id.
     */
    public void setFiles(List<DownloadFile> files) {
        this.files = files;
        for (DownloadFile file : files) {
            file.task = this;
        }
    }

    public List<RequestHeader> getHeaders() {
        return headers;
    }

    /**
     * Reads a row of a SELECT * over DownloadTask.
     */
    public DownloadTask fromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        state = cursor.getInt(cursor.getColumnIndex("control"));
        priority = cursor.getInt(cursor.getColumnIndex("priority"));
        deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
        persisted = cursor.getInt(cursor.getColumnIndex("persisted")) != 0;
        sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
        mangaId = cursor.getInt(cursor.getColumnIndex("manga_id"));
        chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
        chapterName = cursor.getString(cursor.getColumnIndex("chapter_name"));
        folderPath = cursor.getString(cursor.getColumnIndex("folder_path"));
        numRequestsSuccess = cursor.getInt(cursor.getColumnIndex("num_requests_success"));
        progress = cursor.getInt(cursor.getColumnIndex("progress"));
        numFailed = cursor.getInt(cursor.getColumnIndex("num_failed"));
        reloadCount = cursor.getInt(cursor.getColumnIndex("reload_count"));
        reloadStage = cursor.getInt(cursor.getColumnIndex("reload_stage"));
        retryDelay = cursor.getInt(cursor.getColumnIndex("retry_delay"));
        errorMessage = cursor.getString(cursor.getColumnIndex("error_msg"));
        userAgent = cursor.getString(cursor.getColumnIndex("user_agent"));
        storageType = cursor.getInt(cursor.getColumnIndex("storage_type"));
        totalBytes = cursor.getLong(cursor.getColumnIndex("total_bytes"));
        pageInfo = cursor.getInt(cursor.getColumnIndex("page_info")) != 0;
        return this;
    }
}
