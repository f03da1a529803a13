/*
 * Each test builds its screen fresh with Robolectric, presses its buttons and checks the started
 * intents, toasts, dialogs and AppPreferences values they leave behind. openSection opens
 * MangaRockMainActivity at a given section and waits for background loading, while clicked presses
 * a view and returns whatever activity it started. Singletons and the database helper are torn
 * down after every test, so preferences, sources and download state do not carry over.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaBaiFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;
import unnamed.BillingHelper;
import unnamed.DownloadScheduler;
import unnamed.OrmliteMangaCache;
import unnamed.PrefsHelper;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.WithStandInServer;

/**
 * The settings section of the main screen and the screens it opens: about, personalize, app
 * language; and the purchase section with its billing screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithStandInServer {

    /**
     * Clears the billing flag, releases the ORMLite helper, then nulls the static instance field
     * of three singletons by reflection, so each test's first getInstance builds a new one; a
     * class without a field named instance would make getDeclaredField throw here.
     */
    @After
    public void reset() throws Exception {
        BillingHelper.setPaidForTest(false);
        OpenHelperManager.releaseHelper();
        for (Class<?> type : new Class<?>[] { OrmliteMangaCache.class, ServiceFactory.class, DownloadScheduler.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Opens the main screen on the given section id; 7 is the id the side-menu test asserts for
     * its settings entry.
     */
    private static MangaRockMainActivity openSection(int section) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaRockMainActivity.class).putExtra("initial-tab", section);
        MangaRockMainActivity main = Robolectric.buildActivity(MangaRockMainActivity.class, intent).setup().get();
        MangaSourceSettingsActivityTest.settle();
        return main;
    }

    /**
     * Returns null when the click starts no activity, so callers that read getComponent fail at
     * that point.
     */
    private static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsButtonsShowTheirScreensTipAndSupportMail() throws Exception {
        // Sources are loaded and source 4 chosen first so that the support mail below names a
        // default source.
        ServiceFactory.getInstance().getSourceService().getSources(true);
        AppPreferences.setMangaSource(4);
        MangaRockMainActivity main = openSection(7);
        assertEquals("3.0", ((TextView) main.findViewById(R.id.version_txt)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.storage_used_txt)).getText().toString().endsWith(" MB"));

        main.findViewById(R.id.btn_tips).performClick();
        assertEquals(main.getString(R.string.toast_feature_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(DisclaimerActivity.class.getName(), clicked(main, R.id.btn_disclaimer).getComponent().getClassName());
        assertEquals(MangaSourceSettingsActivity.class.getName(), clicked(main, R.id.btn_manga_sources).getComponent().getClassName());
        assertEquals(PersonalizeSettingsActivity.class.getName(), clicked(main, R.id.btn_personalize).getComponent().getClassName());

        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, so the
        // mail is read from that extra.
        Intent mail = clicked(main, R.id.btn_email_support).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Version: 3.0") && body.contains("Source: "
                + ServiceAccessors.getSourceService().getDefaultSource().getSourceName()) && body.contains("User: none"));

        // About: a burst of six taps does nothing, seven open the hidden dialog whose OK crashes.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, clicked(main, R.id.btn_about)).setup().get();
        // Two bursts, six taps and then seven, each followed by 1.5 s of idle clock so that the
        // bursts are apart in time; only after the seven-tap burst is a dialog expected.
        for (int taps = 6; taps <= 7; taps++) {
            for (int i = 0; i < taps; i++) {
                about.findViewById(R.id.content_layout).performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        AlertDialog hidden = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(hidden.isShowing());
        hidden.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            // fail throws an AssertionError, which is not a RuntimeException, so it passes through
            // the catch and reports a missing crash; only the expected exception with its message
            // is swallowed.
            shadowOf(Looper.getMainLooper()).idle();
            fail("the hidden feature crashes the app");
        } catch (RuntimeException expected) {
            assertEquals("Crash for test", expected.getMessage());
        }
    }

    @Test
    public void resetCatalogueAsksThenRedetectsTheCountryAndReloadsTheSource() throws Exception {
        ServiceFactory.getInstance().getSourceService().getSources(true);
        AppPreferences.setMangaSource(4);
        AppPreferences.setAppCountry("Italy");
        MangaRockMainActivity main = openSection(7);
        // Reset only asks at first: the country stays Italy until the alert's positive button is
        // pressed, after which it is detected again and manga 1 is back in the cache.
        main.findViewById(R.id.btn_reset).performClick();
        MangaSourceSettingsActivityTest.settle();
        assertEquals("Italy", AppPreferences.getAppCountry());
        main.findViewById(R.id.basealert_positive).performClick();
        MangaSourceSettingsActivityTest.settle();
        assertEquals("United States", AppPreferences.getAppCountry());
        assertEquals(1, ServiceAccessors.getCacheManager().getMangaById(1).getId());
    }

    @Test
    public void personalizeSavesOnLeavingAndSetsTheWifiConcurrency() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network is set so that the download concurrency is chosen for
        // Wi-Fi.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<PersonalizeSettingsActivity> controller = Robolectric.buildActivity(PersonalizeSettingsActivity.class).setup();
        PersonalizeSettingsActivity activity = controller.get();
        ((CheckBox) activity.findViewById(R.id.check_wifi_max)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.check_tap_back)).setChecked(true);
        // Ticking the boxes does not save; only pausing the activity writes the preferences, which
        // the assertions after pause confirm.
        assertFalse(AppPreferences.isDownloadWithWifiMaximum());
        assertEquals(LanguageSettingsActivity.class.getName(), clicked(activity, R.id.btn_language).getComponent().getClassName());
        controller.pause();
        assertTrue(AppPreferences.isDownloadWithWifiMaximum() && AppPreferences.isViewerDoubleBackToExit());
        // With the Wi-Fi maximum on and Wi-Fi active, the scheduler is expected to offer 4 queue
        // slots.
        assertEquals(4, DownloadScheduler.getInstance().getAvailableQueueSize());
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath(), AppPreferences.getDownloadsStorage());
    }

    @Test
    public void changedLanguageIsStoredOnLeavingAndTheAppRestartsAtTheSplash() throws Exception {
        LanguageSettingsActivity activity = Robolectric.buildActivity(LanguageSettingsActivity.class).setup().get();
        // Leaving without a change finishes the screen and stores no app-language value.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(PrefsHelper.getString("app-language", null));

        activity = Robolectric.buildActivity(LanguageSettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertFalse(list.getAdapter().isEnabled(0));
        // Position 0 is a disabled header; position 2 is expected to be Italian, stored as "it" on
        // leaving.
        list.performItemClick(list.getChildAt(2), 2, 0);
        activity.onBackPressed();
        assertEquals("it", AppPreferences.getAppLanguage());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MangaRockStartActivity.class.getName(), restart.getComponent().getClassName());
        // assertEquals on the whole flag set means the restart intent must carry exactly these two
        // flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
    }

    @Test
    public void purchaseShowsTheServerPriceAndEndsUnpaidUnlessTheTestPays() throws Exception {
        // The stored price is $9.99, yet the button text is expected with $2.99, so the shown
        // price does not come from this preference.
        AppPreferences.setPremiumPrice("$9.99");
        MangaRockMainActivity main = openSection(7);
        main.findViewById(R.id.btn_purchase).performClick();
        MangaSourceSettingsActivityTest.settle();
        MangaBaiFragment fragment = (MangaBaiFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Button buy = (Button) fragment.getView().findViewById(R.id.btn_buy);
        // The buy button in the fragment is hidden, but its text is still set and is checked
        // anyway.
        assertEquals(View.GONE, buy.getVisibility());
        assertEquals(main.getString(R.string.purchase_button_buy_now, "$2.99"), buy.getText().toString());

        // The fragment's button is clicked through its activity, and the started intent builds the
        // billing screen.
        Intent purchase = clicked(fragment.getActivity(), R.id.btn_buy);
        MangaBaiActivity billing = Robolectric.buildActivity(MangaBaiActivity.class, purchase).setup().get();
        billing.findViewById(R.id.btn_buy).performClick();
        // Without a test payment the purchase fails: a toast appears, the button stays enabled, no
        // premium flag is stored, and the screen stays open for another try.
        assertEquals(billing.getString(R.string.purchase_unsuccessful_message), ShadowToast.getTextOfLatestToast());
        assertTrue(billing.findViewById(R.id.btn_buy).isEnabled());
        assertFalse(PrefsHelper.getBoolean("premium-version", false));
        assertFalse(billing.isFinishing());

        // With the test payment flag on, the same button stores premium-version and finishes the
        // screen; @After turns the flag off again.
        BillingHelper.setPaidForTest(true);
        billing.findViewById(R.id.btn_buy).performClick();
        assertTrue(PrefsHelper.getBoolean("premium-version", false));
        assertTrue(billing.isFinishing());
    }
}
