/*
 * Defines a software ISP node with node id -1, the native-node flag off, and no init parameters or
 * callback.
 */
package com.samsung.android.camera.core2.node.swIsp;

import com.samsung.android.camera.core2.util.CLog;

public class SwIspDummyNode extends SwIspNodeBase {

    private static final CLog.Tag SWISP_DUMMY_TAG =
            new CLog.Tag(SwIspDummyNode.class.getSimpleName());

    public SwIspDummyNode() {
        super(-1, SWISP_DUMMY_TAG, false);
    }
}
