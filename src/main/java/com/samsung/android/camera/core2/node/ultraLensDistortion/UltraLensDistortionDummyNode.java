/*
 * Ultra-wide lens distortion node with no native side: it passes id -1, its own log tag and false
 * to the base, and keeps the base's empty reconfigure.
 */
package com.samsung.android.camera.core2.node.ultraLensDistortion;

import com.samsung.android.camera.core2.util.CLog;

public class UltraLensDistortionDummyNode extends UltraLensDistortionNodeBase {
    private static final CLog.Tag ULTRA_LENS_DISTORTION_DUMMY_TAG = new CLog.Tag(
            UltraLensDistortionDummyNode.class.getSimpleName());

    public UltraLensDistortionDummyNode() {
        super(-1, ULTRA_LENS_DISTORTION_DUMMY_TAG, false);
    }
}
