package com.samsung.android.camera.core2.node.hifills;

import com.samsung.android.camera.core2.util.CLog;

/**
 * A dummy HiFi LLS node for use cases where HiFi LLS is not supported.
 */
public class HifiLlsDummyNode extends HifiLlsNodeBase {

    private static final CLog.Tag HIFILLS_DUMMY_TAG = new CLog.Tag(HifiLlsDummyNode.class.getSimpleName());

    public HifiLlsDummyNode() {
        // Id -1 with no native node marks this as a placeholder.
        super(-1, HIFILLS_DUMMY_TAG, false);
    }
}
