package unnamed;

import android.content.Context;

/**
 * The system's DownloadStore: plain threads and the wall clock.
 */
public class DownloadExecutor implements DownloadStore {
    private final Context context;

    public DownloadExecutor(Context context) {
        this.context = context;
    }

    @Override
    public void startThread(Thread thread) {
        thread.start();
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
