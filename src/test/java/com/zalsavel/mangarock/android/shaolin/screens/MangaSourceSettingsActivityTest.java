/*
 * Follows the first-run path from IntroActivity through MangaSourceSettingsActivity and
 * MRCloudLoginActivity to the main screen. It also tests the settings mode of the source screen,
 * which must refuse to close while no source is ticked. Each screen is built from the intent the
 * previous one started, so data passes between steps only through those intents and
 * AppPreferences. The package-private settle helper is shared by the other screen tests in this
 * package.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zalsavel.mangarock.android.shaolin.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppPreferences;
import unnamed.ServiceFactory;
import unnamed.SourceItem;
import unnamed.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MangaSourceSettingsActivityTest extends WithStandInServer {

    /**
     * Runs the main looper until the background tasks have posted their results.
     */
    static void settle() throws InterruptedException {
        // Forty rounds of idle plus a 50 ms sleep give background threads at least two seconds of
        // wall time, and each idle delivers whatever they have posted so far; work slower than
        // that is not waited for.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static SourceItem item(ListView list, int position) {
        return (SourceItem) list.getAdapter().getItem(position);
    }

    private static void click(ListView list, int position) {
        // performItemClick takes a child view, whose index counts from the first visible row: with
        // the list scrolled so that row 2 is first, position 5 maps to child 3.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    @Test
    public void firstRunGoesFromTheIntroThroughTheSourcesAndTheCloudOfferToTheMainScreen() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btn_start).performClick();
        Intent intent = started(intro);
        // The -1 default makes a missing mode extra fail this check instead of matching a real
        // mode.
        assertEquals(MangaSourceSettingsActivity.MODE_FIRST_RUN, intent.getIntExtra("mode", -1));

        MangaSourceSettingsActivity sources = Robolectric.buildActivity(MangaSourceSettingsActivity.class, intent).setup().get();
        settle();
        ListView list = (ListView) sources.findViewById(R.id.list_view);
        // The hint, then English (the app language) with its sources ticked, then Italian; the
        // removed source is left out.
        assertEquals(7, list.getAdapter().getCount());
        // Position 1 is the English header, positions 2 and 3 are its two ticked sources starting
        // with source 4, and position 5 is source 7 under Italian, unticked.
        assertTrue(item(list, 1).getHeader());
        assertEquals(4, item(list, 2).getSource().getId());
        assertTrue(item(list, 2).getChecked() && item(list, 3).getChecked());
        assertEquals(7, item(list, 5).getSource().getId());
        assertFalse(item(list, 5).getChecked());

        sources.findViewById(R.id.btn_start).performClick();
        assertFalse(AppPreferences.isFirstTime());
        // Leaving with the start button stores the first ticked source, 4, and clears the
        // first-time flag.
        assertEquals(4, AppPreferences.getMangaSource());
        intent = started(sources);
        assertEquals(MRCloudLoginActivity.class.getName(), intent.getComponent().getClassName());

        MRCloudLoginActivity cloud = Robolectric.buildActivity(MRCloudLoginActivity.class, intent).setup().get();
        cloud.findViewById(R.id.skip).performClick();
        assertEquals(MangaRockMainActivity.class.getName(), started(cloud).getComponent().getClassName());
        assertTrue(cloud.isFinishing());
    }

    @Test
    public void settingsModeLetsTheUserLeaveOnlyWithASourceTicked() throws Exception {
        MangaSourceSettingsActivity activity = Robolectric.buildActivity(MangaSourceSettingsActivity.class).setup().get();
        settle();
        // Built without a mode extra, the screen is in settings mode: the start button is hidden
        // and the user leaves through back or home.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_start).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's state is read before it is clicked, so every ticked source is unticked
            // once and nothing else is touched.
            if (item(list, i).getChecked()) {
                click(list, i);
            }
        }

        activity.onBackPressed();
        settle();
        // With no source ticked, back keeps the activity open and shows an alert; its neutral
        // button dismisses it.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.basealert_neutral).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Ticking position 5 selects source 7, which home then stores as the manga source and,
        // after settling, marks as user selected.
        click(list, 5);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(7, AppPreferences.getMangaSource());
        settle();
        assertTrue(ServiceFactory.getInstance().getSourceService().getSourceById(7).isUserSelected());
    }
}
