/*
 * Provides an MfHdr node that adds no behaviour of its own, built with id -1 and no native node.
 */
package com.samsung.android.camera.core2.node.mfhdr;

import com.samsung.android.camera.core2.util.CLog;

public class MfHdrDummyNode extends MfHdrNodeBase {
    private static final CLog.Tag MFHDR_DUMMY_TAG = new CLog.Tag(MfHdrDummyNode.class.getSimpleName());

    public MfHdrDummyNode() {
        super(-1, MFHDR_DUMMY_TAG, false);
    }
}
