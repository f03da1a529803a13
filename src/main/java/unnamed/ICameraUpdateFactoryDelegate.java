/*
 * Defines a binder interface for building camera updates, along with the two ends that carry it
 * between processes. Callers obtain an implementation from
 * CameraUpdateFactoryDelegateStub.asInterface: a local object if the binder holds one, otherwise
 * CameraUpdateFactoryDelegateProxy, which writes the interface token and arguments into a Parcel
 * and transacts with a numeric code. On the receiving end, onTransact checks the token, reads the
 * arguments in the same order, calls the matching method and sends back the returned
 * IObjectWrapper as a binder. The proxy and onTransact must agree on both codes and argument
 * order.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Each method maps to one transaction code: zoomIn 1, zoomOut 2, scrollBy 3, zoomTo 4, zoomBy 5,
 * zoomAt 6, newCameraPosition 7, newLatLng 8, newLatLngZoom 9, newLatLngBounds 10,
 * newLatLngBoundsWithSize 11. The declaration order does not follow these codes.
 */
public interface ICameraUpdateFactoryDelegate extends IInterface {
    IObjectWrapper newCameraPosition(CameraPosition cameraPosition) throws RemoteException;

    IObjectWrapper newLatLng(LatLng latLng) throws RemoteException;

    IObjectWrapper newLatLngBounds(LatLngBounds latLngBounds, int padding) throws RemoteException;

    /**
     * On the wire, width, height and padding follow the bounds in that order.
     */
    IObjectWrapper newLatLngBoundsWithSize(LatLngBounds latLngBounds, int width, int height, int padding) throws RemoteException;

    IObjectWrapper newLatLngZoom(LatLng latLng, float zoom) throws RemoteException;

    IObjectWrapper scrollBy(float xPixel, float yPixel) throws RemoteException;

    IObjectWrapper zoomBy(float amount) throws RemoteException;

    IObjectWrapper zoomIn() throws RemoteException;

    IObjectWrapper zoomOut() throws RemoteException;

    IObjectWrapper zoomTo(float zoom) throws RemoteException;

    IObjectWrapper zoomAt(float amount, int focusX, int focusY) throws RemoteException;

    /**
     * Subclasses implement the eleven methods; this class decodes incoming transactions and
     * provides asInterface.
     */
    public static abstract class CameraUpdateFactoryDelegateStub extends Binder implements ICameraUpdateFactoryDelegate {

        /**
         * Client side: each method packs its arguments into a fresh Parcel, sends it to the remote
         * binder and unwraps the reply.
         */
        static class CameraUpdateFactoryDelegateProxy implements ICameraUpdateFactoryDelegate {
            /**
             * Every call is sent to this remote binder, and asBinder returns it so the proxy can
             * be passed on as a binder.
             */
            private IBinder binder;

            CameraUpdateFactoryDelegateProxy(IBinder binder) {
                // The binder is kept exactly as given; asInterface is the path that creates
                // proxies.
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                 return this.binder;
            }

