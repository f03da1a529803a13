/*
 * Writes an eb value into a Parcel as an object framed by a header, with each field tagged by an
 * id, reads one back, and serves as its Parcelable.Creator. writeValue writes the name as field 1,
 * the version as 1000, the two string lists as 2 and 3, and the boolean as 4. readValue takes the
 * object's end position from the header and reads field headers until it reaches that position. It
 * matches fields by id, so the order of fields in the parcel does not matter.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelableValueCreator implements Parcelable.Creator {
    public static void writeValue(com.google.android.gms.internal.eb value, Parcel dest, int flags) {
        // start is passed to finishObjectHeader after the last field, so every field must be
        // written between these two calls.
        int start = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, value.getName(), false);
        ParcelWriter.writeInt(dest, 1000, value.getVersion());
        ParcelWriter.writeStringList(dest, 2, value.getDataParts(), false);
        ParcelWriter.writeStringList(dest, 3, value.getMatchServices(), false);
        ParcelWriter.writeBoolean(dest, 4, value.getResult());
        ParcelWriter.finishObjectHeader(dest, start);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return readValue(parcel);
    }

    public com.google.android.gms.internal.eb readValue(Parcel parcel) {
        int end = ParcelReader.readObjectEnd(parcel);
        int version = 0;
        String name = null;
        ArrayList dataParts = null;
        ArrayList matchServices = null;
        boolean result = false;

        // Fields absent from the parcel keep their defaults of 0, null or false, and unknown ids
        // are skipped, so a parcel with extra fields still reads.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    name = ParcelReader.readString(parcel, header);
                    break;
                case 2:
                    dataParts = ParcelReader.readStringList(parcel, header);
                    break;
                case 3:
                    matchServices = ParcelReader.readStringList(parcel, header);
                    break;
                case 4:
                    result = ParcelReader.readBoolean(parcel, header);
                    break;
                case 1000:
                    version = ParcelReader.readInt(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        // Ending past end means a field's length ran beyond the object, and this is reported as an
        // error instead of returning a value that was only partly read.
        if (parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelReadException("Overread allowed size end=" + end, parcel);
        }
        return new com.google.android.gms.internal.eb(version, name, dataParts, matchServices, result);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public com.google.android.gms.internal.eb[] createArray(int size) {
        return new com.google.android.gms.internal.eb[size];
    }
}
