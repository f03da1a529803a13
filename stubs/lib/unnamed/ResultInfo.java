/*
 * Stands in for the play-services library's internals: a call's status code and the pending
 * intent that can resolve it.
 */
package unnamed;

import android.app.PendingIntent;

public final class ResultInfo {
    private final int statusCode;
    private final PendingIntent resolution;

    public ResultInfo(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }
}
