/*
 * Provides a Local TM node that adds no behaviour of its own, built with node id -1 and no native
 * node.
 */
package com.samsung.android.camera.core2.node.localtm;

import com.samsung.android.camera.core2.util.CLog;

public class LocaltmDummyNode extends LocaltmNodeBase {
    private static final CLog.Tag LOCALTM_DUMMY_TAG = new CLog.Tag(LocaltmDummyNode.class.getSimpleName());

    public LocaltmDummyNode() {
        super(-1, LOCALTM_DUMMY_TAG, false);
    }
}
