/*
 * Writes a DetectedActivity into a Parcel as tagged fields and rebuilds it from one, serving as
 * its Parcelable.Creator. writeToParcel emits ids 1 (type), 1000 (version) and 2 (confidence)
 * inside one object header. readFromParcel walks the fields by id up to the header's end, so the
 * order in which they were written doesn't matter.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.DetectedActivity;

public class DetectedActivityCreator implements Parcelable.Creator {
    public static void writeToParcel(DetectedActivity activity, Parcel parcel, int flags) {
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, activity.type);
        ParcelWriter.writeInt(parcel, 1000, activity.version);
        ParcelWriter.writeInt(parcel, 2, activity.confidence);
        ParcelWriter.finishObjectHeader(parcel, header);
    }

    public DetectedActivity readFromParcel(Parcel parcel) {
        DetectedActivity activity = new DetectedActivity();
        // end is the parcel position where this object's fields stop, and the loop below reads
        // field headers until it reaches it.
        int end = ParcelReader.readObjectEnd(parcel);
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1: {
                    activity.type = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    activity.confidence = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 1000: {
                    activity.version = ParcelReader.readInt(parcel, header);
                    break;
                }
                default: {
                    // Unknown ids are skipped, so a parcel carrying extra fields still decodes.
                    ParcelReader.skipField(parcel, header);
                }
            }
        }
        // Landing past end means a field ran over the object's declared size.
        if(parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelReadException("Overread allowed size end=" + end, parcel);
        }
        return activity;
    }

    public DetectedActivity[] createArray(int size) {
        return new DetectedActivity[size];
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
