/*
 * Stand-in for the vendor panorama engine's init parameters (com.samsung.android.panorama); see
 * Interface.
 */
package com.samsung.android.panorama;

public class InitParam {
    final int maxHorizontalRate;
    final int maxVerticalRate;
    final int previewWidth;
    final int previewHeight;
    final int horizontalScaleRate;
    final int verticalScaleRate;
    final float verticalViewAngle;
    final float horizontalViewAngle;

    /**
     * The frame count and the camera orientation are not needed here.
     */
    public InitParam(int maxFrameCount, int maxHorizontalRate, int maxVerticalRate, int previewWidth,
            int previewHeight, int cameraOrientation, int horizontalScaleRate, int verticalScaleRate,
            float verticalViewAngle, float horizontalViewAngle) {
        this.maxHorizontalRate = maxHorizontalRate;
        this.maxVerticalRate = maxVerticalRate;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.horizontalScaleRate = horizontalScaleRate;
        this.verticalScaleRate = verticalScaleRate;
        this.verticalViewAngle = verticalViewAngle;
        this.horizontalViewAngle = horizontalViewAngle;
    }
}
