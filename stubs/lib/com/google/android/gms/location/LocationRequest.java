/*
 * Stand-in for the location library's LocationRequest (not served): the public fields its parcel
 * creator fills.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    /** Version. */
    public int version;
    /** Priority. */
    public int priority;
    /** Interval in ms. */
    public long interval;
    /** Fastest interval in ms. */
    public long fastestInterval;
    /** Whether the fastest interval was set explicitly. */
    public boolean explicitFastestInterval;
    /** Expiration time in ms. */
    public long expirationTime;
    /** Number of updates. */
    public int numUpdates;
    /** Smallest displacement in metres. */
    public float smallestDisplacement;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationRequest)) {
            return false;
        }
        LocationRequest r = (LocationRequest) o;
        return r.version == this.version && r.priority == this.priority && r.interval == this.interval && r.fastestInterval == this.fastestInterval && r.explicitFastestInterval == this.explicitFastestInterval && r.expirationTime == this.expirationTime && r.numUpdates == this.numUpdates && r.smallestDisplacement == this.smallestDisplacement;
    }

    @Override
    public int hashCode() {
        return (int) (this.priority * 31 + this.interval);
    }
}
