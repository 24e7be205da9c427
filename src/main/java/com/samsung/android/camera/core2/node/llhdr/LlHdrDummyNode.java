/*
 * Gives a low-light HDR node that has no native side: it passes id -1, its own log tag and false
 * to the base constructor.
 */
package com.samsung.android.camera.core2.node.llhdr;

import com.samsung.android.camera.core2.util.CLog;

/**
 * LlHdrNode placeholder without a native node.
 */
public class LlHdrDummyNode extends LlHdrNodeBase {
    private static final CLog.Tag LLHDR_DUMMY_TAG = new CLog.Tag(LlHdrDummyNode.class.getSimpleName());

    public LlHdrDummyNode() {
        super(-1, LLHDR_DUMMY_TAG, false);
    }
}
