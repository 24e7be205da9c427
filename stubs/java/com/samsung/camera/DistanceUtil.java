/*
 * Stand-in for the vendor distance check (com.samsung.camera.DistanceUtil), which tells whether
 * the subject is too close to the lens. Here the subject is close when the lens is focused nearer
 * than 20 cm (5 diopters or more), or when autofocus has failed and the centre of the frame is
 * blurred: its mean horizontal luma gradient, over the middle half of the NV21 buffer (read as
 * packed, width by height), is under a threshold. The orientation and the depth info are not
 * needed for that.
 */
package com.samsung.camera;

import android.hardware.camera2.CaptureResult;

import java.nio.ByteBuffer;

public class DistanceUtil {
    private static final float SHORT_FOCUS_DISTANCE = 5.0f;
    private static final int BLUR_GRADIENT = 4;

    private DistanceUtil() {
    }

    public static boolean isShortDistance(ByteBuffer yuv, int format, int orientation, int width, int height,
            float focusDistance, int afState, int depthInfo) {
        if (focusDistance >= SHORT_FOCUS_DISTANCE) {
            return true;
        }
        if (afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED) {
            return false;
        }

        long gradient = 0;
        int count = 0;
        for (int y = height / 4; y < height * 3 / 4; y++) {
            for (int x = width / 4; x < width * 3 / 4; x++) {
                gradient += Math.abs((yuv.get(y * width + x + 1) & 0xFF) - (yuv.get(y * width + x) & 0xFF));
                count++;
            }
        }
        return count > 0 && gradient < (long) BLUR_GRADIENT * count;
    }
}
