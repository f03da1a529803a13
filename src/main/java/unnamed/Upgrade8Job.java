/*
 * Upgrade step for versionCode 8. run sets the first-time flag and starts a task whose doWork is
 * called from runInBackground. doWork removes six settings keys, clears user data through the
 * source service and deletes the subdirectories under the app's external files directory. It also
 * refreshes the stored country when it reads "United States".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Upgrade8Job extends UpgradeJob {
    static Logger log;

    static {
        Upgrade8Job.log = LoggerFactory.getLogger();
    }

    public Upgrade8Job(Context context) {
        super(context);
        this.version = 8;
    }

    @Override
    public void run() {
        AppPreferences.setFirstTime(true);
        new Upgrade8CleanupTask(this.getContext()).start();
    }

    @Override
    public String getDescription() {
        return "Jobs to do after upgrading to versionCode 8: Delete user contents.";
    }

    static class Upgrade8CleanupTask extends ActivityAsyncTask {
        public Upgrade8CleanupTask(Context context) {
            super(context);
        }

        private void clearPreferences() {
            // Casting getFragment's result requires it to be a Context; anything else raises
            // ClassCastException.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Context) this.getFragment());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("is-first-time");
            editor.remove("manga-source");
            editor.remove("number-of-latest-updates");
            editor.remove("number-of-latest-favorites");
            editor.remove("is-user-location-detected");
            editor.remove("app-country");
            // commit is synchronous, so the keys are gone from storage before user data is
            // cleared.
            editor.commit();
        }

        public Void doWork(Void ... params) throws Exception {
            Upgrade8Job.log.info("PostInstallV8", "Running cleanup when upgrading to versionCode 8");
            this.clearPreferences();
            ServiceAccessors.getSourceService().clearUserData();
            // Each direct subdirectory is removed with its contents; loose files at the top level
            // remain.
            for (String path : StorageUtils.listSubdirectories(((Context) this.getFragment()).getExternalFilesDir(null))) {
                StorageUtils.deleteFile(path);
            }
            // Only the exact stored text "United States" triggers the lookup, and the
            // literal-first equals tolerates null.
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
            // Runs after the base onError.
            Upgrade8Job.log.info("PostInstallV8", "Failed to cleanup when upgrading to versionCode 8");
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return this.doWork((Void[]) params);
        }
    }

}
