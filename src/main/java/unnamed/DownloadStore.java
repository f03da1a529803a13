package unnamed;

/**
 * What the download engine needs from the system: starting its threads and the clock.
 */
public interface DownloadStore {
    void startThread(Thread thread);

    long currentTimeMillis();
}
