/*
 * Runs one unit of subclass work on AsyncTask's thread pool and sends its outcome back through
 * hooks a subclass can override. The owner is held only weakly, so a closed screen can be
 * collected while its work is still pending.
 */
package unnamed;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Background work owned by an activity, a fragment or another screen object, held weakly. start()
 * runs runInBackground off the main thread; onFinished, then onSuccess or onError (which also gets
 * any exception thrown in the background) run on the main thread.
 */
public abstract class ActivityAsyncTask<Result> {
    protected static final Logger logger = LoggerFactory.getLogger();
    /**
     * Held weakly so a pending task does not keep a destroyed activity or fragment alive. Hooks
     * must therefore expect getFragment() to return null.
     */
    private final WeakReference<Object> owner;

    public ActivityAsyncTask(Object owner) {
        this.owner = new WeakReference<Object>(owner);
    }

    /**
     * The owner given to the constructor, or null once it is collected.
     */
    public Object getFragment() {
        return owner.get();
    }

    protected abstract Result runInBackground(Object... params) throws Exception;

    protected void onFinished() {
    }

    protected void onSuccess(Result result) {
    }

    /**
     * Passes the error to the owner, or to a fragment owner's activity, when it is a
     * ThrowableHandler.
     */
    protected void onError(Throwable throwable) {
        logger.warn(getClass().getSimpleName(), "background work failed", throwable);
        Object target = getFragment();
        // A fragment is not asked itself; its host activity is. A detached fragment yields null,
        // which fails the instanceof test below.
        if (target instanceof Fragment) {
            target = ((Fragment) target).getActivity();
        }
        if (target instanceof ThrowableHandler) {
            ((ThrowableHandler) target).handleThrowable(throwable);
        }
    }

    public void start(Object... params) {
        new AsyncTask<Object, Void, Result>() {
            // Written on the worker thread and read in onPostExecute. AsyncTask runs
            // doInBackground before onPostExecute, so the read sees the write.
            private Throwable error;

            @Override
            protected Result doInBackground(Object... args) {
                try {
                    return runInBackground(args);
                } catch (Throwable t) {
                    error = t;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Result result) {
                // onFinished runs before either outcome, so cleanup that both paths need, such as
                // hiding a spinner, goes there.
                onFinished();
                if (error != null) {
                    onError(error);
                } else {
                    onSuccess(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
