/*
 * Contract for manga sources: reading them by id, as the default or as a list with or without
 * disabled ones, saving and resetting them, toggling and checking whether one is enabled, and
 * reading their request headers. It also wipes the user's own data. ServiceFactory builds
 * MangaSourceRepository for it in the default mode.
 */
package unnamed;

import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.SourceHeader;

import java.util.List;

public interface SourceService {
    /**
     * The source is identified by an int id here, while saveSource takes a whole MangaSource.
     */
    void setSourceEnabled(int source, boolean state) throws Exception;

    MangaSource getSourceById(int sourceId) throws Exception;

    MangaSource getDefaultSource() throws Exception;

    List<MangaSource> getAllSources() throws Exception;

    List<MangaSource> getSources(boolean includeDisabled) throws Exception;

    List<SourceHeader> getSourceHeaders(int sourceId) throws Exception;

    void resetSources();

    void saveSources(List<MangaSource> remoteSources) throws Exception;

    boolean isSourceEnabled(int id) throws Exception;

    void saveSource(MangaSource source);

    boolean hasSources();

    /**
     * Deletes what the user gathered: favourites, reading history and the download queue.
     */
    void clearUserData() throws Exception;
}