            @Override
            public IObjectWrapper zoomIn() throws RemoteException {
                // data carries the request and reply receives the result. Both come from
                // Parcel.obtain and are returned with recycle in the finally block, even when the
                // call throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token lets enforceInterface in onTransact reject a parcel that was meant
                    // for another interface.
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // Flags 0 makes this a two-way call that waits for the reply.
                    this.binder.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side reported, before the result is read.
                    reply.readException();
                    // The reply's only payload is a binder, which is turned back into an
                    // IObjectWrapper.
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper zoomOut() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // zoomOut mirrors zoomIn with code 2; no arguments follow the token.
                    this.binder.transact(2, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper scrollBy(float xPixel, float yPixel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // xPixel is written before yPixel. Case 3 reads them in the same order because Java
                    // evaluates arguments left to right.
                    data.writeFloat(xPixel);
                    data.writeFloat(yPixel);
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper zoomBy(float amount) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    data.writeFloat(amount);
                    // zoomBy uses code 5 and zoomTo uses code 4, the reverse of their declaration
                    // order; cases 4 and 5 in onTransact match this.
                    this.binder.transact(5, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper zoomTo(float zoom) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    data.writeFloat(zoom);
                    this.binder.transact(4, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper zoomAt(float amount, int focusX, int focusY) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // The arguments are written as float, int, int, and case 6 reads them back in
                    // that order.
                    data.writeFloat(amount);
                    data.writeInt(focusX);
                    data.writeInt(focusY);
                    this.binder.transact(6, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper newCameraPosition(CameraPosition cameraPosition) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // A leading int of 1 or 0 marks whether a CameraPosition follows. Case 7 reads
                    // this flag and only then calls CameraPosition.CREATOR, so a null argument
                    // arrives as null.
                    if (cameraPosition != null) {
                        data.writeInt(1);
                        cameraPosition.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.binder.transact(7, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper newLatLng(LatLng latLng) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    if (latLng != null) {
                        data.writeInt(1);
                        // The LatLng writes itself with flags 0 right after the 1 marker, and case
                        // 8 decodes it with LatLng.CREATOR.
                        latLng.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.binder.transact(8, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper newLatLngZoom(LatLng latLng, float zoom) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    if (latLng != null) {
                        data.writeInt(1);
                        latLng.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // zoom follows the LatLng or its 0 marker, and case 9 reads it only after
                    // decoding the LatLng.
                    data.writeFloat(zoom);
                    this.binder.transact(9, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper newLatLngBounds(LatLngBounds latLngBounds, int padding) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    if (latLngBounds != null) {
                        data.writeInt(1);
                        latLngBounds.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // padding follows the bounds, which matches case 10's read order.
                    data.writeInt(padding);
                    // Code 10 carries only the bounds and padding; the sized variant uses code 11
                    // and adds two more ints.
                    this.binder.transact(10, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IObjectWrapper newLatLngBoundsWithSize(LatLngBounds latLngBounds, int width, int height, int padding) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    if (latLngBounds != null) {
                        data.writeInt(1);
                        latLngBounds.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Width, height and padding come after the bounds. For bounds b with 400, 300
                    // and 20, the parcel holds 1, then b's fields, then 400, 300, 20.
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(padding);
                    this.binder.transact(11, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * A null binder yields null, and no proxy is created.
         */
        public static ICameraUpdateFactoryDelegate asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface returns a local object attached under this descriptor, which
            // lets same-process callers skip parceling.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
            // A result that isn't an ICameraUpdateFactoryDelegate is treated as if there were no
            // local object, so the binder gets wrapped in a proxy.
            if (localInterface == null || !(localInterface instanceof ICameraUpdateFactoryDelegate)) {
                return new CameraUpdateFactoryDelegateProxy(iBinder);
            }
            // The instanceof test above guarantees this cast succeeds.
            return (ICameraUpdateFactoryDelegate) localInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // result is set by whichever case from 1 to 11 runs; every other path returns before
            // result is used.
            IObjectWrapper result;
            switch (code) {
                case 1:
                    // enforceInterface consumes the token written by the proxy and throws if it
                    // names another interface, so the reads below start at the first argument.
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    result = zoomIn();
                    break;
                case 2:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    result = zoomOut();
                    break;
                case 3:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // Reads run left to right, matching the proxy's write order of xPixel then yPixel.
                    result = scrollBy(data.readFloat(), data.readFloat());
                    break;
                case 4:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    result = zoomTo(data.readFloat());
                    break;
                case 5:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    result = zoomBy(data.readFloat());
                    break;
                case 6:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    result = zoomAt(data.readFloat(), data.readInt(), data.readInt());
                    break;
                case 7:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // The int flag decides whether a CameraPosition is decoded; a 0 passes null to
                    // the implementation.
                    result = newCameraPosition(data.readInt() != 0 ? CameraPosition.CREATOR.createFromParcel(data) : null);
                    break;
                case 8:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // Follows the same flag-then-object pattern as case 7, using LatLng.CREATOR.
                    result = newLatLng(data.readInt() != 0 ? LatLng.CREATOR.createFromParcel(data) : null);
                    break;
                case 9:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // The flag and LatLng are read before the float because Java evaluates
                    // arguments left to right, which matches the proxy's write order.
                    result = newLatLngZoom(data.readInt() != 0 ? LatLng.CREATOR.createFromParcel(data) : null, data.readFloat());
                    break;
                case 10:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    result = newLatLngBounds(data.readInt() != 0 ? LatLngBounds.CREATOR.createFromParcel(data) : null, data.readInt());
                    break;
                case 11:
                    data.enforceInterface("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    // Reads the flag and bounds, then width, height and padding, in the order the
                    // proxy wrote them.
                    result = newLatLngBoundsWithSize(data.readInt() != 0 ? LatLngBounds.CREATOR.createFromParcel(data) : null, data.readInt(), data.readInt(), data.readInt());
                    break;
                case IBinder.INTERFACE_TRANSACTION:
                    // Interface descriptor query
                    reply.writeString("com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
                    return true;
                default:
                    // Codes outside 1 to 11 and the descriptor query go to Binder.onTransact;
                    // nothing is written to reply here.
                    return super.onTransact(code, data, reply, flags);
            }
            // Only codes 1 to 11 reach this point. A null result is written as a null binder.
            reply.writeNoException();
            reply.writeStrongBinder(result != null ? result.asBinder() : null);
            return true;
        }
    }
}
