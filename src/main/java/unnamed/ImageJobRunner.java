/*
 * Work enters through submit. Each job is queued on a two-thread pool and runs its Loader off the
 * main thread. The result is then posted through a main-looper Handler to its Callback. The
 * Request returned by submit is the only handle for cancelling a job. The flag is checked before
 * the load and again on the main thread just before the callback, so a cancelled job either never
 * loads or has its result dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the reader's image jobs (page bitmaps, region decoders) on two background threads and hands
 * each result back on the main thread, unless its request was cancelled first.
 */
public class ImageJobRunner {
    public interface Loader<T> {
        T load(Request request);
    }

    public interface Callback<T> {
        void onLoaded(T result);
    }

    public static class Request {
        /**
         * cancel and the pool thread's check can run on different threads, and volatile makes the
         * write visible to the reading thread.
         */
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads: a third job waits in the pool's queue, and the threads never keep the
     * process from exiting.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ReaderImageJob");
            thread.setDaemon(true);
            return thread;
        }
    });

    public <T> Request submit(final Loader<T> loader, final Callback<T> callback) {
        final Request request = new Request();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCancelled()) {
                    return;
                }
                // The loader also receives the request, so it can stop early; if it throws,
                // nothing is posted and the callback never runs.
                final T result = loader.load(request);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since cancel may have come while the
                        // load ran; the result is then dropped.
                        if (!request.isCancelled()) {
                            callback.onLoaded(result);
                        }
                    }
                });
            }
        });
        return request;
    }
}
