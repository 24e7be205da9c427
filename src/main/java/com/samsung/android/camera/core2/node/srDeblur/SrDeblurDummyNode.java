package com.samsung.android.camera.core2.node.srDeblur;

import com.samsung.android.camera.core2.util.CLog;

/**
 * SR Deblur node without a native implementation.
 *
 */
public class SrDeblurDummyNode extends SrDeblurNodeBase {
    private static final CLog.Tag SRDEBLUR_DUMMY_TAG = new CLog.Tag(SrDeblurDummyNode.class.getSimpleName());

    /**
     * Constructs a dummy SrDeblur node.
     */
    public SrDeblurDummyNode() {
        // Id -1 and no native node, so this node never reaches a native implementation; the base
        // class adds no processing of its own.
        super(-1, SRDEBLUR_DUMMY_TAG, false);
    }
}
