package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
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

import stubs.server.StandInServer;

/**
 * The start command, not a test: plays the Android host for the app. It starts the stand-in
 * server, launches MangaRockStartActivity as the launcher would, lets the main looper, the clock
 * and background tasks run, starts each activity the app asks for, and saves a screenshot of each
 * screen under target/screens while printing its class and title; then it starts the app once more, as
 * a returning user would. The optional property start.taps (view id names, or "home" for the
 * action bar's home) plays the user: one is pressed each time a screen waits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File dir = new File("target/screens");
    private int shots;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        Deque<String> taps = new ArrayDeque<>();
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                taps.add(tap.trim());
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start(8089);
        try {
            // Started twice, as from the launcher icon: the second start shows what a returning
            // user gets.
            for (int run = 1; run <= 2; run++) {
                System.out.println("start " + run);
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, MangaRockStartActivity.class);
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
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        shoot(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        settle();
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next == null && !taps.isEmpty()) {
            String tap = taps.poll();
            System.out.println("  tap " + tap);
            if ("home".equals(tap)) {
                shadowOf(activity).clickMenuItem(android.R.id.home);
            } else {
                activity.findViewById(activity.getResources().getIdentifier(tap, "id", app.getPackageName()))
                        .performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            settle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                shoot(activity);
            }
        }
        return next;
    }

    /**
     * Runs the main looper until background tasks have posted their results.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shoot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextView title = (TextView) decor.findViewById(R.id.title);
        CharSequence text = title != null && title.length() > 0 ? title.getText() : activity.getTitle();
        System.out.println(activity.getClass().getName() + " \"" + text + "\" -> " + file.getPath());
    }
}
