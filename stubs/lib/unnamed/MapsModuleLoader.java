/*
 * Stands in for the maps library's internals: loads the maps module from the play-services
 * package, which this host does not have, so it always reports it missing.
 */
package unnamed;

import android.content.Context;

public final class MapsModuleLoader {
    public static IMapsModule load(Context context) throws GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException();
    }
}
