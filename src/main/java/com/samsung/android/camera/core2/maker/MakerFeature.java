/*
 * Shared integer constants for recording pre-allocation, animated-GIF bursts and high-speed frame
 * rates.
 */
package com.samsung.android.camera.core2.maker;

public interface MakerFeature {
    int RECORD_PRE_ALLOC_BUFFER_WIDTH = 7 * 1000;
    int RECORD_PRE_ALLOC_TIMEOUT_S = 5; //[s]

    int AGIF_BURST_PICTURE_MAX_COUNT = 30;
    int AGIF_IMAGE_WIDTH = 640;

    int HIGH_SPEED_MIN_RECORDING_FPS = 120;
    int HIGH_SPEED_PREVIEW_FPS = 60;
}
