/*
 * Stand-in for the maps library's Tile (not served): an image tile's size and bytes, with the
 * parcel creator CREATOR.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;

public final class Tile {
    public static final Creator CREATOR = new Creator();

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeByteArray(this.data);
    }

    public static final class Creator {
        public Tile createFromParcel(Parcel source) {
            return new Tile(source.readInt(), source.readInt(), source.createByteArray());
        }
    }
}
