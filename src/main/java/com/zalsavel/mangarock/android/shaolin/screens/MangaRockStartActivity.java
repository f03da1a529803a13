/*
 * Shows a splash screen while a background loader registers any missing scheduled tasks, starts
 * the background service if it added one, and then loads manga sources. Separately, a handler
 * fires two seconds after creation and moves to the intro screen on first run or to the main
 * screen otherwise, finishing the splash. The handler holds the activity weakly and checks
 * isFinishing, so a delayed message that arrives after the user has left does nothing.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.tasks.CheckParseAccountTask;
import com.zalsavel.mangarock.android.lib.tasks.CleanupTask;
import com.zalsavel.mangarock.android.lib.tasks.GetPremiumPriceScheduleTask;
import com.zalsavel.mangarock.android.lib.tasks.SyncFavoriteTask;
import com.zalsavel.mangarock.android.lib.tasks.SyncMangasTask;
import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.LoadSourcesTask;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.PostInstallationWorker;
import unnamed.ServiceAccessors;

public class MangaRockStartActivity extends BaseMRActivity implements LoadSourcesTask.ResultListener {

    /**
     * Set to true by both loader callbacks, on success and on error alike.
     */
    boolean taskFinished;

    private Handler splashHandler = new ActivityHandler(this);

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the post-installation jobs each time the splash comes to the foreground, not only
        // on first creation.
        PostInstallationWorker.getInstance(getApplicationContext()).runJobs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        // The activity itself is the loader's result listener; the arguments false, true are
        // passed on to loadSources as its force values.
        new StartUpAsyncTask(this, false).execute(false, true);
        // Message code 1 is the only one ActivityHandler acts on, and it navigates after 2000 ms
        // whether or not the loader has reported back.
        splashHandler.sendEmptyMessageDelayed(1, 2000);
    }

    @Override
    public void onSourcesLoaded(List<MangaSource> sources) {
        taskFinished = true;
    }

    @Override
    public void onLoadError(Throwable throwable) {
        logger.error(throwable.getMessage());
        taskFinished = true;
    }

    /**
     * Picks the next screen from the first-time flag; finish removes the splash so Back from the
     * next screen does not return to it.
     */
    private void startNextScreen() {
        boolean isFirstTime = AppPreferences.isFirstTime();

        if (!isFirstTime) {
            Intent intent = new Intent(MangaRockStartActivity.this, MangaRockMainActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Static and holding only a weak reference, so the message queued for two seconds does not
     * keep a destroyed activity alive.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<MangaRockStartActivity> activityRef;

        ActivityHandler(MangaRockStartActivity context) {
            activityRef = new WeakReference<MangaRockStartActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                MangaRockStartActivity activity = activityRef == null ? null : activityRef.get();
                // Skips navigation if the activity was collected or is already finishing, for
                // example when the user pressed Back during the splash.
                if (null != activity && !activity.isFinishing()) {
                    activity.startNextScreen();
                }
            }
        }
    }


    /**
     * Extends the source loader so that country detection and task scheduling run before the
     * sources are loaded.
     */
    static class StartUpAsyncTask extends LoadSourcesTask {

        static final Logger log = LoggerFactory.getLogger();
        private boolean forced;

        public StartUpAsyncTask(ResultListener resultListener, boolean forced) {
            super(resultListener);
            this.forced = forced;
        }

        @Override
        public List<MangaSource> loadSources(Boolean... force) throws Exception {
            // Country detection runs only while the flag is unset; the flag is set right after the
            // country is stored, so later starts skip the cache lookup.
            if (!AppPreferences.isUserLocationDetected()) {
                String countryName = ServiceAccessors.getCacheManager().getCountryName();
                log.log("LocationDetector", "Country name: " + countryName);
                AppPreferences.setAppCountry(countryName);
                AppPreferences.setUserLocationDetected(true);
            }

            boolean started = false;
            boolean needStartService = false;
            // Each add call sits left of ||, so all five run even after an earlier one returns
            // true.
            started = addSyncMangasTask() || started;
            started = addSyncFavoriteTask() || started;
            started = addPremiumPriceTask() || started;
            started = addCleanupTask() || started;
            // check Parse account

            if (addCheckParseAccountTask() || started) {
                needStartService = true;
            }

            if (needStartService) {
                log.log("StartUpAsyncTask", "start background service");
                Intent io = new Intent(App.getContext(), BackgroundService.class);
                // The tasks are already in the scheduler by the time this intent starts the
                // service.
                io.setAction("com.zalsavel.mangarock.android.lib.downloads.ACTION_SCHEDULE_TASK");
                App.getContext().startService(io);
            }

            // Source loading itself is left to the base loader, with the same force arguments this
            // method received.
            return super.loadSources(force);
        }


        /**
         * Each add method asks the scheduler whether a task of its kind exists and adds a new one
         * only when it is absent, returning true only in that case, so repeated launches never
         * queue duplicates.
         */
        boolean addSyncMangasTask() {
            boolean added = false;
            if (!ServiceAccessors.getTaskScheduler().hasSyncMangasTask()) {
                log.log("StartUpAsyncTask", "add sync manga task");
                SyncMangasTask task = new SyncMangasTask();
                ServiceAccessors.getTaskScheduler().addTask(task);
                added = true;
            }
            return added;
        }

        boolean addSyncFavoriteTask() {
            boolean added = false;
            if (!ServiceAccessors.getTaskScheduler().hasSyncFavoriteTask()) {
                log.log("StartUpAsyncTask", "add sync favorite task");
                ServiceAccessors.getTaskScheduler().addTask(new SyncFavoriteTask());
                added = true;
            }
            return added;
        }

        boolean addPremiumPriceTask() {
            boolean added = false;
            if (!ServiceAccessors.getTaskScheduler().hasPremiumPriceTask()) {
                log.log("StartUpAsyncTask", "add get premium price task");
                GetPremiumPriceScheduleTask task = new GetPremiumPriceScheduleTask();
                ServiceAccessors.getTaskScheduler().addTask(task);
                added = true;
            }
            return added;
        }

        boolean addCleanupTask() {
            boolean added = false;
            if (!ServiceAccessors.getTaskScheduler().hasCleanupTask()) {
                log.log("StartUpAsyncTask", "add cleanup task");
                CleanupTask task = new CleanupTask();
                ServiceAccessors.getTaskScheduler().addTask(task);
                added = true;
            }
            return added;
        }


        /**
         * Follows the same check-then-add rule, and its result also counts toward starting the
         * service.
         */
        boolean addCheckParseAccountTask() {
            boolean added = false;
            if (!ServiceAccessors.getTaskScheduler().hasCheckParseAccountTask()) {
                log.log("StartUpAsyncTask", "add check Parse account task");
                CheckParseAccountTask task = new CheckParseAccountTask();
                ServiceAccessors.getTaskScheduler().addTask(task);
                added = true;
            }
            return added;
        }

    }
}
