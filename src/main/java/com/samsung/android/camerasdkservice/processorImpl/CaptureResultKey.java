/*
 * Holds vendor-defined CaptureResult keys for reading dynamic-shot values from capture results.
 * Each key pairs a vendor tag name with a value type: three read Integer values and one reads a
 * Long.
 */
package com.samsung.android.camerasdkservice.processorImpl;

import android.hardware.camera2.CaptureResult;

public final class CaptureResultKey {

    /**
     * Private so the constant holder is never instantiated.
     */
    private CaptureResultKey() {
    }

    public static final CaptureResult.Key<Integer> RESULT_DYNAMIC_SHOT_CONDITION =
            new CaptureResult.Key<>("samsung.android.control.dynamicShotCondition",
                    Integer.class);

    public static final CaptureResult.Key<Integer> RESULT_DYNAMIC_SHOT_EXTRA_INFO =
            new CaptureResult.Key<>("samsung.android.control.dynamicShotExtraInfo",
                    Integer.class);

    public static final CaptureResult.Key<Integer> RESULT_DYNAMIC_SHOT_HINT =
            new CaptureResult.Key<>("samsung.android.control.dynamicShotHint",
                    Integer.class);

    public static final CaptureResult.Key<Long> RESULT_DYNAMIC_DEVICE_INFO =
            new CaptureResult.Key<>("samsung.android.control.dynamicShotDeviceInfo",
                    long.class);

}
