package unnamed;

import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;

import java.util.List;

/**
 * Access to ScheduledTask rows, whose table DatabaseHelper2 creates in onCreate.
 */
public interface ScheduledTaskService {
    Cursor queryAllTasksCursor();

    void saveTask(ScheduledTask task);

    void saveTasks(List<ScheduledTask> tasks);

    ScheduledTask getNextTask();

    void deleteTask(ScheduledTask task);

    boolean hasPendingTasks();

    boolean isTaskRunning();

    boolean isTaskScheduled();

    boolean isTaskCancelled();

    boolean isTaskCompleted();

    void updateTask(ScheduledTask task);
}
