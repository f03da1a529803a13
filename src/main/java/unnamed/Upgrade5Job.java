/*
 * Upgrade step for versionCode 5. run marks the app as first-time and starts a cleanup task; the
 * task's doWork is reached through runInBackground. doWork removes six preference keys, clears
 * user data via the source service and deletes each subdirectory of the app's external files
 * directory. It re-detects the country only when "United States" is stored. onError adds a log
 * line after the base handling.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Upgrade5Job extends UpgradeJob {
    static Logger log;

    static {
        Upgrade5Job.log = LoggerFactory.getLogger();
    }

    public Upgrade5Job(Context context) {
        super(context);
        this.version = 5;
    }

    @Override
    public void run() {
        AppPreferences.setFirstTime(true);
        new Upgrade5CleanupTask(this.getContext()).start();
    }

    @Override
    public String getDescription() {
        return "Jobs to do after upgrading to versionCode 5: Clear settings, re-detect country, delete downloaded files.";
    }

    static class Upgrade5CleanupTask extends ActivityAsyncTask {
        public Upgrade5CleanupTask(Context context) {
            super(context);
        }

        private void clearPreferences() {
            // getFragment must return a Context for this cast, or it throws ClassCastException.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Context) this.getFragment());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("is-first-time");
            editor.remove("manga-source");
            editor.remove("number-of-latest-updates");
            editor.remove("number-of-latest-favorites");
            editor.remove("is-user-location-detected");
            editor.remove("app-country");
            // commit, unlike apply, finishes writing before returning, so later steps see the keys
            // removed.
            editor.commit();
        }

        public Void doWork(Void ... params) throws Exception {
            Upgrade5Job.log.info("PostInstallV5", "Running cleanup when upgrading to versionCode 5");
            this.clearPreferences();
            ServiceAccessors.getSourceService().clearUserData();
            // Files lying directly in the external files directory are not touched, only its
            // subdirectories.
            for (String path : StorageUtils.listSubdirectories(((Context) this.getFragment()).getExternalFilesDir(null))) {
                StorageUtils.deleteFile(path);
            }
            // A null country compares false here without throwing; a country other than "United
            // States" is left as stored.
            if ("United States".equals(AppPreferences.getAppCountry())) {
                String appCountry = ServiceAccessors.getCacheManager().getCountryName();
                LoggerFactory.getLogger().info("LocationDetector", "Country name: " + appCountry);
                AppPreferences.setAppCountry(appCountry);
                AppPreferences.setUserLocationDetected(true);
            }
            return null;
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);
            Upgrade5Job.log.info("PostInstallV5", "Failed to cleanup when upgrading to versionCode 5");
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return this.doWork((Void[]) params);
        }
    }

}
