/*
 * Stands in for a star effect node: it uses id -1 and no native node, and ignores preview results
 * except for logging through an inherited helper.
 */
package com.samsung.android.camera.core2.node.starEffect;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.util.CLog;

public class StarEffectDummyNode extends StarEffectNodeBase {
    private static final CLog.Tag STAREFFECT_DUMMY_TAG = new CLog.Tag(StarEffectDummyNode.class.getSimpleName());

    public StarEffectDummyNode() {
        super(-1, STAREFFECT_DUMMY_TAG, false);
    }

    @Override
    public void onPreviewCaptureResult(CaptureResult captureResult) {
        // The capture result is dropped, so this node keeps no zoom or frame state.
        printDummyMethodCallingMessage("onPreviewCaptureResult");
    }
}
