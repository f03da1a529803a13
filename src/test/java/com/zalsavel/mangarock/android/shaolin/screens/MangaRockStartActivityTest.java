/*
 * Runs MangaRockStartActivity, the splash screen, on a first and on a later start. On a first
 * start it must finish its background jobs, store the version code and detected country, register
 * the scheduled tasks and load sources, then after two seconds open IntroActivity and finish. Once
 * the version code and first-time flag are set, it goes to MangaRockMainActivity instead.
 * Background work is waited out with the settle helper from MangaSourceSettingsActivityTest.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import unnamed.AppPreferences;
import unnamed.ScheduledTaskService;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MangaRockStartActivityTest extends WithStandInServer {

    /**
     * Returns the class name of the next started activity, or null when none was started, so a
     * delay that has not yet fired can be asserted.
     */
    private String started(MangaRockStartActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstStartRunsItsJobsAndOpensTheIntroAfterTwoSeconds() throws Exception {
        MangaRockStartActivity activity = Robolectric.buildActivity(MangaRockStartActivity.class).setup().get();
        MangaSourceSettingsActivityTest.settle();
        assertTrue(activity.taskFinished);
        assertEquals(30, AppPreferences.getVersionCode(activity));
        assertTrue(AppPreferences.isUserLocationDetected());
        assertEquals("United States", AppPreferences.getAppCountry());
        ScheduledTaskService scheduler = ServiceAccessors.getTaskScheduler();
        assertTrue(scheduler.hasSyncMangasTask() && scheduler.hasSyncFavoriteTask() && scheduler.hasPremiumPriceTask()
                && scheduler.hasCleanupTask() && scheduler.hasCheckParseAccountTask());
        assertEquals("com.zalsavel.mangarock.android.lib.downloads.ACTION_SCHEDULE_TASK",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(ServiceFactory.getInstance().getSourceService().hasSources());

        // Before the clock moves nothing has started; idleFor then advances the main looper's
        // clock by two seconds and runs the delayed navigation.
        assertNull(started(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(IntroActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterStartOpensTheMainScreen() throws Exception {
        // Storing the same version code 30 that a first start writes, with the first-time flag
        // cleared, makes this a later start.
        AppPreferences.setVersionCode(30);
        AppPreferences.setFirstTime(false);
        MangaRockStartActivity activity = Robolectric.buildActivity(MangaRockStartActivity.class).setup().get();
        MangaSourceSettingsActivityTest.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MangaRockMainActivity.class.getName(), started(activity));
    }
}
