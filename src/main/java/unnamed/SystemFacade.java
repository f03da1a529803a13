/*
 * The engine starts threads and reads the time through this interface, so both can be replaced.
 */
package unnamed;

/**
 * What the download engine needs from the system: starting its threads and the clock.
 */
public interface SystemFacade {
    void startThread(Thread thread);

    long currentTimeMillis();
}
