/*
 * Keeps one caller-supplied callback, replaced on each setCallback call, whose single method
 * receives a byte array; the constructor passes fixed values to the superclass.
 */
package com.samsung.android.sdk.camera.engines;

public class SHumanSegmentationEngine extends SEngine {

    private HumanSegCallback mClientCallback;

    public void setCallback(HumanSegCallback cb) {
        mClientCallback = cb;
    }

    public SHumanSegmentationEngine() {
      super(1, 1);
    }

    public interface HumanSegCallback{
        void onHumanSegmentData(byte[] humanSegmentData);
    }
}
