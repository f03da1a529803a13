/*
 * Handles push messages handed over by GcmBroadcastReceiver, on the IntentService worker thread.
 * onHandleIntent checks the message type, and only "gcm" messages reach handlePayload.
 * handlePayload either passes rich bodies to handleRichMessage or posts a notification, then
 * reports the message id back through the API. The notification's tap target is chosen in three
 * steps: resolveAction turns the payload type and body into an action, actionToScreenCode turns
 * the action into a screen code, and createIntent turns the code into an activity and extras.
 * Every path through onHandleIntent ends with completeWakefulIntent.
 */
package com.zalsavel.mangarock.android.shaolin.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.shaolin.screens.NotificationMessageActivity;

import unnamed.ApiManager;
import unnamed.GcmClient;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.StorageUtils;

public class GcmIntentService extends IntentService {

    private static Logger logger = LoggerFactory.getLogger();

    private NotificationManager notificationManager;


    /**
     * The name passed to IntentService names its worker thread.
     */
    public GcmIntentService()
    {
        super("GcmIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null && intent.getExtras() != null)
        {
            logger.verbose("GcmIntentService", "Handling push intent...");

            Bundle extras = intent.getExtras();
            GcmClient gcmClient = GcmClient.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcmClient.getMessageType(intent);

            // An empty bundle skips all processing but still reaches the wake-lock release below.
            if (!extras.isEmpty())
            { // has effect of unparcelling Bundle

                // We are currently not listening to the following messages, process them as debug
                // messages for now
                if ("send_error".equals(messageType))
                    logger.debug("GcmIntentService", "Received error message " + extras.toString());
                else if ("deleted_messages".equals(messageType))
                    logger.debug("GcmIntentService", "Received deleted message " + extras.toString());
                // process real messages for both normal and rich mode
                else if ("gcm".equals(messageType))
                {
                    logger.debug("GcmIntentService", "Received message: " + extras.toString());
                    handlePayload(extras);
                }
            }

            // Released on both branches because the receiver started this service with
            // startWakefulService; without this call the wake lock would stay held.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
        else
        {
            // Intents without extras are dropped, but the release is still needed.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }


    /**
     * Reports a message to the API along with this device's id; any exception is caught and
     * logged, so push handling still finishes.
     */
    private void sendFeedback(String messageId)
    {
        try
        {
            String uuid = StorageUtils.getDeviceUuid(getApplicationContext());
            ApiManager.getInstance().getApi().submitFeedback(messageId, uuid);
        }
        catch (Exception e)
        {
            logger.error("GcmIntentService", "Failed to send feedback to GCM server: " + e.getMessage());
        }
    }


    /**
     * Missing keys come back from Bundle.getString as null, which the equals checks in this method
     * and in resolveAction treat as no match.
     */
    private void handlePayload(Bundle payload)
    {
        if (payload == null)
            return;

        String type = payload.getString("type");
        String body = payload.getString("body");
        String alert = payload.getString("alert");

        // Only type "rich" goes to handleRichMessage; every other type, including null, posts a
        // notification.
        if ("rich".equals(type))
            // Processing rich message
            handleRichMessage(body);
        else
        // Processing normal message
        this.showNotification(alert, type, body);

        // Feedback is sent on both branches, so rich messages are acknowledged even though nothing
        // is shown for them.
        sendFeedback(payload.getString("messageId"));
    }


    private void handleRichMessage(String body)
    {
        // Rich messages are not handled yet.
    }

    private void showNotification(String alert, String type, String body)
    {
        Resources resources = getApplicationContext().getResources();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String action = this.resolveAction(type, body);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with those of the newest push.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, createIntent(alert, action, body),
            PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(resources.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setContentText(alert).setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        // The fixed id 1 makes each new push replace the previous notification instead of adding
        // another.
        this.notificationManager.notify(1, mBuilder.build());
    }


    /**
     * Maps payload type and body to an action string. "SCREEN" needs a known body: type "SCREEN"
     * with body "CLOUD" gives the MR Cloud action, while "SCREEN" with any other body falls
     * through to the open-app action.
     */
    private String resolveAction(String type, String body)
    {
        if ("INFO".equals(type))
            return "com.zalsavel.mangarock.android.shaolin.gcm.OPEN_NOTIF";
        else if ("NOTIF".equals(type))
            return "com.zalsavel.mangarock.android.shaolin.gcm.OPEN_NOTIF";
        else if ("SCREEN".equals(type) && "IAP".equals(body))
            return "com.zalsavel.mangarock.android.shaolin.gcm.OPEN_IAP"; // IAP screen
        else if ("SCREEN".equals(type) && "CLOUD".equals(body))
            return "com.zalsavel.mangarock.android.shaolin.gcm.OPEN_MR_CLOUD"; // MR Cloud screen
        else if ("SCREEN".equals(type) && "LATEST".equals(body))
            return "com.zalsavel.mangarock.android.shaolin.gcm.OPEN_LATEST_UPDATE"; // Latest screen
        else if ("URL".equals(type))
            return "android.intent.action.VIEW"; // Navigate to url
        else
            return "com.zalsavel.mangarock.android.shaolin.gcm.OPEN_APP"; // Just open the app
    }


    /**
     * The code feeds the "initial-tab" extra, except 6, which createIntent routes to
     * NotificationMessageActivity, and -1, which reveals the side menu; an action that matches
     * nothing also yields -1.
     */
    private int actionToScreenCode(String action)
    {
        int screenCode = -1; // Open the main screen
        if ("com.zalsavel.mangarock.android.shaolin.gcm.OPEN_APP".equals(action))
            // Open the main screen
            screenCode = -1;
        else if ("com.zalsavel.mangarock.android.shaolin.gcm.OPEN_NOTIF".equals(action))
            // Preview alert wording
            screenCode = 6;
        else if ("com.zalsavel.mangarock.android.shaolin.gcm.OPEN_IAP".equals(action))
            // IAP screen
            screenCode = 8;
        else if ("com.zalsavel.mangarock.android.shaolin.gcm.OPEN_MR_CLOUD".equals(action))
            // MR cloud screen
            screenCode = 10;
        else if ("com.zalsavel.mangarock.android.shaolin.gcm.OPEN_LATEST_UPDATE".equals(action))
            // Latest Update screen
            screenCode = 2;
        return screenCode;
    }


    /**
     * Continuing the example, the MR Cloud action gives screen code 10, so the intent targets
     * MangaRockMainActivity with "initial-tab" set to 10. For a "URL" push the body is parsed as
     * the URI and no class is set, so the system picks an app to view it.
     */
    private Intent createIntent(String alert, String action, String message)
    {
        Intent intent = null;
        if (Intent.ACTION_VIEW.equals(action))
        {
            intent = new Intent(action);
            intent.setData(Uri.parse(message));
        } else
        {
            intent = new Intent(action);
            intent.setClass(this, MangaRockMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int screenCode = actionToScreenCode(action);
            if (screenCode < 0)
                // Just open the app
                intent.putExtra("reveal-side-menu", true);
            else if (screenCode == 6)
            {
                // Notification alert screen
                intent.setClass(this, NotificationMessageActivity.class);
                // The alert and the body are passed along as extras for
                // NotificationMessageActivity.
                intent.putExtra("alert", alert);
                intent.putExtra("message", message);
            }
            else
                intent.putExtra("initial-tab", screenCode);
        }

        return intent;
    }

}
