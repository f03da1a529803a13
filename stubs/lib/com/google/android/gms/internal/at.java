/*
 * Stand-in for an internal data type of the play-services library (not served); CallbackAdapter
 * only names it as a callback parameter.
 */
package com.google.android.gms.internal;

public final class at {
}
