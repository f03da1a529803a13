/*
 * Stand-in for the location library's LocationRequest (not served): the public fields its parcel
 * creator fills, under the letters that creator uses.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    /** Version. */
    public int a;
    /** Priority. */
    public int b;
    /** Interval in ms. */
    public long c;
    /** Fastest interval in ms. */
    public long d;
    /** Whether the fastest interval was set explicitly. */
    public boolean e;
    /** Expiration time in ms. */
    public long f;
    /** Number of updates. */
    public int g;
    /** Smallest displacement in metres. */
    public float h;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationRequest)) {
            return false;
        }
        LocationRequest r = (LocationRequest) o;
        return r.a == this.a && r.b == this.b && r.c == this.c && r.d == this.d && r.e == this.e && r.f == this.f && r.g == this.g && r.h == this.h;
    }

    @Override
    public int hashCode() {
        return (int) (this.b * 31 + this.c);
    }
}
