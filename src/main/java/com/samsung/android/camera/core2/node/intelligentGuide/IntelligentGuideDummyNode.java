/*
 * Placeholder intelligent-guide node with id -1 and no native part. It ignores capture results
 * without a trace, and orientation changes only produce the dummy-call log message.
 */
package com.samsung.android.camera.core2.node.intelligentGuide;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.util.CLog;

public class IntelligentGuideDummyNode extends IntelligentGuideNodeBase {
    private static final CLog.Tag INTELLIGENT_GUIDE_DUMMY_TAG =
            new CLog.Tag(IntelligentGuideDummyNode.class.getSimpleName());

    public IntelligentGuideDummyNode() {
        // False for hasNativeNode declares that this node has no native counterpart.
        super(-1, INTELLIGENT_GUIDE_DUMMY_TAG, false);
    }

    @Override
    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {

    }

    @Override
    public void setDeviceOrientation(int orientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

}
