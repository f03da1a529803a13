/*
 * Turns an elapsed time in seconds into a localized phrase. The thresholds pick one string
 * resource, and the templated ones get a whole count filled in. A month counts as 30 days and a
 * year as 360 days.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.zalsavel.mangarock.android.shaolin.R;

public class HumanDate {

    public static String format(Context context, long seconds) {
        Resources resources = context.getResources();
        String humanReadableDate = "";
        try {
            // Negative values also land here. Example: 5000 s is past 3600 but under 7200, so it
            // reads as about one hour.
            if (seconds < 60) {
                humanReadableDate = resources.getString(R.string.humandate_LessThanAMinute);
            } else if (seconds < 120) {
                humanReadableDate = resources.getString(R.string.humandate_1Minute);
            } else if (seconds < 3600) {
                // Integer division truncates, so 3599 s gives 59 minutes.
                humanReadableDate = String.format(resources.getString(R.string.humandate_XMinutes), seconds / 60);
            } else if (seconds < 7200) {
                humanReadableDate = resources.getString(R.string.humandate_About1Hour);
            } else if (seconds < 86400) {
                humanReadableDate = String.format(resources.getString(R.string.humandate_AboutXHours), seconds / 3600);
            } else if (seconds < 172800) {
                humanReadableDate = resources.getString(R.string.humandate_1Day);
            } else if (seconds < 2592000) {
                // Example: 200000 s / 86400 gives 2 days.
                humanReadableDate = String.format(resources.getString(R.string.humandate_XDays), seconds / 86400);
            } else if (seconds < 5184000) {
                humanReadableDate = resources.getString(R.string.humandate_About1Month);
            } else if (seconds < 31104000) {
                humanReadableDate = String.format(resources.getString(R.string.humandate_XMonths), seconds / 2592000);
            } else if (seconds < 62208000) {
                humanReadableDate = resources.getString(R.string.humandate_About1Year);
            } else {
                humanReadableDate = String.format(resources.getString(R.string.humandate_OverXYears), seconds / 31104000);
            }
        } catch (Exception ignored) {
        }
        // Stays empty when a resource lookup or a format call throws.
        return humanReadableDate;
    }

}
