package unnamed;

import com.zalsavel.mangarock.android.shaolin.App;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The storage locations downloads can be kept in.
 */
public class StorageTracker {

    /**
     * Maps each mounted storage's app directory to a label: the primary storage first, then any
     * removable ones.
     */
    public static Map<String, String> getStorageLocations() {
        Map<String, String> locations = new LinkedHashMap<String, String>();
        File[] dirs = App.getContext().getExternalFilesDirs(null);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] != null) {
                locations.put(dirs[i].getAbsolutePath(), i == 0 ? "Internal storage" : "SD card " + i);
            }
        }
        return locations;
    }
}
