/*
 * Stand-in for the maps library's LatLngBounds (not served): two corners, with the parcel
 * creator CREATOR.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;

public final class LatLngBounds {
    public static final Creator CREATOR = new Creator();

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Unchecked, unlike the maps library's LatLngBounds, which throws if the southwest latitude
     * exceeds the northeast latitude.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public void writeToParcel(Parcel dest, int flags) {
        this.southwest.writeToParcel(dest, flags);
        this.northeast.writeToParcel(dest, flags);
    }

    public static final class Creator {
        public LatLngBounds createFromParcel(Parcel source) {
            return new LatLngBounds(LatLng.CREATOR.createFromParcel(source), LatLng.CREATOR.createFromParcel(source));
        }
    }
}
