/*
 * Stands in for a super night node, with id -1 and no native node, adding nothing to the base.
 */
package com.samsung.android.camera.core2.node.superNight;

import com.samsung.android.camera.core2.util.CLog;

public class SuperNightDummyNode extends SuperNightNodeBase {
    private static final CLog.Tag SUPER_NIGHT_DUMMY_TAG = new CLog.Tag(SuperNightDummyNode.class.getSimpleName());

    public SuperNightDummyNode() {
        super(-1, SUPER_NIGHT_DUMMY_TAG, false);
    }
}
