/*
 * Upgrade step for versionCode 12. run sets the first-time flag and starts a cleanup task whose
 * work is in doWork, reached through runInBackground. That work drops stored settings and clears
 * user data through the source service. It also deletes the subdirectories of the app's external
 * files directory and re-detects the country when the stored one is "United States". onError adds
 * a log line after the base handling.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Upgrade12Job extends UpgradeJob {
    static Logger log;

    static {
        Upgrade12Job.log = LoggerFactory.getLogger();
    }

    public Upgrade12Job(Context context) {
        super(context);
        this.version = 12;
    }

    @Override
    public void run() {
        AppPreferences.setFirstTime(true);
        new Upgrade12CleanupTask(this.getContext()).start();
    }

    @Override
    public String getDescription() {
        return "Jobs to do after upgrading to versionCode 12: Delete user contents.";
    }

    static class Upgrade12CleanupTask extends ActivityAsyncTask {
        public Upgrade12CleanupTask(Context context) {
            super(context);
        }

        private void clearPreferences() {
            // The cast throws ClassCastException unless getFragment returns a Context.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Context) this.getFragment());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("is-first-time");
            editor.remove("manga-source");
            editor.remove("number-of-latest-updates");
            editor.remove("number-of-latest-favorites");
            editor.remove("is-user-location-detected");
            editor.remove("app-country");
            // commit writes the removals before the rest of doWork continues.
            editor.commit();
        }

        public Void doWork(Void ... params) throws Exception {
            Upgrade12Job.log.info("PostInstallV12", "Running cleanup when upgrading to versionCode 12");
            this.clearPreferences();
            ServiceAccessors.getSourceService().clearUserData();
            // Only subdirectories are deleted; plain files directly in that directory stay.
            for (String path : StorageUtils.listSubdirectories(((Context) this.getFragment()).getExternalFilesDir(null))) {
                StorageUtils.deleteFile(path);
            }
            // Any other stored country is kept, and the constant on the left keeps a null country
            // from throwing.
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
            Upgrade12Job.log.info("PostInstallV12", "Failed to cleanup when upgrading to versionCode 12");
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return this.doWork((Void[]) params);
        }
    }

}
