/*
 * Drives the app screen by screen inside one Robolectric test. run walks from one activity intent
 * to the next. settle alternates main-looper idling with short real sleeps so background threads
 * can post, and it hands each started service its command by hand. shoot draws the decor view to a
 * numbered PNG. The taps queue, the services map and the shots counter all carry over across both
 * launches.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import stubs.server.StandInServer;

/**
 * The start command, not a test: plays the Android host for the app. It starts the stand-in
 * server, launches MangaRockStartActivity as the launcher would, lets the main looper, the clock
 * and background tasks run, starts each activity the app asks for, and saves a screenshot of each
 * screen under target/screens while printing its class and title; then it starts the app once more, as
 * a returning user would. It hands each service start to its service, as the host would. The optional
 * property start.taps (view id names, "home" for the action bar's home, tab:N for its tab N,
 * menu: and a menu item's id name, "back" for the Back key, or a list's id name and a position, as
 * listView:1) plays the user: one is pressed each time a screen waits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * A relative path, so the screenshots land under the working directory the test runs in.
     */
    private final File dir = new File("target/screens");
    /**
     * One instance per service class, kept across screens and launches, so later start commands
     * reach the same object, as a running service would.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Numbers the screenshots in order; %02d keeps the file names sorting, for example
     * 03-MangaRockStartActivity.png.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        Deque<String> taps = new ArrayDeque<>();
        // Blank entries are dropped: "home, ,listView:1" gives home then listView:1, and an unset
        // property gives the single empty string, which is skipped.
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // Native graphics are started before any activity is built, since shoot draws real pixels.
        BrowseTestSupport.startNativeGraphics();
        // This is the same port WithStandInServer uses.
        StandInServer.start(8089);
        try {
            // Started twice, as from the launcher icon: the second start shows what a returning
            // user gets.
            for (int run = 1; run <= 2; run++) {
                System.out.println("start " + run);
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, MangaRockStartActivity.class);
                // Each call returns the next activity the app started, or null once a screen
                // starts nothing and no taps remain.
                while (intent != null) {
                    intent = run(intent, taps, app);
                }
            }
        } finally {
            StandInServer.stop();
        }
    }

    /**
     * Starts the activity the intent names and returns the next one that the app asks for.
     */
    private Intent run(Intent intent, Deque<String> taps, Application app) throws Exception {
        // Precondition: every followed intent names its component class, which is loaded by name;
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // First the screen is shown as it appears once background results have arrived. Then 2.5 s
        // of looper time lets delayed posts fire, and it is settled again before checking for a
        // next activity.
        settle();
        shoot(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        settle();
        // Taking the started intent consumes it, so each intent is followed only once.
        Intent next = shadowOf(app).getNextStartedActivity();
        // Taps are used only while the screen has started nothing, so no tap is spent on a screen
        // that moves on by itself.
        while (next == null && !taps.isEmpty()) {
            String tap = taps.poll();
            System.out.println("  tap " + tap);
            if ("home".equals(tap)) {
                shadowOf(activity).clickMenuItem(android.R.id.home);
            } else if ("back".equals(tap)) {
                BrowseTestSupport.pressBack(activity);
            } else if (tap.startsWith("menu:")) {
                // The menu item's id is looked up by its resource name in the app's package; an
                // unknown name gives 0.
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(tap.substring(5), "id", app.getPackageName()));
            } else if (tap.startsWith("tab:")) {
                activity.getActionBar().setSelectedNavigationItem(Integer.parseInt(tap.substring(4)));
            } else {
                // "listView:1" splits into the id name listView and position 1, which goes to
                // performItemClick with no view and an item id of 0.
                String[] item = tap.split(":");
                View view = shown(activity.getWindow().getDecorView(),
                        activity.getResources().getIdentifier(item[0], "id", app.getPackageName()));
                if (item.length > 1) {
                    ((AdapterView<?>) view).performItemClick(null, Integer.parseInt(item[1]), 0);
                } else {
                    view.performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            settle();
            next = shadowOf(app).getNextStartedActivity();
            // The same screen is shot again after each tap that starts nothing; when a new
            // activity starts, the next run call shoots it instead.
            if (next == null) {
                shoot(activity);
            }
        }
        return next;
    }

    /**
     * The view of that id that a finger would reach: on screen and drawn on top, since pages and
     * menus out of sight or behind hold views of the same ids.
     */
    private static View shown(View view, int id) {
        // getGlobalVisibleRect is true only when part of the view is on screen.
        if (view.getId() == id && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        // Children are searched from last to first because later children draw on top; a plain
        // view starts at -1, so the loop is skipped.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until background tasks have posted their results.
     */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 20 rounds with a 50 ms sleep each give background threads about 1 s of real time to post
        // their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                String name = start.getComponent().getClassName();
                // Each service class is set up once, on its first start, and every later start
                // goes to that instance.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.setupService(Class.forName(name).asSubclass(Service.class)));
                }
                // The round index serves as the startId, so ids repeat between settle calls.
                services.get(name).onStartCommand(start, 0, i);
            }
            Thread.sleep(50);
        }
        // A last idle handles whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shoot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out; createBitmap throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The app's own title view is used when present and not empty; otherwise the activity's
        // title is printed.
        TextView title = (TextView) decor.findViewById(R.id.title);
        CharSequence text = title != null && title.length() > 0 ? title.getText() : activity.getTitle();
        System.out.println(activity.getClass().getName() + " \"" + text + "\" -> " + file.getPath());
    }
}
