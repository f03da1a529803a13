/*
 * File and device helpers, used as independent static calls. They cover a stream copy that closes
 * both ends, recursive delete and size, a name-ordered listing of cached page files, cache sizes
 * in whole megabytes, and a device identifier built from hash codes. The only shared state is the
 * logger.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StorageUtils {
    static Logger log;

    static {
        StorageUtils.log = LoggerFactory.getLogger();
    }

    /**
     * Errors are printed, not thrown, so a caller cannot tell a partial copy from a full one. The
     * streams are closed in finally even after a failed read or write.
     */
    public static void copy(InputStream src, OutputStream dst) {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = src.read(buf, 0, 1024)) != -1) {
                dst.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                src.close();
                dst.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    public static void deleteFile(String path) {
        try {
            // Null or empty paths are ignored. Any other path, file or directory, is removed with
            // its contents.
            if (!TextUtils.isEmpty(path)) {
                deleteRecursively(new File(path));
            }
        } catch (Exception e) {
            log.warn("DownloadManager", "file: '" + path + "' couldn't be deleted", e);
        }
    }

    private static String getExtension(String file) {
        String ext = "";
        int idx = file.lastIndexOf('.');
        // Requiring idx > 0 means a name that starts with its only dot, like ".temp", has no
        // extension; "a.b.temp" gives "temp".
        if (idx > 0) {
            ext = file.substring(idx + 1);
        }
        return ext;
    }

    public static List<String> listCachedFiles(File path) {
        List<String> pageFiles = new ArrayList<String>();
        File[] files = path.listFiles();
        // listFiles returns null when the path is not a readable directory, and the result is then
        // empty.
        if (files != null) {
            File[] entries = path.listFiles();
            int count = entries.length;
            int index = 0;
            while (index < count) {
                File f = entries[index];
                // Directories and files with the temp extension are left out.
                if (!f.isDirectory() && !"temp".equals(StorageUtils.getExtension(f.getName()))) {
                    // 10-character key prefix so that the sort orders by file name
                    String key = StringPadder.pad(f.getName(), 10, '0');
                    pageFiles.add(key + f.getPath());
                }
                ++index;
            }
            // Sorting the prefixed strings orders by key first, with the full path only breaking
            // ties.
            Collections.sort(pageFiles);
            int i = 0;
            while (i < pageFiles.size()) {
                // The cut of 10 characters must match the length of the key added above, or paths
                // come back truncated or still prefixed.
                pageFiles.set(i, pageFiles.get(i).substring(10));
                ++i;
            }
        }
        return pageFiles;
    }

    public static List<String> listSubdirectories(File dir) {
        List<String> paths = new ArrayList<String>();
        for (File f : dir.listFiles()) {
            // Only direct children are listed; deeper directories are not visited.
            if (!f.isDirectory()) continue;
            paths.add(f.getPath());
        }
        return paths;
    }

    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            int count = children.length;
            int index = 0;
            while (index < count) {
                File f = children[index];
                // Children go first because File.delete fails on a non-empty directory.
                StorageUtils.deleteRecursively(f);
                ++index;
            }
        }
        // The delete result is not checked, so a failure here is silent.
        file.delete();
    }

    private static long sizeOf(File file) {
        long size = 0;
        // A missing path counts as 0; files inside subdirectories are summed recursively.
        if (file.exists()) {
            File[] flist = file.listFiles();
            int i = 0;
            while (i < flist.length) {
                if (flist[i].isDirectory()) {
                    size += StorageUtils.sizeOf(flist[i]);
                } else {
                    size += flist[i].length();
                }
                ++i;
            }
        }
        return size;
    }

    public static long getInternalCacheSize(Context context) {
        String databasesPath = "/data/data/" + context.getPackageName() + "/databases";
        File dir = new File(databasesPath);
        log.info("StorageManager", "Internal dir: " + context.getFilesDir().getAbsolutePath());
        long filesSize = StorageUtils.sizeOf(new File(context.getFilesDir().getAbsolutePath()));
        long internalSize = StorageUtils.sizeOf(dir) + filesSize;
        // 1048576 bytes is one MiB, and integer division truncates, so 1572864 bytes reports 1.
        return internalSize / 1048576;
    }

    public static long getExternalCacheSize(Context context) {
        // The external figure covers only the downloads location kept in preferences.
        String storagePath = AppPreferences.getDownloadsStorage();
        log.info("StorageManager", "External dir: " + storagePath);
        File dir = new File(storagePath);
        long externalSize = StorageUtils.sizeOf(dir);
        return externalSize / 1048576;
    }

    public static String getDeviceUuid(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = null;
        try {
            tmDevice = tm.getDeviceId();
        } catch (SecurityException e) {
            // the device id needs a permission the app does not hold: the fallbacks below apply
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String mac = info.getMacAddress();
        // Fallback order for the device part is the telephony id, then the MAC address, then an
        // empty string.
        if (StringUtils.isNullOrEmpty(tmDevice)) {
            if (mac != null) {
                tmDevice = mac;
            } else {
                tmDevice = "";
            }
        }
        if (StringUtils.isNullOrEmpty(androidId)) {
            androidId = mac != null ? mac : "";
        }
        // Each int hash code is sign-extended to a long and used as one half of the UUID, so equal
        // inputs always give the same identifier.
        UUID deviceUuid = new UUID(androidId.hashCode(), tmDevice.hashCode());
        return deviceUuid.toString();
    }

}
