/*
 * Stand-in for the legacy AdMob SDK's banner size (not served): only the smart banner, which the
 * stand-in AdView takes and ignores.
 */
package com.google.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
