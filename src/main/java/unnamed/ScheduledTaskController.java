/*
 * Stores scheduled tasks through the repository and turns a chosen task into a wake-up alarm that
 * starts BackgroundService. getNextTask scans every stored row, rebuilds each task from the class
 * name saved with it, and picks the soonest future task that is not completed. Passing that task
 * to scheduleNext replaces the alarm this instance set earlier. The has...Task checks ask the
 * repository whether a task of each kind is stored.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;
import com.zalsavel.mangarock.android.shaolin.App;

import java.util.Date;
import java.util.List;

/**
 * Persists scheduled tasks and keeps at most one alarm pending, the one for the task given last to
 * scheduleNext.
 */
public class ScheduledTaskController extends BaseService implements ScheduledTaskService {
    /**
     * PendingIntent of the last alarm this instance set, kept so the next scheduleNext can cancel
     * it. It is null until the first call with a non-null task.
     */
    private PendingIntent alarmIntent;

    public ScheduledTaskController(Context context) {
        super(context);
    }

    @Override
    public Cursor queryAllTasksCursor() {
        return repository.queryScheduledTasks();
    }

    @Override
    public void addTask(ScheduledTask scheduledTask) {
        repository.createOrUpdateEntity(scheduledTask);
    }

    /**
     * Deletes by mId only, so the task passed in needs its id filled.
     */
    @Override
    public void deleteTask(ScheduledTask scheduledTask) {
        repository.deleteById(scheduledTask.mId, ScheduledTask.class);
    }

    @Override
    public void deleteTasks(List<ScheduledTask> items) {
        repository.deleteInBatches(items, ScheduledTask.class);
    }

    // Returns the earliest uncompleted task whose time lies in the future.
    @Override
    public ScheduledTask getNextTask() {
        Cursor queryAllTasksCursor = null;
        try {
            queryAllTasksCursor = queryAllTasksCursor();
            if (queryAllTasksCursor != null && queryAllTasksCursor.getCount() > 0) {
                queryAllTasksCursor.moveToFirst();
                // Starting at Long.MAX_VALUE lets the first valid task win. Example: with now at
                // 1000 and rows at 500, 3000 and 2000, the 500 row is in the past and skipped,
                // 3000 is taken, then 2000 replaces it. If 2000 is completed, 3000 is returned
                // instead.
                long timestamp = Long.MAX_VALUE;
                ScheduledTask nextTask = null;
                while (!queryAllTasksCursor.isAfterLast()) {
                    String taskName = queryAllTasksCursor.getString(queryAllTasksCursor.getColumnIndex("task_name"));
                    ScheduledTask scheduledTask;
                    try {
                        // task_name holds a class name that is instantiated reflectively, so each
                        // task class needs an accessible no-argument constructor. Rows whose class
                        // cannot be loaded or created, or is no ScheduledTask, are skipped.
                        scheduledTask = (ScheduledTask) Class.forName(taskName).newInstance();
                        scheduledTask = scheduledTask.fromCursor(queryAllTasksCursor);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                        scheduledTask = null;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        scheduledTask = null;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        scheduledTask = null;
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        scheduledTask = null;
                    }
                    // The object returned by fromCursor is the one tested, and a null result is
                    // skipped.
                    if (scheduledTask != null && timestamp > scheduledTask.mTimestamp && scheduledTask.mTimestamp > System.currentTimeMillis() && !scheduledTask.isCompleted()) {
                        timestamp = scheduledTask.mTimestamp;
                        nextTask = scheduledTask;
                    }
                    queryAllTasksCursor.moveToNext();
                }
                return nextTask;
            }
        } finally {
            // Runs on every exit, including exceptions from fromCursor that the four catches do
            // not handle, so the cursor is closed either way.
            if (!(queryAllTasksCursor == null || queryAllTasksCursor.isClosed())) {
                queryAllTasksCursor.close();
            }
        }
        // Reached when the cursor is null or has no rows.
        return null;
    }

    @Override
    public void scheduleNext(ScheduledTask task) {
        // A null task leaves any existing alarm in place.
        if (task != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                logger.warn("ScheduleController", "couldn't get alarm manager");
                return;
            }
            // Only the alarm stored by this instance can be cancelled here; a new controller
            // starts with no intent to cancel.
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
            }
            logger.info("BackgroundThread", "Scheduling a " + task.getClass().getSimpleName() + " at " + new Date(task.mTimestamp));
            Intent intent = new Intent(context, BackgroundService.class);
            intent.setAction("com.zalsavel.mangarock.android.lib.downloads.ACTION_RUN_SCHEDULED_TASKS");
            // Only mId travels with the intent, not the task itself.
            intent.putExtra("task_id", task.mId);
            // FLAG_UPDATE_CURRENT with request code 0 means the existing PendingIntent
            // is reused with the new task_id.
            PendingIntent service = PendingIntent.getService(App.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP means mTimestamp is wall-clock milliseconds and the alarm wakes
            // the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, task.mTimestamp, service);
            alarmIntent = service;
        }
    }

    /**
     * Each of these checks is answered by a repository query, not by the alarm state held in this
     * object.
     */
    @Override
    public boolean hasSyncMangasTask() {
        return repository.isSyncMangasScheduled();
    }

    @Override
    public boolean hasSyncFavoriteTask() {
        return repository.isSyncFavoriteScheduled();
    }

    @Override
    public boolean hasPremiumPriceTask() {
        return repository.isPremiumPriceScheduled();
    }

    @Override
    public boolean hasCleanupTask() {
        return repository.isCleanupScheduled();
    }

    @Override
    public boolean hasCheckParseAccountTask() {
        return repository.isCheckParseAccountScheduled();
    }
}
