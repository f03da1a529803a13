/*
 * Stand-in for an internal value of the play-services library (not served): a version, a string,
 * two string lists and a flag, read back by ParcelableValueCreator.
 */
package com.google.android.gms.internal;

import java.util.List;

public final class eb {
    private final int version;
    private final String name;
    private final List<String> dataParts;
    private final List<String> matchServices;
    private final boolean result;

    public eb(int version, String name, List<String> dataParts, List<String> matchServices, boolean result) {
        this.version = version;
        this.name = name;
        this.dataParts = dataParts;
        this.matchServices = matchServices;
        this.result = result;
    }

    public int getVersion() {
        return this.version;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getDataParts() {
        return this.dataParts;
    }

    public List<String> getMatchServices() {
        return this.matchServices;
    }

    public boolean getResult() {
        return this.result;
    }
}
