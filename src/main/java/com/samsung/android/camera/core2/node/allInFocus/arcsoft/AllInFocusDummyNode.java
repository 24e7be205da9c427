/*
 * Declares an all-in-focus node that passes node id -1 to the base and false for the base's
 * native-node flag.
 */
package com.samsung.android.camera.core2.node.allInFocus.arcsoft;

import com.samsung.android.camera.core2.util.CLog;

public class AllInFocusDummyNode extends AllInFocusNodeBase {
    private static final CLog.Tag AIF_DUMMY_TAG = new CLog.Tag(AllInFocusDummyNode.class.getSimpleName());

    public AllInFocusDummyNode() {
        super(-1, AIF_DUMMY_TAG, false);
    }
}
