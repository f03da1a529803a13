package unnamed;

/**
 * The server answered "Invalid manga id" for a manga (MangaSyncManager.getMangaInfo).
 */
public class MangaInvalidException extends Exception {
}
