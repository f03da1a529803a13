package unnamed;

/**
 * The server answered "not available" for a manga (MangaSyncManager.getMangaInfo).
 */
public class MangaNotAvailableException extends Exception {
}
