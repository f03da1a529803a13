/*
 * Robolectric test of push handling. push sends the push broadcast, idles the main looper so the
 * receiver starts GcmIntentService, runs the service's onHandleIntent directly and returns the
 * intent behind the posted notification. The test checks the screen or link that each message type
 * opens, and counts the delivery reports in StandInServer.RECEIVED. Each push cancels all
 * notifications, so the next one's lookup cannot return an older notification.
 */
package com.zalsavel.mangarock.android.shaolin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.shaolin.screens.NotificationMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;
import unnamed.WithStandInServer;

/**
 * A push message as the push service delivers it: a broadcast to GcmBroadcastReceiver, which
 * hands it to GcmIntentService; the notification's tap and the delivery report.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest extends WithStandInServer {

    /** Broadcasts the push and runs the service it starts; gives the posted notification's tap. */
    private static Intent push(String messageType, String type, String body, String messageId) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's receivers. messageId is what the delivery
        // report sends back.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("body", body).putExtra("alert", "Hello").putExtra("messageId", messageId);
        // A null messageType leaves the extra out, as a push without one arrives.
        if (messageType != null) {
            intent.putExtra("message_type", messageType);
        }
        app.sendBroadcast(intent);
        // Runs the receiver, which should start GcmIntentService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The service is created, and onHandleIntent is called on the test thread, so all its work
        // is finished when it returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1, or null if nothing was posted.
        Notification notification = shadowOf(manager).getNotification(1);
        // Clearing here keeps an earlier notification from being read by the next push.
        manager.cancelAll();
        // Null when nothing was posted; otherwise the intent saved in the notification's
        // PendingIntent, which is what a tap would start.
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachMessageTypeOpensItsScreenAndIsReported() throws Exception {
        // Cleared so the count below holds only this test's reports.
        StandInServer.RECEIVED.clear();
        Intent tap = push(null, "INFO", "Read this", "m1");
        NotificationMessageActivity message = Robolectric.buildActivity(NotificationMessageActivity.class, tap).setup().get();
        assertEquals("Read this", ((TextView) message.findViewById(R.id.message_txt)).getText().toString());

        // A message_type of "gcm" is handled like a message without one.
        tap = push("gcm", "SCREEN", "IAP", "m2");
        assertEquals(MangaRockMainActivity.class.getName(), tap.getComponent().getClassName());
        // SCREEN with body IAP opens section 8, and LATEST opens section 2.
        assertEquals(8, tap.getIntExtra("initial-tab", 0));
        assertEquals(2, push(null, "SCREEN", "LATEST", "m3").getIntExtra("initial-tab", 0));
        // A push with no type and no body opens the main screen with its side menu shown.
        assertTrue(push(null, null, null, "m4").getBooleanExtra("reveal-side-menu", false));

        tap = push(null, "URL", "http://127.0.0.1:8089/news", "m5");
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://127.0.0.1:8089/news", tap.getDataString());

        // Rich messages post nothing, and other message types are neither shown nor reported.
        assertNull(push(null, "rich", "{}", "m6"));
        assertNull(push("deleted_messages", "INFO", "x", "m7"));
        // m1 to m6 are reported, including the rich m6 that posted nothing, while m7 with message
        // type deleted_messages is not: 6 in all.
        assertEquals(6, StandInServer.RECEIVED.size());
        assertEquals("m1", StandInServer.RECEIVED.get(0).getString("messageId"));
        // Reports arrive in send order and go to the feedback API.
        assertEquals("feedback", StandInServer.RECEIVED.get(0).getString("api"));
    }
}
