/*
 * Stands in for the maps library's internals: the loaded maps module that hands out the factory
 * delegates.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface IMapsModule extends IInterface {
    ICameraUpdateFactoryDelegate getCameraUpdateFactory() throws RemoteException;

    BitmapDescriptorFactoryDelegate getBitmapDescriptorFactory() throws RemoteException;
}
