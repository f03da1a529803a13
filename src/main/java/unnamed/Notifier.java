/*
 * notifyProgress posts or replaces one notification under a fixed id, so each update overwrites
 * the last and cancel removes it. The Context supplies the strings and the builder. The
 * NotificationManager is looked up once, in the constructor.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.zalsavel.mangarock.android.shaolin.R;

/**
 * The ongoing notification of the download queue.
 */
public class Notifier {
    /**
     * Shared by notify and cancel; any other notification posted with this id would replace this
     * one.
     */
    private static final int NOTIFICATION_ID = 2;

    private final Context context;
    private final NotificationManager manager;

    public Notifier(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shows done of total, or takes the notification down when the queue is empty.
     */
    public void notifyProgress(int done, int total) {
        if (total <= 0) {
            this.manager.cancel(NOTIFICATION_ID);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(this.context.getString(R.string.download_notification_title))
            .setContentText(this.context.getString(R.string.download_notification_progress, done, total))
            .setProgress(total, done, false)
            .setOngoing(true);
        this.manager.notify(NOTIFICATION_ID, builder.build());
    }
}
