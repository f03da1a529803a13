/*
 * Contract for storing and picking scheduled tasks: add, delete, fetch the next one, reschedule
 * one, and check whether a task of a given kind exists. ServiceFactory builds
 * ScheduledTaskController for it only in the default mode.
 */
package unnamed;

import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;

import java.util.List;

/**
 * Access to ScheduledTask rows, whose table DatabaseHelper creates in onCreate.
 */
public interface ScheduledTaskService {
    Cursor queryAllTasksCursor();

    void addTask(ScheduledTask task);

    void deleteTasks(List<ScheduledTask> tasks);

    ScheduledTask getNextTask();

    void deleteTask(ScheduledTask task);

    boolean hasSyncMangasTask();

    boolean hasSyncFavoriteTask();

    boolean hasPremiumPriceTask();

    boolean hasCleanupTask();

    boolean hasCheckParseAccountTask();

    void scheduleNext(ScheduledTask task);
}
