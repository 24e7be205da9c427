/*
 * Stand-in for the vendor panorama engine's capture parameters (com.samsung.android.panorama);
 * see Interface.
 */
package com.samsung.android.panorama;

public class CaptureParam {
    public int deviceOrientation;
    public boolean isMotionPanorama;

    public CaptureParam(int deviceOrientation, int captureMode, boolean isMotionPanorama) {
        this.deviceOrientation = deviceOrientation;
        this.isMotionPanorama = isMotionPanorama;
    }
}
