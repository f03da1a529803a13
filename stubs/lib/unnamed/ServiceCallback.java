/*
 * Stands in for the play-services library's internals: the callback a remote service answers
 * through, one method per kind of answer.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

public interface ServiceCallback extends IInterface {
    void onData(int statusCode, Bundle args, com.google.android.gms.internal.at data) throws RemoteException;

    void onDetail(int statusCode, Bundle args, String str, com.google.android.gms.internal.eb data) throws RemoteException;

    void onDescriptor(int statusCode, Bundle args, ParcelFileDescriptor file) throws RemoteException;

    void onError(int statusCode, Bundle args) throws RemoteException;

    void onEvent(com.google.android.gms.internal.k dataHolder, String str) throws RemoteException;

    void onExtras(int statusCode, Bundle args, Bundle extras) throws RemoteException;

    void onLists(int statusCode, Bundle args, String str, List<String> list, List<String> list2, List<String> list3) throws RemoteException;

    void onMessage(String message) throws RemoteException;

    void onRecord(com.google.android.gms.internal.k dataHolder, String str) throws RemoteException;

    void onRecordPair(com.google.android.gms.internal.k dataHolder, String str, String str2) throws RemoteException;

    void onStatus(int statusCode, Bundle args) throws RemoteException;

    void onComplete(int statusCode, Bundle args, Bundle bundle2) throws RemoteException;

    /**
     * Without attachInterface or onTransact, calls arriving on this binder never reach these
     * methods, unlike an AIDL-generated Stub, which unpacks each transaction and dispatches it.
     */
    public static abstract class Stub extends Binder implements ServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
