/*
 * Upgrade step for versionCode 23. run starts a task whose doWork goes over the sources from
 * getSources(false). For each source it queries cached mangas for the stored app country. It
 * enables the source when the query returns at least one row and disables it otherwise.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.util.List;

public class Upgrade23Job extends UpgradeJob {
    static Logger log;

    static {
        Upgrade23Job.log = LoggerFactory.getLogger();
    }

    public Upgrade23Job(Context context) {
        super(context);
        this.version = 23;
    }

    @Override
    public void run() {
        new Upgrade23PopulateTask(this.getContext()).start();
    }

    @Override
    public String getDescription() {
        return "Jobs to do after upgrading to versionCode 23: Populate is_complete column of MangaSource table.";
    }

    static class Upgrade23PopulateTask extends ActivityAsyncTask {
        public Upgrade23PopulateTask(Context context) {
            super(context);
        }

        public Void doWork(Void ... params) throws Exception {
            Upgrade23Job.log.info("PostInstallV23", "Running cleanup when upgrading to versionCode 23");
            List<MangaSource> sources = ServiceAccessors.getSourceService().getSources(false);
            for (MangaSource source : sources) {
                Cursor cursor = null;
                try {
                    // Each source gets its own cursor, closed in finally before the next one
                    // opens.
                    cursor = ServiceAccessors.getCacheManager().queryMangas(source, AppPreferences.getAppCountry(), 0, null, 0, null);
                    if (cursor.getCount() > 0) {
                        ServiceAccessors.getSourceService().setSourceEnabled(source.getId(), true);
                        // continue still runs the finally block, so the cursor is closed on both
                        // paths.
                        continue;
                    }
                    ServiceAccessors.getSourceService().setSourceEnabled(source.getId(), false);
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            // A throw for one source stops the loop and leaves later sources unchanged.
            return null;
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);
            // Logged after the base class's onError handling.
            Upgrade23Job.log.info("PostInstallV23", "Failed to upgrade to versionCode 23");
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return this.doWork((Void[]) params);
        }
    }

}
