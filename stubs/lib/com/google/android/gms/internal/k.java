/*
 * Stand-in for the play-services library's internal data holder (not served); CallbackAdapter only
 * names it as a callback parameter.
 */
package com.google.android.gms.internal;

public final class k {
}
