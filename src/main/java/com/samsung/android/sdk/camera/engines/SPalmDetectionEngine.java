/*
 * Keeps one caller-supplied callback that takes an android.graphics.Rect, with setCallback
 * replacing it and getCllback returning it, and passes fixed values to the superclass.
 */
package com.samsung.android.sdk.camera.engines;

import android.graphics.Rect;

public class SPalmDetectionEngine extends SEngine {

    private PalmDetectionCallback mClientCallback;

    public void setCallback(PalmDetectionCallback cb) {
        mClientCallback = cb;
    }

    /**
     * Returns null until setCallback has been called, and afterwards returns whatever was passed
     * last, including null.
     */
    public PalmDetectionCallback getCllback(){
        return mClientCallback;
    }

    public SPalmDetectionEngine() {
        super(0, 0);
    }

    public interface PalmDetectionCallback{
        void onPalmDetected(Rect palmRect);
    }
}
