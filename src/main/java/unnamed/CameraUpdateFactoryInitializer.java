/*
 * Keeps the first delegate passed to initialize in a static field; once it is set, later calls
 * return without replacing it.
 */
package unnamed;

public final class CameraUpdateFactoryInitializer {
    private static ICameraUpdateFactoryDelegate delegate;

    static void initialize(ICameraUpdateFactoryDelegate cameraUpdateFactoryDelegate) {
        if (delegate != null) {
            return;
        }
        delegate = Preconditions.checkNotNull(cameraUpdateFactoryDelegate);
    }
}
