/*
 * Drives the cloud account screens end to end under Robolectric: sign-up, e-mail login, backup and
 * restore, linking and unlinking devices, and the background account check. Each test builds its
 * activities, clicks their views and then calls settle, so background work can post to the main
 * looper before toasts, labels and ParseUser.getCurrentUser are checked. The started helper picks
 * up the intent an earlier click launched and builds that screen from it. savedDevices reads the
 * device list back from the server through a cloud function, not from the local user object. Push
 * registrations are read from StandInServer.RECEIVED, which tests clear before the action they
 * check.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.tasks.CheckParseAccountTask;
import com.zalsavel.mangarock.android.shaolin.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;
import unnamed.AppPreferences;
import unnamed.BrowseTestSupport;
import unnamed.MangaService;
import unnamed.OrmliteMangaCache;
import unnamed.PrefsHelper;
import unnamed.ServiceAccessors;
import unnamed.StorageUtils;
import unnamed.WithStandInServer;

/**
 * The account jobs through their screens, against the com.parse stand-in (its users live for the
 * whole run, so each test signs up its own e-mail) and the stand-in server (push registrations in
 * StandInServer.RECEIVED; check_license blocks manga 5 in the United States).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithStandInServer {
    /**
     * Every account in these tests is created with this password, so signUpAs and the logIn calls
     * always agree on it.
     */
    private static final String PASSWORD = "secret1";

    /** Each test gets a fresh database, so the singletons that hold it start again. */
    @After
    public void reset() throws Exception {
        // Logging out first means no test inherits a signed-in user; tests that assert a null
        // current user, or that expect their own sign-up to be current, depend on it.
        ParseUser.logOut();
        BrowseTestSupport.releaseDatabase();
    }

    /**
     * Follows one account from creation to logout. Sign-up must not sign the user in. Login links
     * this device and registers push. Backup captures favorites, a recent chapter and a
     * preference, and restore brings all three back.
     */
    @Test
    public void newUserSignsUpLogsInBacksUpRestoresAndLogsOut() throws Exception {
        // The catalogue load fills the cache, so getMangaById finds manga 1 to 3 for the favorites
        // and the recent chapter.
        MangaService mangas = loadCatalogue("US");
        mangas.saveFavorite(mangas.getMangaById(1));
        mangas.saveFavorite(mangas.getMangaById(2));
        // Saving chapter 301 for manga 3 makes it a recent manga; after restore its chapter id
        // must read 301 again.
        mangas.saveMangaChapter(mangas.getMangaById(3), chapter(301));
        // setup runs create, start and resume, so the views exist before the click.
        ActivityController<MRCloudLoginActivity> cloud = Robolectric.buildActivity(MRCloudLoginActivity.class).setup();
        cloud.get().findViewById(R.id.btn_email).performClick();
        // started fails unless the click launched EmailLoginActivity, and it builds the screen
        // from that same intent.
        EmailLoginActivity login = started(EmailLoginActivity.class);
        login.signupClicked(null);
        EmailSignUpActivity signUp = started(EmailSignUpActivity.class);
        type(signUp, R.id.inputEmail, "new@example.com");
        type(signUp, R.id.inputPassword, PASSWORD);
        type(signUp, R.id.inputConfirmPassword, PASSWORD);
        signUp.signupClicked(null);
        // settle gives the sign-up request time to finish and post its toast before the checks.
        settle();
        assertToast(R.string.signup_toast_success);
        assertTrue(signUp.isFinishing());
        // Unlike signUpAs, the sign-up screen ends with no current user, so the login below goes
        // through the whole login path.
        assertNull(ParseUser.getCurrentUser());

        // Cleared so that index 0 below is the registration made by this login.
        StandInServer.RECEIVED.clear();
        logIn(login, "new@example.com", PASSWORD);
        assertToast(R.string.login_email_toast_success);
        assertTrue(login.isFinishing());
        String device = StorageUtils.getDeviceUuid(RuntimeEnvironment.getApplication());
        // A fresh account holds exactly this device after login, compared as the text of a
        // one-element JSON array.
        assertEquals(new JSONArray().put(device).toString(), savedDevices().toString());
        JSONObject registration = StandInServer.RECEIVED.get(0);
        assertEquals(device, registration.getString("deviceId"));
        // The push registration's alias is the account's object id.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), registration.getString("alias"));

        // Back on the cloud offer, which now shows the account.
        cloud.pause().resume();
        // The screen comes back to the foreground after the login; settle lets any loading that
        // starts finish before the labels are read.
        settle();
        Activity screen = cloud.get();
        assertEquals("new@example.com", text(screen, R.id.username));
        // One linked device out of a limit of five; the sixth-device test shows what happens at
        // the limit.
        assertEquals("Linked devices: 1/5", text(screen, R.id.linkDevice));
        // Set true before the backup and false before the restore, so a restored true shows the
        // preference travels with the backup.
        AppPreferences.setDownloadWithWifiOnly(true);
        screen.findViewById(R.id.btnBackup).performClick();
        settle();
        assertToast(R.string.cloud_backup_success);
        assertTrue(text(screen, R.id.backupTime).startsWith("Last backup: "));
        // Favorites and the recent manga are removed locally, so anything present after restore
        // can only come from the backup.
        mangas.deleteFavorites(Arrays.<Object>asList(1, 2));
        mangas.deleteRecentMangas(Arrays.<Object>asList(3));
        AppPreferences.setDownloadWithWifiOnly(false);
        // Zero confirms the deletion reached the cache, so the count of 2 after restore comes from
        // the server.
        assertEquals(0, count(OrmliteMangaCache.getInstance(null).queryFavorites(null)));
        screen.findViewById(R.id.btnRestore).performClick();
        settle();
        assertToast(R.string.cloud_restore_success);
        assertEquals(2, count(OrmliteMangaCache.getInstance(null).queryFavorites(null)));
        // Recent manga 3 comes back pointing at chapter 301, the chapter saved before the backup.
        assertEquals(301, mangas.getRecentManga(3).getChapId());
        assertTrue(AppPreferences.isDownloadWithWifiOnly());

        // Logout asks for confirmation, and the alert's positive button confirms it.
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        settle();
        screen.findViewById(R.id.basealert_positive).performClick();
        settle();
        assertNull(ParseUser.getCurrentUser());
        // After logout the screen shows the sign-in offer again, with its e-mail button.
        assertNotNull(screen.findViewById(R.id.btn_email));
    }

    /**
     * Each wrong input gets its own toast: an empty e-mail, a wrong password, an e-mail already
     * taken, and an unknown e-mail on the reset screen.
     */
    @Test
    public void wrongInputsSayWhatTheCodeSays() throws Exception {
        signUpAs("taken@example.com");
        // signUpAs leaves the user signed in, so the login screen is tested with no current user.
        ParseUser.logOut();
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        // An empty e-mail gives the invalid-input toast and turns the field's hint into the
        // invalid-username text.
        logIn(login, "", PASSWORD);
        assertToast(R.string.cloud_common_toast_invalid_input);
        assertEquals(login.getString(R.string.cloud_common_invalid_username),
                ((EditText) login.findViewById(R.id.inputEmail)).getHint().toString());
        logIn(login, "taken@example.com", "wrong-password");
        assertToast(R.string.login_email_toast_fail);
        assertNull(ParseUser.getCurrentUser());
        // A failed login keeps the screen open for another try.
        assertFalse(login.isFinishing());

        // The sign-up screen is launched from the login screen, which is still open.
        login.signupClicked(null);
        EmailSignUpActivity signUp = started(EmailSignUpActivity.class);
        type(signUp, R.id.inputEmail, "taken@example.com");
        type(signUp, R.id.inputPassword, PASSWORD);
        type(signUp, R.id.inputConfirmPassword, PASSWORD);
        signUp.signupClicked(null);
        settle();
        assertToast(R.string.cloud_error_duplicate_email);

        // The reset screen stays open for an unknown e-mail and finishes once a known one is
        // submitted.
        login.forgotPasswordClicked(null);
        ForgotPasswordActivity forgot = started(ForgotPasswordActivity.class);
        type(forgot, R.id.inputEmail, "nobody@example.com");
        forgot.submitClicked(null);
        settle();
        assertToast(R.string.cloud_error_email_not_found);
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.inputEmail, "taken@example.com");
        forgot.submitClicked(null);
        settle();
        assertToast(R.string.forgot_password_submit_success);
        assertTrue(forgot.isFinishing());
    }

    /**
     * Five ids already stored fill the account, so logging in from this device offers to unlink
     * the others instead of adding a sixth.
     */
    @Test
    public void sixthDeviceIsRefusedUntilTheOthersAreUnlinked() throws Exception {
        ParseUser user = signUpAs("full@example.com");
        // save stores the five ids on the server, which savedDevices reads, before the login
        // happens.
        user.put("androidDeviceID", new JSONArray(Arrays.asList("d1", "d2", "d3", "d4", "d5")));
        user.save();
        ParseUser.logOut();
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        logIn(login, "full@example.com", PASSWORD);
        // Still five: this device is not added while the unlink alert waits for an answer.
        assertEquals(5, savedDevices().length());
        TextView unlink = (TextView) login.findViewById(R.id.basealert_positive);
        assertEquals(login.getString(R.string.cloud_unlink), unlink.getText().toString());

        // Unlinking replaces all five ids with this device alone, and then the login completes
        // with its success toast.
        unlink.performClick();
        settle();
        String device = StorageUtils.getDeviceUuid(login);
        assertEquals(new JSONArray().put(device).toString(), savedDevices().toString());
        assertToast(R.string.login_email_toast_success);
        assertTrue(login.isFinishing());
    }

    /**
     * A restore with no backup still succeeds. A backup holding manga 5, saved from the Italian
     * catalogue, is restored without it, because check_license blocks it in the app's country.
     */
    @Test
    public void restoreDropsLicensedMangaAndIsEmptyWithoutABackup() throws Exception {
        // Manga 5 is blocked in the app's country (the United States), not in Italy.
        MangaService mangas = loadCatalogue("IT");
        signUpAs("licensed@example.com");
        Activity screen = Robolectric.buildActivity(MRCloudLoginActivity.class).setup().get();
        settle();
        // A new account has no backup, so the time label shows the no-backup hint instead of a
        // time.
        assertEquals(screen.getString(R.string.cloud_restore_hint_no_backup), text(screen, R.id.backupTime));
        screen.findViewById(R.id.btnRestore).performClick();
        settle();
        assertToast(R.string.cloud_restore_success);

        mangas.saveFavorite(mangas.getMangaById(1));
        mangas.saveFavorite(mangas.getMangaById(5));
        // Restore stamped the time that keeps backups 30 s apart; a backup long ago is stamped.
        PrefsHelper.setLong("last-backup-user-data-timestamp", 0);
        screen.findViewById(R.id.btnBackup).performClick();
        settle();
        assertToast(R.string.cloud_backup_success);
        mangas.deleteFavorites(Arrays.<Object>asList(1, 5));
        screen.findViewById(R.id.btnRestore).performClick();
        settle();
        // The restore still applies, but its toast reports the licensed manga; favorite 1 returns
        // and favorite 5 does not.
        assertToast(R.string.cloud_restore_contains_licensed_manga);
        assertNotNull(OrmliteMangaCache.getInstance(null).queryById(1, Favorite.class));
        assertNull(OrmliteMangaCache.getInstance(null).queryById(5, Favorite.class));
    }

    /**
     * Tapping the device count unlinks every device and logs out; logging in again finds the list
     * empty.
     */
    @Test
    public void tappingTheLinkedDevicesUnlinksThemAndLogsOut() throws Exception {
        ParseUser user = signUpAs("devices@example.com");
        user.put("androidDeviceID", new JSONArray(Arrays.asList("d1", "d2")));
        user.save();
        // The initial-tab extra picks the section the main activity opens on; the checks below
        // need the section that shows linkDevice.
        Intent cloudSection = new Intent(RuntimeEnvironment.getApplication(), MangaRockMainActivity.class).putExtra("initial-tab", 10);
        Activity screen = Robolectric.buildActivity(MangaRockMainActivity.class, cloudSection).setup().get();
        settle();
        // The count 2/5 covers d1 and d2 only. signUpAs does not go through the login screen, so
        // this device is not among them.
        assertEquals("Linked devices: 2/5", text(screen, R.id.linkDevice));
        screen.findViewById(R.id.linkDevice).performClick();
        settle();
        screen.findViewById(R.id.basealert_positive).performClick();
        settle();
        assertNull(ParseUser.getCurrentUser());
        assertNotNull(screen.findViewById(R.id.btn_email));
        // Logging back in with a callback that does nothing lets savedDevices read the account;
        // zero devices shows the unlink was saved before the logout.
        ParseUser.logInInBackground("devices@example.com", PASSWORD, (found, e) -> { });
        settle();
        assertEquals(0, savedDevices().length());
    }

    /**
     * A current user the server does not know makes saving the device list fail, and that failure
     * must leave the user signed in.
     */
    @Test
    public void aFailedUnlinkSaysSoAndKeepsTheAccount() throws Exception {
        // A session the account service does not know: saving the device list fails.
        ParseUser stale = new ParseUser();
        // The static field is set through reflection, with no login, so the server has no record
        // of this user.
        Field current = ParseUser.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        current.set(null, stale);
        Intent cloudSection = new Intent(RuntimeEnvironment.getApplication(), MangaRockMainActivity.class).putExtra("initial-tab", 10);
        Activity screen = Robolectric.buildActivity(MangaRockMainActivity.class, cloudSection).setup().get();
        settle();
        screen.findViewById(R.id.linkDevice).performClick();
        settle();
        screen.findViewById(R.id.basealert_positive).performClick();
        settle();
        assertToast(R.string.cloud_unlink_fail);
        // The same object is still current, so the failed unlink did not log out.
        assertEquals(stale, ParseUser.getCurrentUser());
    }

    @Test
    public void firstRunCloudOfferKeepsSkipAndStartWhenTurned() throws Exception {
        ActivityController<MRCloudLoginActivity> cloud = Robolectric.buildActivity(MRCloudLoginActivity.class).setup();
        // recreate rebuilds the activity as a configuration change does, so the check sees
        // restored state rather than a first creation.
        cloud.recreate();
        assertEquals(View.VISIBLE, cloud.get().findViewById(R.id.skip).getVisibility());
        signUpAs("turned@example.com");
        // Pause and resume let the screen pick up the new sign-in before it is recreated.
        cloud.pause().resume();
        settle();
        cloud.recreate();
        settle();
        assertEquals(View.VISIBLE, cloud.get().findViewById(R.id.btnStart).getVisibility());
    }

    @Test
    public void accountCheckLinksThisDeviceAndKeepsThePushRegistrationInStep() throws Exception {
        String device = StorageUtils.getDeviceUuid(RuntimeEnvironment.getApplication());
        ParseUser user = signUpAs("check@example.com");
        // Cleared after sign-up, so index 0 is the first check's registration and index 1 is the
        // one after logout.
        StandInServer.RECEIVED.clear();
        runAccountCheck();
        assertEquals(new JSONArray().put(device).toString(), savedDevices().toString());
        assertEquals(user.getObjectId(), StandInServer.RECEIVED.get(0).getString("alias"));
        // It is read with a default of false, so true proves the check wrote the flag; the later
        // read uses a default of true for the same reason.
        assertTrue(PrefsHelper.getBoolean("register-heliship", false));

        // Logs out through the app's account manager, so the second check runs with no user.
        ServiceAccessors.getAccountManager().logOut();
        runAccountCheck();
        assertEquals("", StandInServer.RECEIVED.get(1).getString("alias"));
        assertFalse(PrefsHelper.getBoolean("register-heliship", true));
    }

    /**
     * Queues one CheckParseAccountTask and runs BackgroundService, then polls for the service
     * stopping itself, up to 100 × 100 ms = 10 s. After that it returns anyway, and the caller's
     * assertions report a task that did not finish.
     */
    private void runAccountCheck() throws Exception {
        CheckParseAccountTask task = new CheckParseAccountTask();
        task.mTimestamp = System.currentTimeMillis();
        ServiceAccessors.getTaskScheduler().addTask(task);
        // This action asks the service to run its scheduled tasks; startCommand delivers it after
        // create, as the system would.
        Intent run = new Intent("com.zalsavel.mangarock.android.lib.downloads.ACTION_RUN_SCHEDULED_TASKS");
        BackgroundService service = Robolectric.buildService(BackgroundService.class, run).create().startCommand(0, 1).get();
        // The runner thread stops the service once no task is pending.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Fetches source 4's manga list for the given country into the cache and returns the cache
     * manager, which the tests use as their MangaService.
     */
    private MangaService loadCatalogue(String country) throws Exception {
        ServiceAccessors.getCacheManager().getMangasBySource(ServiceAccessors.getSourceService().getSourceById(4), country);
        return ServiceAccessors.getCacheManager();
    }

    /**
     * Builds a chapter whose title follows its id; for example, 301 gives "Chapter 301".
     */
    private MangaChapter chapter(int id) {
        MangaChapter chapter = new MangaChapter(id);
        chapter.setTitle("Chapter " + id);
        return chapter;
    }

    /** Signs up through the stand-in, which leaves the new user signed in. */
    private ParseUser signUpAs(String email) {
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        // The callback ignores errors, so a failed sign-up shows up later as a missing current
        // user or object id.
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
            }
        });
        // Idles the main looper so the sign-up's posted work runs before the user is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    /** The signed-in account's devices as the stand-in's service holds them. */
    private JSONArray savedDevices() throws Exception {
        // Calls the getUserInfo cloud function for the signed-in account and takes its
        // androidDeviceID array, so the checks see what the server saved.
        return ParseCloud.<ParseUser>callFunction("getUserInfo", null).getJSONArray("androidDeviceID");
    }

    private void logIn(EmailLoginActivity login, String email, String password) throws Exception {
        type(login, R.id.inputEmail, email);
        type(login, R.id.inputPassword, password);
        login.loginClicked(null);
        settle();
    }

    private <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so consecutive started calls
        // match launches in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertToast(int id) {
        // Only the newest toast is compared, so each check must come after the action whose toast
        // it expects.
        assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
    }

    private int count(Cursor cursor) {
        int count = cursor.getCount();
        // The cursor is closed here, so callers can pass a query result straight in.
        cursor.close();
        return count;
    }

    /** Runs the main looper until background tasks have posted their results. */
    private void settle() throws InterruptedException {
        // Twenty rounds of an idle and a 50 ms sleep give background threads about one second to
        // post results. The final idle runs anything they posted during the last sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
