/*
 * Loads the maps module for a context and passes its camera update factory, then its bitmap
 * descriptor factory, to their static initializers. A RemoteException raised in those calls is
 * rethrown wrapped in RemoteDelegateException.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

public final class MapsInitializer {
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
        Preconditions.checkNotNull(context);
        IMapsModule module = MapsModuleLoader.load(context);
        try {
            // If this call throws, BitmapDescriptorFactoryInitializer is never reached.
            CameraUpdateFactoryInitializer.initialize(module.getCameraUpdateFactory());
            BitmapDescriptorFactoryInitializer.initialize(module.getBitmapDescriptorFactory());
        } catch (RemoteException e) {
            throw new RemoteDelegateException(e);
        }
    }
}
