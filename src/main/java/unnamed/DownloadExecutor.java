/*
 * Starts download threads directly and reads time from the system clock, with no scheduling or
 * substituted time in between.
 */
package unnamed;

import android.content.Context;

/**
 * The real SystemFacade: plain threads and the wall clock.
 */
public class DownloadExecutor implements SystemFacade {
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
