/*
 * Converts GoogleMapOptions to and from a Parcel as eleven tagged fields and serves as its
 * Parcelable.Creator. writeToParcel wraps ids 1 to 11 in one object header and nests the
 * CameraPosition at id 5. readFromParcel gathers each field into a local by its id, then builds
 * the options through the eleven-argument constructor. The two methods stay compatible only while
 * both sides agree on the ids and their types.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMapOptionsCreator implements Parcelable.Creator {
    /**
     * The getters don't follow the ids. getMapType() is id 4 and getCamera() is id 5, the
     * CameraPosition. The other nine cover ids 1 to 3 and 6 to 11.
     */
    public static void writeToParcel(GoogleMapOptions options, Parcel parcel, int flags) {
        // The value from beginObjectHeader is handed back to finishObjectHeader, so these two
        // calls bracket every field write below.
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, options.getVersion());
        ParcelWriter.writeByte(parcel, 2, options.getZOrderOnTop());
        ParcelWriter.writeByte(parcel, 3, options.getUseViewLifecycle());
        ParcelWriter.writeInt(parcel, 4, options.getMapType());
        // Written as a nested parcelable with the caller's flags. readFromParcel decodes it with
        // CameraPosition.CREATOR.
        ParcelWriter.writeParcelable(parcel, 5, options.getCamera(), flags, false);
        ParcelWriter.writeByte(parcel, 6, options.getZoomControls());
        ParcelWriter.writeByte(parcel, 7, options.getCompass());
        ParcelWriter.writeByte(parcel, 8, options.getScrollGestures());
        ParcelWriter.writeByte(parcel, 9, options.getZoomGestures());
        ParcelWriter.writeByte(parcel, 10, options.getTiltGestures());
        ParcelWriter.writeByte(parcel, 11, options.getRotateGestures());
        ParcelWriter.finishObjectHeader(parcel, header);
    }

    public GoogleMapOptions readFromParcel(Parcel parcel) {
        // Each local starts at 0 or null, so a field missing from the parcel reaches the
        // constructor as that default. For example, a parcel holding only id 4 yields the map type
        // from that field and zeros or null for everything else.
        byte byteField11 = 0;
        int end = ParcelReader.readObjectEnd(parcel);
        CameraPosition cameraPosition = null;
        int intField1 = 0;
        int intField4 = 0;
        byte byteField2 = 0;
        byte byteField3 = 0;
        byte byteField6 = 0;
        byte byteField7 = 0;
        byte byteField8 = 0;
        byte byteField9 = 0;
        byte byteField10 = 0;
        // Fields are matched by id, not by position, so they may arrive in any order; if an id
        // appears twice, the last value read wins.
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1: {
                    intField1 = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    byteField2 = ParcelReader.readByte(parcel, header);
                    break;
                }
                case 3: {
                    byteField3 = ParcelReader.readByte(parcel, header);
                    break;
                }
                case 4: {
                    intField4 = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 5: {
                    cameraPosition = ParcelReader.readParcelable(parcel, header, CameraPosition.CREATOR);
                    break;
                }
                case 6: {
                    byteField6 = ParcelReader.readByte(parcel, header);
                    break;
                }
                case 7: {
                    byteField7 = ParcelReader.readByte(parcel, header);
                    break;
                }
                case 8: {
                    byteField8 = ParcelReader.readByte(parcel, header);
                    break;
                }
                case 9: {
                    byteField9 = ParcelReader.readByte(parcel, header);
                    break;
                }
                case 10: {
                    byteField10 = ParcelReader.readByte(parcel, header);
                    break;
                }
                case 11: {
                    byteField11 = ParcelReader.readByte(parcel, header);
                    break;
                }
                default: {
                    // Unrecognized ids are skipped instead of failing the read.
                    ParcelReader.skipField(parcel, header);
                }
            }
        }
        // A position other than end after the loop means the last field overran the object's
        // declared size.
        if(parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelReadException("Overread allowed size end=" + end, parcel);
        }
        // Arguments are passed in id order, 1 through 11.
        return new GoogleMapOptions(intField1, byteField2, byteField3, intField4, cameraPosition, byteField6, byteField7, byteField8, byteField9, byteField10, byteField11);
    }

    /**
     * newArray delegates here, so the array it hands back is a typed GoogleMapOptions array.
     */
    public GoogleMapOptions[] createArray(int size) {
        return new GoogleMapOptions[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return this.readFromParcel(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return this.createArray(size);
    }
}
