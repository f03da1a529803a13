/*
 * Runs one-time upgrade steps when the installed versionCode is higher than the stored one.
 * runJobs reads both codes and saves the new code. It then asks createJobs for one instance of
 * each registered job class, built reflectively with the application Context and sorted by
 * version. Each job whose version lies above the old code and at or below the new one is run. A
 * failing job is logged and the rest still run.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PostInstallationWorker {
    private static final Set<Class<? extends UpgradeJob>> jobClasses;
    private static PostInstallationWorker instance;
    static Logger log;
    private Context context;
    private int currentVersion;

    static {
        PostInstallationWorker.log = LoggerFactory.getLogger();
        // A HashSet keeps no order, so createJobs sorts the instances before they run.
        jobClasses = new HashSet<Class<? extends UpgradeJob>>() {
            {
                this.add(Upgrade5Job.class);
                this.add(Upgrade8Job.class);
                this.add(Upgrade12Job.class);
                this.add(Upgrade23Job.class);
            }
        };
    }

    public PostInstallationWorker(Context context) {
        super();
        this.context = context.getApplicationContext();
    }

    public static PostInstallationWorker getInstance(Context context) {
        if (PostInstallationWorker.instance == null) {
            // Later calls return the first instance, whatever Context they pass.
            PostInstallationWorker.instance = new PostInstallationWorker(context.getApplicationContext());
        }
        return PostInstallationWorker.instance;
    }

    public void runJobs() {
        try {
            // On NameNotFoundException the field keeps its prior value, 0 for a new instance.
            this.currentVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        PostInstallationWorker.log.info("PostInstallationWorker", "Current versionCode: " + this.currentVersion);
        int oldVersion = AppPreferences.getVersionCode(this.context);
        PostInstallationWorker.log.info("PostInstallationWorker", "Old versionCode: " + oldVersion);
        if (oldVersion >= this.currentVersion) {
            return;
        }
        // Stored before any job runs, so a job that throws or a process that dies mid-run does not
        // make the jobs run again on the next start.
        AppPreferences.setVersionCode(this.currentVersion);
        PostInstallationWorker.log.info("PostInstallationWorker", "Scanning jobs...");
        for (UpgradeJob job : this.createJobs()) {
            // Example: upgrading from 8 to 23 runs jobs 12 and 23 and skips 5 and 8.
            if (job.getVersion() <= oldVersion || job.getVersion() > this.currentVersion) continue;
            try {
                PostInstallationWorker.log.info("PostInstallationWorker", job.getDescription());
                job.run();
            } catch (Exception e) {
                PostInstallationWorker.log.error("PostInstallationWorker", e.getMessage());
            }
        }
    }

    private List<UpgradeJob> createJobs() {
        ArrayList<UpgradeJob> result = new ArrayList<UpgradeJob>();
        for (Class<? extends UpgradeJob> jobClass : PostInstallationWorker.jobClasses) {
            try {
                // Each job class needs a public constructor taking a Context; a class without one
                // is logged and left out.
                Constructor<? extends UpgradeJob> constructor = jobClass.getConstructor(Context.class);
                result.add(constructor.newInstance(this.context));
            } catch (Exception e) {
                PostInstallationWorker.log.info("PostInstallationWorker", e.getMessage());
            }
        }
        Collections.sort(result, new JobComparator());
        return result;
    }

    public class JobComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return this.compareJobs((UpgradeJob) o1, (UpgradeJob) o2);
        }

        public int compareJobs(UpgradeJob job1, UpgradeJob job2) {
            return job1.getVersion() - job2.getVersion();
        }
    }

}
