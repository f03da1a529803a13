/*
 * Stand-in for the location library's DetectedActivity (not served): the public fields its parcel
 * creator fills.
 */
package com.google.android.gms.location;

public final class DetectedActivity {
    /** Version. */
    public int version;
    /** Activity type. */
    public int type;
    /** Confidence, 0 to 100. */
    public int confidence;
}
