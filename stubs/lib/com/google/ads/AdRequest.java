/*
 * Stand-in for the legacy AdMob SDK's ad request (not served): an empty request that the
 * stand-in AdView takes and ignores.
 */
package com.google.ads;

public class AdRequest {
}
