/*
 * Defines a single-call Binder contract that asks for the Tile at x, y and zoom, together with its
 * server Stub and client Proxy. asInterface returns a local object when the binder carries one,
 * and otherwise a Proxy. Proxy sends the three ints under code 1. Stub.onTransact checks the
 * token, reads the ints in the same order and calls a subclass's getTile. It replies with an
 * exception marker followed by an optional Tile.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public interface TileProviderDelegate extends IInterface {
    Tile getTile(int x, int y, int zoom) throws RemoteException;

    public static abstract class Stub extends Binder implements TileProviderDelegate {
        private static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.ITileProviderDelegate";

        public static TileProviderDelegate asInterface(IBinder proxy) {
            if (proxy == null) return null;
            IInterface localInterface = proxy.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof TileProviderDelegate) {
                return (TileProviderDelegate) localInterface;
            }
            return new Proxy(proxy);
        }

        /**
         * The Stub is its own binder, so an instance of a subclass can be handed out as the remote
         * object.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int x;
            int y;
            int zoom;
            Tile tile;
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                    // Arguments are read in the order Proxy wrote them: x, then y, then zoom.
                    data.enforceInterface(DESCRIPTOR);
                    x = data.readInt();
                    y = data.readInt();
                    zoom = data.readInt();
                    tile = this.getTile(x, y, zoom);
                    reply.writeNoException();
                    // A presence int comes before the Tile so that null can be sent: 1 followed by
                    // the tile, or 0 alone; flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE,
                    // because the tile is a result.
                    if (tile != null) {
                        reply.writeInt(1);
                        tile.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements TileProviderDelegate {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Tile getTile(int x, int y, int zoom) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(x);
                    data.writeInt(y);
                    data.writeInt(zoom);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // Mirrors the presence int that Stub writes: 0 gives null, otherwise the Tile
                    // is read with Tile.CREATOR.
                    return reply.readInt() == 0 ? null : Tile.CREATOR.createFromParcel(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
