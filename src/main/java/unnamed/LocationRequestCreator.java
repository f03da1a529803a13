/*
 * Converts LocationRequest to and from a Parcel as tagged fields and serves as its
 * Parcelable.Creator. writeToParcel emits ids 1 to 7, plus version at id 1000, inside one object
 * header. readFromParcel assigns each id it finds onto the fields of a new LocationRequest, so any
 * field absent from the parcel keeps the value the no-argument constructor gave it.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

public class LocationRequestCreator implements Parcelable.Creator {
    public static void writeToParcel(LocationRequest request, Parcel parcel, int flags) {
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, request.priority);
        // Version sits at id 1000, apart from the data ids 1 to 7, and readFromParcel maps it back
        // by id rather than by position.
        ParcelWriter.writeInt(parcel, 1000, request.version);
        ParcelWriter.writeLong(parcel, 2, request.interval);
        ParcelWriter.writeLong(parcel, 3, request.fastestInterval);
        // Ids 2, 3 and 5 are longs, 4 is a boolean, 6 an int and 7 a float; readFromParcel reads
        // each id with the same type.
        ParcelWriter.writeBoolean(parcel, 4, request.explicitFastestInterval);
        ParcelWriter.writeLong(parcel, 5, request.expirationTime);
        ParcelWriter.writeInt(parcel, 6, request.numUpdates);
        ParcelWriter.writeFloat(parcel, 7, request.smallestDisplacement);
        ParcelWriter.finishObjectHeader(parcel, header);
    }

    public LocationRequest readFromParcel(Parcel parcel) {
        LocationRequest request = new LocationRequest();
        int end = ParcelReader.readObjectEnd(parcel);
        // Fields are consumed in any order until the position reaches end; an id seen twice keeps
        // its last value.
        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header)) {
                case 1: {
                    request.priority = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    request.interval = ParcelReader.readLong(parcel, header);
                    break;
                }
                case 3: {
                    request.fastestInterval = ParcelReader.readLong(parcel, header);
                    break;
                }
                case 4: {
                    request.explicitFastestInterval = ParcelReader.readBoolean(parcel, header);
                    break;
                }
                case 5: {
                    request.expirationTime = ParcelReader.readLong(parcel, header);
                    break;
                }
                case 6: {
                    request.numUpdates = ParcelReader.readInt(parcel, header);
                    break;
                }
                case 7: {
                    request.smallestDisplacement = ParcelReader.readFloat(parcel, header);
                    break;
                }
                case 1000: {
                    request.version = ParcelReader.readInt(parcel, header);
                    break;
                }
                default: {
                    // Ids without a case are skipped over instead of failing the read.
                    ParcelReader.skipField(parcel, header);
                }
            }
        }
        // Ending past end means a field read ran beyond the object's declared size.
        if(parcel.dataPosition() != end) {
            throw new ParcelReader.ParcelReadException("Overread allowed size end=" + end, parcel);
        }
        return request;
    }

    public LocationRequest[] createArray(int size) {
        return new LocationRequest[size];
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
