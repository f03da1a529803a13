package unnamed;

/**
 * Key-based settings. Most writes declare Exception and pass failures on to the caller.
 */
public interface SettingsService {

    void removeSetting(String key) throws Exception;

    void clearSettings();

    boolean isSettingEnabled(String key);

    void backup(boolean b) throws Exception;

    boolean isLinked(String s) throws Exception;

    void resetSettings() throws Exception;

    void clearCache() throws Exception;

    void restore(boolean b) throws Exception;

    boolean isSettingSet(String key);

    void removeCacheEntry(String key) throws Exception;
}
