/*
 * Holds the map view delegate, passed through Preconditions.checkNotNull, in a final field set
 * once at construction.
 */
package unnamed;

public final class MapViewDelegateWrapper {
    private final IMapViewDelegate mapViewDelegate;

    public MapViewDelegateWrapper(IMapViewDelegate delegate) {
        this.mapViewDelegate = Preconditions.checkNotNull(delegate);
    }
}
