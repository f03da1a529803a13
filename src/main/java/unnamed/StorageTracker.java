/*
 * A process-wide singleton that checks free space before writes and lists the app's external files
 * directories with labels.
 */
package unnamed;

import android.content.Context;

import com.zalsavel.mangarock.android.shaolin.App;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The storage locations downloads can be kept in.
 */
public class StorageTracker {
    private static StorageTracker instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized StorageTracker getInstance(Context context) {
        if (instance == null) {
            instance = new StorageTracker();
        }
        return instance;
    }

    /**
     * Called before bytes are written into folder: fails when its storage has no room for them.
     */
    public void reserve(int storageType, String folder, long bytes) throws DiskFullException {
        // Compares only the space usable now with the request; nothing is held, and storageType is
        // not read.
        if (new File(folder).getUsableSpace() < bytes) {
            throw new DiskFullException("no room for " + bytes + " bytes in " + folder);
        }
    }

    /**
     * Called when reserved bytes were not written after all. The space was only checked, never
     * held, so there is nothing to give back.
     */
    public void release(int storageType, String folder, long bytes) throws DiskFullException {
    }

    /**
     * Maps each mounted storage's app directory to a label: the primary storage first, then any
     * removable ones.
     */
    public static Map<String, String> getStorageLocations() {
        Map<String, String> locations = new LinkedHashMap<String, String>();
        // getExternalFilesDirs can hold null for a storage that is not available, hence the check.
        // Labels follow the array position, e.g. entries 0 and 2 present give "Internal storage"
        // and "SD card 2".
        File[] dirs = App.getContext().getExternalFilesDirs(null);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] != null) {
                locations.put(dirs[i].getAbsolutePath(), i == 0 ? "Internal storage" : "SD card " + i);
            }
        }
        return locations;
    }
}
