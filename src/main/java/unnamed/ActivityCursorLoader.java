/*
 * Follows the standard loader cycle. onStartLoading hands back the cached cursor and reloads when
 * content changed or nothing is cached, loadInBackground queries on a worker thread, and
 * deliverResult swaps the cache on the main thread. The loader owns every cursor it holds: it
 * closes results that arrive after a reset, cancelled results and the cached cursor on reset.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader of a cursor that subclasses query in loadCursor(). A failure in loadCursor is delivered
 * as a null cursor after onLoadError has run on the main thread. A replaced cursor is closed.
 */
public abstract class ActivityCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor cursor;
    private Throwable error;

    public ActivityCursorLoader(Context context) {
        super(context);
    }

    public abstract Cursor loadCursor() throws Exception;

    public void onLoadError(Throwable throwable) {
        LoggerFactory.getLogger().warn(getClass().getSimpleName(), "cursor load failed", throwable);
    }

    @Override
    public Cursor loadInBackground() {
        try {
            Cursor result = loadCursor();
            if (result != null) {
                // Fills the cursor window here rather than on the main thread.
                result.getCount();
            }
            return result;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    public void deliverResult(Cursor result) {
        if (error != null) {
            // Cleared before the callback so that one failure is reported once and not again when
            // a cached cursor is delivered later.
            Throwable failure = error;
            error = null;
            onLoadError(failure);
        }
        if (isReset()) {
            if (result != null) {
                result.close();
            }
            return;
        }
        // The new cursor is handed on before the old one is closed, so a client never keeps a
        // closed cursor while it swaps.
        Cursor old = cursor;
        cursor = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
        // The check old != result covers redelivery from onStartLoading, where the cached cursor
        // comes in again and must stay open.
        if (old != null && old != result && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // With no cached cursor, for example after a failed load delivered null, every start
        // reloads.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor result) {
        if (result != null && !result.isClosed()) {
            result.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels a load in flight. Its cursor then goes to onCanceled and is closed there.
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
