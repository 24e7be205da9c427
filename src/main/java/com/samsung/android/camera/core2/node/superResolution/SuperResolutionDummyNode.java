/*
 * Defines a placeholder super-resolution node that passes an id of -1 and no native node to the
 * shared base constructor.
 */
package com.samsung.android.camera.core2.node.superResolution;

import com.samsung.android.camera.core2.util.CLog;

public class SuperResolutionDummyNode extends SuperResolutionNodeBase {
    private static final CLog.Tag SUPER_RESOLUTION_DUMMY_TAG = new CLog.Tag(SuperResolutionDummyNode.class.getSimpleName());

    public SuperResolutionDummyNode() {
        super(-1, SUPER_RESOLUTION_DUMMY_TAG, false);
    }
}
