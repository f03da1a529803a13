/*
 * An ORMLite row for one download task: whether its files must be kept, whether cleanup is pending
 * and whether the task was paused.
 */
package unnamed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The reader's pool entry for a chapter's download task, keyed by the task id. An entry marked
 * for cleanup has its task's files removed unless doNotRemove is set.
 */
@DatabaseTable(tableName = "Bookmark")
public class PoolEntry implements Entity {
    /**
     * The task id is the primary key, so there is at most one row per task.
     */
    @DatabaseField(columnName = "task_id", id = true)
    public long taskId;
    @DatabaseField(columnName = "do_not_remove")
    public boolean doNotRemove;
    @DatabaseField(columnName = "marked_for_cleanup")
    public boolean markedForCleanup;
    // set when the reader paused the task, so that a later cleanup resumes a kept one
    @DatabaseField(columnName = "paused")
    public boolean paused;

    /**
     * A no-argument constructor, which ORMLite needs to build instances by reflection when it
     * reads rows.
     */
    PoolEntry() {
    }

    public PoolEntry(long taskId, boolean doNotRemove) {
        this.taskId = taskId;
        this.doNotRemove = doNotRemove;
    }
}
