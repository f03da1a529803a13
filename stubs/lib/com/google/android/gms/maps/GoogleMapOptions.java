/*
 * Stand-in for the maps library's GoogleMapOptions (not served): the eleven values its parcel
 * creator reads and writes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private final int version;
    private final byte zOrderOnTop;
    private final byte useViewLifecycle;
    private final int mapType;
    private final CameraPosition camera;
    private final byte zoomControls;
    private final byte compass;
    private final byte scrollGestures;
    private final byte zoomGestures;
    private final byte tiltGestures;
    private final byte rotateGestures;

    public GoogleMapOptions(int version, byte zOrderOnTop, byte useViewLifecycle, int mapType, CameraPosition camera, byte zoomControls,
            byte compass, byte scrollGestures, byte zoomGestures, byte tiltGestures, byte rotateGestures) {
        this.version = version;
        this.zOrderOnTop = zOrderOnTop;
        this.useViewLifecycle = useViewLifecycle;
        this.mapType = mapType;
        this.camera = camera;
        this.zoomControls = zoomControls;
        this.compass = compass;
        this.scrollGestures = scrollGestures;
        this.zoomGestures = zoomGestures;
        this.tiltGestures = tiltGestures;
        this.rotateGestures = rotateGestures;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Returns the stored byte as is; the maps library's getZOrderOnTop returns a Boolean decoded
     * from that byte.
     */
    public byte getZOrderOnTop() {
        return this.zOrderOnTop;
    }

    public byte getUseViewLifecycle() {
        return this.useViewLifecycle;
    }

    public byte getZoomControls() {
        return this.zoomControls;
    }

    public byte getCompass() {
        return this.compass;
    }

    public byte getScrollGestures() {
        return this.scrollGestures;
    }

    public byte getZoomGestures() {
        return this.zoomGestures;
    }

    public byte getTiltGestures() {
        return this.tiltGestures;
    }

    public byte getRotateGestures() {
        return this.rotateGestures;
    }

    public int getMapType() {
        return this.mapType;
    }

    public CameraPosition getCamera() {
        return this.camera;
    }
}
