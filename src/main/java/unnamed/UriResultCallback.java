/*
 * Binder contract with one call that carries a ServiceCallback for replies, a Uri and a Bundle of
 * arguments.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface UriResultCallback extends IInterface {
    void onUriResult(ServiceCallback callback, Uri uri, Bundle args) throws RemoteException;
}
