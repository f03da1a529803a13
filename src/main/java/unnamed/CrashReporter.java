/*
 * Builds a plain-text report from an optional stack trace followed by recent logcat output, then
 * opens the system chooser so the user picks an app to send it. Nothing is sent without that
 * choice. One eager instance is shared across the app and keeps no state between reports.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalsavel.mangarock.android.shaolin.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Debug tool: sends the app's recent log, and the given error if any, through an email app.
 */
public class CrashReporter {
    private static final CrashReporter instance = new CrashReporter();

    public static CrashReporter getInstance() {
        return instance;
    }

    public void reportError(Throwable throwable) {
        StringBuilder body = new StringBuilder();
        if (throwable != null) {
            body.append(Log.getStackTraceString(throwable)).append('\n');
        }
        body.append(readLog());

        Context context = App.getContext();
        Intent send = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type offers the report to mail apps.
        send.setType("message/rfc822");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " log");
        send.putExtra(Intent.EXTRA_TEXT, body.toString());
        Intent chooser = Intent.createChooser(send, "Send log");
        // Needed because the application context is not an activity; without NEW_TASK,
        // startActivity called from it throws.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * The last lines of this process's log, read from logcat.
     */
    private String readLog() {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the log and exits instead of streaming, so readLine reaches the end. -t
            // 1000 keeps only the last 1000 lines.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "1000"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            } finally {
                // Closed in finally so the pipe is released even when a read fails.
                reader.close();
            }
        } catch (IOException e) {
            // A failure to start or read logcat still gives a report, with the reason in place of
            // the log.
            log.append("log unavailable: ").append(e.getMessage());
        }
        return log.toString();
    }
}
