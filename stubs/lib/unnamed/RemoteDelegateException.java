/*
 * Stands in for the maps library's internals: a RemoteException from a delegate, rethrown
 * unchecked.
 */
package unnamed;

import android.os.RemoteException;

public class RemoteDelegateException extends RuntimeException {
    public RemoteDelegateException(RemoteException cause) {
        super(cause);
    }
}
