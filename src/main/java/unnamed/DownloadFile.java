/*
 * Maps one page of a chapter download to a row: its url, target file, byte counts, status and
 * failure count. fromUrls builds the unsaved rows in order. DownloadTask.setFiles then links each
 * row back to its task, so saving writes the foreign task_id column.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * One page request of a DownloadTask, a row of table Request. DownloadThread writes its columns
 * by name as the page downloads.
 */
@DatabaseTable(tableName = "Request")
public class DownloadFile implements Entity {
    /**
     * generatedId means id stays 0 until the row is first created, and the database then assigns
     * it.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public long id;
    /**
     * With foreign set, only the task's id is stored in task_id.
     */
    @DatabaseField(columnName = "task_id", foreign = true)
    public DownloadTask task;
    @DatabaseField(columnName = "number")
    public int number;
    @DatabaseField(columnName = "url")
    public String url;
    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "status")
    public int status;
    @DatabaseField(columnName = "mimetype")
    public String mimeType;
    @DatabaseField(columnName = "file_name")
    public String filePath;
    @DatabaseField(columnName = "etag")
    public String etag;
    // -1 until the size is known: equal total and current bytes mean the page is already complete
    @DatabaseField(columnName = "total_bytes")
    public long totalBytes = -1;
    @DatabaseField(columnName = "current_bytes")
    public long currentBytes;
    @DatabaseField(columnName = "numfailed")
    public int numFailed;
    @DatabaseField(columnName = "errorMsg")
    public String errorMessage;
    @DatabaseField(columnName = "retry_after")
    public int retryAfter;

    /**
     * Has no DatabaseField annotation, so it is never stored and always reads back false.
     */
    public boolean allowUnknownSize;

    public boolean isDone() {
        // Any 2xx status counts as done, so 201 (some pages failed) does too.
        return DownloadStatus.isCompleted(status);
    }

    /**
     * One new request per url, numbered in list order.
     */
    public static List<DownloadFile> fromUrls(List<String> urls) {
        List<DownloadFile> files = new ArrayList<DownloadFile>(urls.size());
        for (String url : urls) {
            DownloadFile file = new DownloadFile();
            // The new file's number is the list's size before it is added, so urls a, b and c get
            // 0, 1 and 2.
            file.number = files.size();
            file.url = url;
            files.add(file);
        }
        return files;
    }
}
