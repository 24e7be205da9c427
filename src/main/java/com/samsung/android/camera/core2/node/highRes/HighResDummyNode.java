/*
 * Concrete high-res node with node id -1, its class name as log tag and no native node; it adds no
 * behaviour of its own.
 */
package com.samsung.android.camera.core2.node.highRes;

import com.samsung.android.camera.core2.util.CLog;

public class HighResDummyNode extends HighResNodeBase {
    private static final CLog.Tag HIGHRES_DUMMY_TAG = new CLog.Tag(HighResDummyNode.class.getSimpleName());

    public HighResDummyNode() {
        super(-1, HIGHRES_DUMMY_TAG, false);
    }
}
