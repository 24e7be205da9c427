/*
 * Abstract base for star effect nodes that adds a hook for preview capture results to Node2, plus
 * a callback that reports how many lights were detected.
 */
package com.samsung.android.camera.core2.node.starEffect;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.node.Node2;
import com.samsung.android.camera.core2.util.CLog;

public abstract class StarEffectNodeBase extends Node2 {

    protected StarEffectNodeBase(int nodeId, CLog.Tag nodeTag, boolean useNativeNode) {
        super(nodeId, nodeTag, useNativeNode);
    }

    public abstract void onPreviewCaptureResult(CaptureResult captureResult);

    public interface NodeCallback {
        /**
         * Receives the light count that an implementation finds in a preview frame.
         */
        void onLightDetected(int numberOfLight);
    }
}
