/*
 * Stand-in for the maps library's CameraPosition (not served): target, zoom, tilt and bearing,
 * with the parcel creator CREATOR.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraPosition implements Parcelable {
    public static final Creator CREATOR = new Creator();

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Stores the values as given. The maps library's constructor rejects a null target or a tilt
     * outside 0 to 90, and it wraps the bearing into the range 0 to 360.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        this.target.writeToParcel(dest, flags);
        dest.writeFloat(this.zoom);
        dest.writeFloat(this.tilt);
        dest.writeFloat(this.bearing);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return this.target.equals(other.target) && this.zoom == other.zoom && this.tilt == other.tilt && this.bearing == other.bearing;
    }

    @Override
    public int hashCode() {
        return this.target.hashCode() * 31 + Float.hashCode(this.zoom);
    }

    public static final class Creator implements Parcelable.Creator<CameraPosition> {
        @Override
        public CameraPosition createFromParcel(Parcel source) {
            return new CameraPosition(LatLng.CREATOR.createFromParcel(source), source.readFloat(), source.readFloat(), source.readFloat());
        }

        @Override
        public CameraPosition[] newArray(int size) {
            return new CameraPosition[size];
        }
    }
}
