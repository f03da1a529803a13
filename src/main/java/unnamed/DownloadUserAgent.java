/*
 * Builds a fixed User-Agent string from the platform build fields once, when the class loads. It
 * exposes that string alongside a downloads path and two debug switches that are set to false.
 */
package unnamed;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

public class DownloadUserAgent {
    public static final String downloadDirectory = ("/" + Environment.DIRECTORY_DOWNLOADS);

    public static final boolean enableDebug = false;

    public static final boolean enableLogging = false;

    public static final String userAgent;

    static {
        boolean hasRelease;
        boolean hasBuildId;
        boolean hasModel = true;
        if (TextUtils.isEmpty(Build.VERSION.RELEASE)) {
            hasRelease = false;
        } else {
            hasRelease = true;
        }
        if (TextUtils.isEmpty(Build.ID)) {
            hasBuildId = false;
        } else {
            hasBuildId = true;
        }
        // The model is only included on release builds
        if ("REL".equals(Build.VERSION.CODENAME)) {
            if (TextUtils.isEmpty(Build.MODEL)) {
                hasModel = false;
            }
        } else {
            hasModel = false;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("AndroidDownloadManager");
        if (hasRelease) {
            builder.append("/").append(Build.VERSION.RELEASE);
        }
        builder.append(" (Linux; U; Android");
        if (hasRelease) {
            builder.append(" ").append(Build.VERSION.RELEASE);
        }
        // The semicolon is written only when a model or build id follows it, so no separator is
        // left dangling before the closing parenthesis.
        if (hasModel || hasBuildId) {
            builder.append(";");
            if (hasModel) {
                builder.append(" ").append(Build.MODEL);
            }
            if (hasBuildId) {
                builder.append(" Build/").append(Build.ID);
            }
        }
        userAgent = builder.append(")").toString();
    }
}
