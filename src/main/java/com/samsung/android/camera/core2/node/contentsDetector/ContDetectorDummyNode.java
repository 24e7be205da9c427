package com.samsung.android.camera.core2.node.contentsDetector;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Dummy {@link ContDetectorNodeBase} which has no contents detector.
 * @hide
 */
public class ContDetectorDummyNode extends ContDetectorNodeBase {
    private static final CLog.Tag CONTDETECTOR_DUMMY_TAG =
            new CLog.Tag(ContDetectorDummyNode.class.getSimpleName());

    public ContDetectorDummyNode() {
        // Node id -1 with no native node, so this node never reaches native code and only stands
        // in when no contents detector exists.
        super(-1, CONTDETECTOR_DUMMY_TAG, false);
    }

}
