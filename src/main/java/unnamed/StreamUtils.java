/*
 * Stream and Bundle helpers. They build a Bundle from alternating keys and values, build a
 * one-entry zip archive in memory from a stream, read the first entry of a zip back into bytes,
 * and close without letting IOException escape.
 */
package unnamed;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StreamUtils {

    public static Bundle toBundle(Serializable... keyValuePairs) {
        Bundle obj;
        if (keyValuePairs == null || keyValuePairs.length == 0) {
            obj = new Bundle();
        } else if (keyValuePairs.length % 2 == 1) {
            throw new IllegalArgumentException("keyValuePairs must contains 2x elements");
        } else {
            obj = new Bundle();
            int i = 0;
            while (i < keyValuePairs.length - 1) {
                // Keys come from toString, so a repeated key keeps its last value.
                obj.putSerializable(keyValuePairs[i].toString(), keyValuePairs[i + 1]);
                i += 2;
            }
        }
        return obj;
    }

    public static byte[] zip(InputStream inputStream, String zipEntryName) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
        zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));
        byte[] buffer = new byte[1024];
        while (true) {
            int read = inputStream.read(buffer);
            // A read result of 0 or -1 ends the copy.
            if (read > 0) {
                zipOutputStream.write(buffer, 0, read);
            } else {
                zipOutputStream.closeEntry();
                zipOutputStream.flush();
                // Closing the zip stream writes the archive's closing records, so the bytes are
                // read only after this close.
                closeQuietly(zipOutputStream);
                closeQuietly(inputStream);
                closeQuietly(byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            }
        }
    }

    public static byte[] unzip(InputStream inputStream) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry nextEntry = zipInputStream.getNextEntry();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Only the first entry is read. A stream with no entry gives an empty array and is left
        // open.
        if (nextEntry != null) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = zipInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            closeQuietly(zipInputStream);
            closeQuietly(inputStream);
            closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        // Accepts null.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
