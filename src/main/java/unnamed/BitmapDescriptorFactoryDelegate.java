/*
 * Defines a Binder contract that returns IObjectWrapper results from a resource id, a Bitmap, an
 * asset name, a file name, a path, a hue or no input, together with its server side (Stub) and
 * client side (Proxy). Callers get an instance through Stub.asInterface, which returns the object
 * in the same process when one is attached, and otherwise wraps the IBinder in a Proxy. Proxy
 * writes the interface token and the arguments into a Parcel and sends them under a fixed
 * transaction code. It then reads back an exception marker and a strong binder. Stub.onTransact
 * does the reverse: it checks the token, reads the arguments in the same order, calls the abstract
 * method a subclass supplies and writes the result binder.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for a factory of IObjectWrapper objects. Each method is one remote call, and
 * its transaction code must match between Stub.onTransact and Proxy.
 */
public interface BitmapDescriptorFactoryDelegate extends IInterface {
    /**
     * Transaction codes do not follow the order of these declarations: fromResource is 1,
     * fromAsset 2, fromFile 3, createDefault 4, fromHue 5, fromBitmap 6 and fromPath 7.
     */
    IObjectWrapper fromResource(int resourceId) throws RemoteException;
    IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException;
    IObjectWrapper fromAsset(String assetName) throws RemoteException;
    IObjectWrapper fromFile(String fileName) throws RemoteException;
    IObjectWrapper fromPath(String path) throws RemoteException;
    IObjectWrapper createDefault() throws RemoteException;
    IObjectWrapper fromHue(float hue) throws RemoteException;

    /**
     * Server side: a subclass implements the seven factory methods and asBinder, and this class
     * turns incoming transactions into calls on them.
     */
    public static abstract class Stub extends Binder implements BitmapDescriptorFactoryDelegate {
        /**
         * Proxy writes this token and enforceInterface checks it, so both sides must hold the same
         * string or each call is rejected with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface returns it directly to callers in the same process instead of building a
            // Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when the binder carries one of
         * this type, and otherwise a new Proxy that marshals every call.
         */
        public static BitmapDescriptorFactoryDelegate asInterface(IBinder proxy) {
            if (proxy == null) return null;
            IInterface localInterface = proxy.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof BitmapDescriptorFactoryDelegate) {
                return (BitmapDescriptorFactoryDelegate) localInterface;
            }
            return new Proxy(proxy);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String fileName;
            int resourceId;
            Bitmap bitmap;
            float hue;
            IObjectWrapper descriptor;
            String assetName;
            switch (code) {
                // Lets a caller ask the binder for its interface name without the token check that
                // the numbered cases require.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    // Rejects a Parcel whose leading token is not DESCRIPTOR before any argument
                    // is read, so the reads that follow line up with what Proxy wrote.
                    data.enforceInterface(DESCRIPTOR);
                    resourceId = data.readInt();
                    descriptor = this.fromResource(resourceId);
                    // The no-exception marker must precede the result, because Proxy calls
                    // readException before readStrongBinder.
                    reply.writeNoException();
                    // A null result is sent as a null binder instead of calling asBinder on it.
                    reply.writeStrongBinder(descriptor != null ? descriptor.asBinder() : null);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    assetName = data.readString();
                    descriptor = this.fromAsset(assetName);
                    reply.writeNoException();
                    reply.writeStrongBinder(descriptor != null ? descriptor.asBinder() : null);
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    fileName = data.readString();
                    descriptor = this.fromFile(fileName);
                    reply.writeNoException();
                    reply.writeStrongBinder(descriptor != null ? descriptor.asBinder() : null);
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    descriptor = this.createDefault();
                    reply.writeNoException();
                    reply.writeStrongBinder(descriptor != null ? descriptor.asBinder() : null);
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    hue = data.readFloat();
                    descriptor = this.fromHue(hue);
                    reply.writeNoException();
                    reply.writeStrongBinder(descriptor != null ? descriptor.asBinder() : null);
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    // Proxy writes an int flag first: a nonzero flag means a Bitmap follows, zero
                    // means the caller passed null, so fromBitmap can receive null.
                    bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    descriptor = this.fromBitmap(bitmap);
                    reply.writeNoException();
                    reply.writeStrongBinder(descriptor != null ? descriptor.asBinder() : null);
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    fileName = data.readString();
                    descriptor = this.fromPath(fileName);
                    reply.writeNoException();
                    reply.writeStrongBinder(descriptor != null ? descriptor.asBinder() : null);
                    return true;
            }
            // Codes not listed above are left to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: holds the remote IBinder and turns each method into one transact call with
         * flags 0, so the call blocks until the reply arrives.
         */
        static class Proxy implements BitmapDescriptorFactoryDelegate {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public IObjectWrapper fromResource(int resourceId) throws RemoteException {
                // Both Parcels come from the platform pool and are recycled in the finally block,
                // so they go back to the pool even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because Stub.enforceInterface reads it
                    // before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(resourceId);
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply; the binder
                    // is read only after this returns normally.
                    reply.readException();
                    // The returned binder is turned into an IObjectWrapper by that type's own
                    // asInterface.
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence flag that Stub's case 6 reads: 1 followed by the
                    // bitmap's own parcel form, or 0 alone for null; flags are 0 because this is
                    // an argument, not a return value.
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper fromAsset(String assetName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(assetName);
                    // Sent as code 2 to reach Stub's fromAsset case, even though fromAsset is
                    // declared third.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper fromFile(String fileName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(fileName);
                    // Code 3 reaches fromFile, while fromPath uses 7 even though both send one
                    // string, so swapping the codes would route calls to the wrong method without
                    // any error.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper fromPath(String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(path);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper createDefault() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token for code 4, and Stub reads nothing before it
                    // calls createDefault.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper fromHue(float hue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a float so that Stub's readFloat in case 5 reads back the same
                    // four bytes.
                    data.writeFloat(hue);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
