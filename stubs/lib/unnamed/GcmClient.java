/*
 * Stand-in for the push service's client (GoogleCloudMessaging, not served): reads a received push
 * intent's message type, the "message_type" extra, or "gcm" (a plain message) when it has none.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class GcmClient {
    private static GcmClient instance;

    /**
     * The context is ignored in this stub, unlike GoogleCloudMessaging, which keeps the
     * application context for its later calls.
     */
    public static synchronized GcmClient getInstance(Context context) {
        if (instance == null) {
            instance = new GcmClient();
        }
        return instance;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? "gcm" : messageType;
    }
}
