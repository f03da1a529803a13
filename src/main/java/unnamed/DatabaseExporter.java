/*
 * Copies the SQLite database file byte for byte into the app's external files folder, then reports
 * the result to the log and as a long toast.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.zalsavel.mangarock.android.shaolin.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Debug tool: copies the app's database file to the app's directory on external storage, where
 * it can be pulled from the device.
 */
public class DatabaseExporter {
    private static final String DATABASE_NAME = "mangarock.db";

    public static void exportDatabase() {
        Context context = App.getContext();
        File source = context.getDatabasePath(DATABASE_NAME);
        // getExternalFilesDir can return null when external storage is unavailable, and new
        // File(null, name) then resolves the name against the working directory.
        File target = new File(context.getExternalFilesDir(null), DATABASE_NAME);
        String message;
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Copies in 8 KB chunks until read returns -1 at end of file, writing only the
                    // n bytes each read produced.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The nested finally blocks close the output before the input, and each stream
                    // is closed even when the copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            message = "Database copied to " + target.getAbsolutePath();
        } catch (IOException e) {
            // A failure to open, copy or close lands here, so the toast always appears and shows
            // the exception message.
            message = "Database copy failed: " + e.getMessage();
        }
        LoggerFactory.getLogger().log("DatabaseExporter", message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
