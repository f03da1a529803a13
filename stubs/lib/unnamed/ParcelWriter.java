/*
 * Stands in for the play-services library's internals: writes an object as fields tagged with
 * ids. Each field starts with a header int, the id in the low 16 bits and the byte size in the
 * high 16 bits; 0xffff there means the size follows as an int. ParcelReader reads it back.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class ParcelWriter {
    /** Id of the header that opens a whole object. */
    static final int OBJECT_HEADER = 0x4f45;

    private static void writeHeader(Parcel dest, int id, int size) {
        dest.writeInt((size << 16) | id);
    }

    /**
     * Writes a header whose size is filled in by finishField, and returns where the field's data
     * starts.
     */
    private static int beginField(Parcel dest, int id) {
        dest.writeInt(0xffff0000 | id);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    private static void finishField(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    public static int beginObjectHeader(Parcel dest) {
        return beginField(dest, OBJECT_HEADER);
    }

    public static void finishObjectHeader(Parcel dest, int start) {
        finishField(dest, start);
    }

    public static void writeInt(Parcel dest, int id, int value) {
        writeHeader(dest, id, 4);
        dest.writeInt(value);
    }

    public static void writeByte(Parcel dest, int id, byte value) {
        writeHeader(dest, id, 4);
        dest.writeInt(value);
    }

    public static void writeBoolean(Parcel dest, int id, boolean value) {
        writeHeader(dest, id, 4);
        dest.writeInt(value ? 1 : 0);
    }

    public static void writeLong(Parcel dest, int id, long value) {
        writeHeader(dest, id, 8);
        dest.writeLong(value);
    }

    public static void writeFloat(Parcel dest, int id, float value) {
        writeHeader(dest, id, 4);
        dest.writeFloat(value);
    }

    /**
     * A null value is written as an empty field when writeNull is set, and left out otherwise.
     */
    public static void writeString(Parcel dest, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(dest, id, 0);
            }
            return;
        }
        int start = beginField(dest, id);
        dest.writeString(value);
        finishField(dest, start);
    }

    public static void writeStringList(Parcel dest, int id, List<String> value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(dest, id, 0);
            }
            return;
        }
        int start = beginField(dest, id);
        dest.writeStringList(value);
        finishField(dest, start);
    }

    public static void writeParcelable(Parcel dest, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(dest, id, 0);
            }
            return;
        }
        int start = beginField(dest, id);
        value.writeToParcel(dest, flags);
        finishField(dest, start);
    }
}
