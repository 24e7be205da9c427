package com.samsung.android.camera.shadows;

import com.sec.android.vsw.uwdistortioncorrection.solution.UWDistortionCorrectionEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the vendor distortion-correction library behind UWDistortionCorrectionEngine: a
 * plain engine that corrects nothing, so the output frame is the input frame.
 */
@Implements(UWDistortionCorrectionEngine.class)
public class ShadowUWDistortionCorrectionEngine {

    @Implementation
    protected static void Init() {
    }

    @Implementation
    protected static void Release() {
    }

    @Implementation
    protected static void Process(byte[] bufNV21, byte[] outNV21, int[] inputSizeInfo, int nFaces, int[] faces,
            int[] activeArray, int[] cropRegion, float zoomRatio, int fov, byte[] calData, int[] featureConfig) {
        System.arraycopy(bufNV21, 0, outNV21, 0, Math.min(bufNV21.length, outNV21.length));
    }

    @Implementation
    protected static String GetLibVersion() {
        return "stand-in 1.0";
    }
}
