/*
 * Stands in for the maps library's internals: keeps the bitmap descriptor factory the maps module
 * hands out, as CameraUpdateFactoryInitializer keeps the camera update factory.
 */
package unnamed;

public final class BitmapDescriptorFactoryInitializer {
    private static BitmapDescriptorFactoryDelegate delegate;

    static void initialize(BitmapDescriptorFactoryDelegate factoryDelegate) {
        if (delegate != null) {
            return;
        }
        delegate = Preconditions.checkNotNull(factoryDelegate);
    }
}
