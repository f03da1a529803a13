/*
 * Gives every ServiceCallback method an empty body, so a subclass overrides only the callbacks it
 * needs, and any other incoming call is accepted and ignored.
 */
package unnamed;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

/**
 * An instance is a ServiceCallback and can be passed as one, as ImageService does with its
 * CallbackWrapper, which overrides only onDescriptor.
 */
public abstract class CallbackAdapter extends ServiceCallback.Stub {

    @Override
    public void onData(int statusCode, Bundle args, com.google.android.gms.internal.at data) {

    }

    @Override
    public void onDetail(int statusCode, Bundle args, String str, com.google.android.gms.internal.eb data) {

    }

    /**
     * Declared to throw RemoteException, but an override may drop the clause; CallbackWrapper
     * does, which lets ImageService call it inside its catch block without another try.
     */
    @Override
    public void onDescriptor(int statusCode, Bundle args, ParcelFileDescriptor file) throws RemoteException {

    }

    @Override
    public void onError(int statusCode, Bundle args) {

    }

    @Override
    public void onEvent(com.google.android.gms.internal.k dataHolder, String str) {

    }

    @Override
    public void onExtras(int statusCode, Bundle args, Bundle extras) throws RemoteException {

    }

    @Override
    public void onLists(int statusCode, Bundle args, String str, List<String> list, List<String> list2, List<String> list3) {

    }

    @Override
    public void onMessage(String message) throws RemoteException {

    }

    @Override
    public void onRecord(com.google.android.gms.internal.k dataHolder, String str) {

    }

    @Override
    public void onRecordPair(com.google.android.gms.internal.k dataHolder, String str, String str2) {

    }

    @Override
    public void onStatus(int statusCode, Bundle args) {
    }

    @Override
    public void onComplete(int statusCode, Bundle args, Bundle bundle2) {

    }
}
