/*
 * Turns the server's status strings into three states, and never throws on bad input.
 */
package com.zalsavel.mangarock.android.lib.model;

import java.util.Locale;

/**
 * State of a source on the server; MangaSource stores it by name.
 */
public enum MangaSourceStatus {
    ENABLED, DISABLED, REMOVED;

    /**
     * The server's name in any case; a missing status means ENABLED and an unknown one DISABLED.
     */
    public static MangaSourceStatus parse(String status) {
        if (status == null) {
            return ENABLED;
        }
        try {
            // Locale.US keeps the upper-casing the same whatever the device language is. Example:
            // "Removed" gives REMOVED, and "paused" gives DISABLED.
            return valueOf(status.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return DISABLED;
        }
    }
}
