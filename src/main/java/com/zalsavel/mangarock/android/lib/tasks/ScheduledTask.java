package com.zalsavel.mangarock.android.lib.tasks;

import android.database.Cursor;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Random;

import unnamed.CacheRepository;
import unnamed.Entity;
import unnamed.HttpRequestException;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.NetworkChecker;

/**
 * Base class for all persisted tasks. Every subclass uses this table, distinguished by task_tag.
 */
@DatabaseTable(tableName = ScheduledTask.TABLE_NAME)
public class ScheduledTask implements Entity {
    public static final String TABLE_NAME = "ScheduledTask";
    /**
     * This value is multiplied by the fuzz in milliseconds in restartTime.
     */
    public static final int RETRY_FIRST_DELAY = 30;    // in seconds

    // columns for all tasks
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TAG = "task_tag";
    public static final String COLUMN_NAME = "task_name";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_REPEAT_AFTER = "repeat_after";
    public static final String COLUMN_RETRY_AFTER = "retry_after";
    public static final String COLUMN_NUM_RETRIES = "retries";

    /**
     * DONE and FAILED are the completed states, see isCompleted.
     */
    public static final int STATUS_DONE = 100;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_READY = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_WAITING_TO_RETRY = 2;
    public static final int STATUS_WAITING_FOR_NETWORK = 3;

    /**
     * 60 * 60 * 1000 = 3,600,000, which fits in an int.
     */
    protected static final long ONE_HOUR = 60 * 60 * 1000;
    protected static final long ONE_DAY = 86400000;
    protected static final long ONE_MONTH = ONE_DAY * 30;
    protected static final long START_DELAY = 30 * DateUtils.SECOND_IN_MILLIS;
    protected static final long HALF_HOUR = 30 * DateUtils.MINUTE_IN_MILLIS;

    private static final int DEFAULT_MAX_RETRIES = 2;

    private static final long serialVersionUID = 3290697042651944781L;

    protected CacheRepository cache;

    protected Logger LOG = LoggerFactory.getLogger();

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    public long mId;

    @DatabaseField(columnName = COLUMN_NAME)
    public String mName;

    /**
     * Any value of 0 or less disables repeating, see canRepeat and nextTime.
     */
    @DatabaseField(columnName = COLUMN_REPEAT_AFTER)
    public long mRepeatAfter = -1;

    @DatabaseField(columnName = COLUMN_NUM_RETRIES)
    public int mNumRetries;

    @DatabaseField(columnName = COLUMN_STATUS)
    public int mStatus;

    @DatabaseField(columnName = COLUMN_TAG)
    public String mTaskTag;

    @DatabaseField(columnName = COLUMN_TIMESTAMP)
    public long mTimestamp;

    /**
     * Subclass should override this to perform the task.  This method should throw an
     * exception upon failure.
     */
    public void execute() throws Exception {
    }

    /**
     * Helper to convert whatever error happened during the processing of the task into
     * an appopriate mStatus value.
     */
    public void determineErrorStatus(Exception exc) {
        // HTTP request failures always wait for network, whatever the retry count. Other errors
        // retry until mNumRetries reaches getMaxRetries, then fail.
        if (exc instanceof HttpRequestException) {
            mStatus = STATUS_WAITING_FOR_NETWORK;
        } else if (mNumRetries < getMaxRetries()) {
            mStatus = STATUS_WAITING_TO_RETRY;
        } else {
            mStatus = STATUS_FAILED;
        }
    }

    /**
     * Subclass can override this to change the timestamp after execution.
     *
     * @param now The current time.
     */
    public void postExecute(long now) {
        // mStatus must already be set, to DONE or through determineErrorStatus. A one-shot DONE
        // task keeps its timestamp and stays DONE. A success starts the retry count again.
        if (mStatus == STATUS_DONE) {
            mNumRetries = 0;
            if (canRepeat()) {
                mStatus = STATUS_READY;
                mTimestamp = nextTime(now);
            }
        } else {
            // Every status other than DONE counts as a retry, including waiting for network.
            mNumRetries++;
            if (mStatus == STATUS_WAITING_TO_RETRY) {
                // mNumRetries was just incremented, so it is at least 1 and restartTime returns a
                // delay. The delay is added to the current time.
                mTimestamp = now + restartTime(now);
            }
            // The next repetition of a failed repeating task gets its retries again.
            if (mStatus == STATUS_FAILED && canRepeat()) {
                // If failed, still repeat but use the repetition delay instead of retry
                mNumRetries = 0;
                mStatus = STATUS_READY;
                mTimestamp = nextTime(now);
            }
        }
    }

    /**
     * Max times we can retry before failing.
     */
    protected int getMaxRetries() {
        return DEFAULT_MAX_RETRIES;
    }

    public long nextTime(long ts) {
        // One-shot tasks get -1.
        return mRepeatAfter <= 0 ? -1 : ts + mRepeatAfter;
    }

    public boolean canRepeat() {
        return mRepeatAfter > 0;
    }

    public boolean isReadyToStart(long now) {
        switch (mStatus) {
            case STATUS_READY:
                // READY and WAITING_TO_RETRY both wait for their timestamp.
                return (mTimestamp <= now);
            case STATUS_WAITING_TO_RETRY:
                return (mTimestamp <= now);
            case STATUS_WAITING_FOR_NETWORK:
                // This state ignores mTimestamp and starts only when checkConnectivity returns 1.
                int connectionStatus = NetworkChecker.getConnectionState(true, true);
                return connectionStatus == 1;
            case STATUS_RUNNING:
                // A row still marked RUNNING is always treated as ready and started again.
                return true;
            default:
                return false;
        }
    }

    // Retry delay that doubles with each retry, with a per-task fuzz.
    private long restartTime(long now) {
        // With no retries yet, now is returned unchanged.
        if (mNumRetries != 0) {
            // Fuzz is 0 to 1000, so the base is 30 to 60 seconds and doubles with each retry.
            // Retry 1 waits 30 to 60 s, retry 2 waits 60 to 120 s.
            long delay = (mFuzz + 1000) * RETRY_FIRST_DELAY * (1 << (mNumRetries - 1));
            now = nextTime(now) > 0 ? Math.min(delay, nextTime(now)) : delay;
        }
        return now;
    }

    public boolean isCompleted() {
        return mStatus == STATUS_DONE || mStatus == STATUS_FAILED;
    }

    /**
     * Only the shared columns are read. mFuzz keeps the value from the instance initializer.
     */
    public ScheduledTask fromCursor(Cursor cursor) {
        mId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        mName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        mNumRetries = cursor.getInt(cursor.getColumnIndex(COLUMN_NUM_RETRIES));
        mRepeatAfter = cursor.getLong(cursor.getColumnIndex(COLUMN_REPEAT_AFTER));
        mStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        mTaskTag = cursor.getString(cursor.getColumnIndex(COLUMN_TAG));
        mTimestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));

        return this;
    }

    /**
     * Not stored, so each instance, including one rebuilt from a cursor, draws a new value from 0
     * to 1000.
     */
    private int mFuzz;
    // Returns a random to use for determining fuzz.
    public static Random sRandom = new Random(SystemClock.uptimeMillis());

    {
        // This runs before any subclass constructor body. mName becomes the runtime class name,
        // such as the CleanupTask class.
        mFuzz = sRandom.nextInt(1001);
        mName = getClass().getName();
    }

}
