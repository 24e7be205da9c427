/*
 * Placeholder HDR node that passes node id -1 and false for the base class's useNativeNode flag.
 */
package com.samsung.android.camera.core2.node.sshdr;

import com.samsung.android.camera.core2.util.CLog;

public class SsHdrDummyNode extends SsHdrNodeBase {
    private static final CLog.Tag SSHDR_DUMMY_TAG = new CLog.Tag(SsHdrDummyNode.class.getSimpleName());

    public SsHdrDummyNode() {
        super(-1, SSHDR_DUMMY_TAG, false);
    }
}
