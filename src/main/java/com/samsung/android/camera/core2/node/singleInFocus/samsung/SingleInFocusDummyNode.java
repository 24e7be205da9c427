/*
 * Stands in for a single-in-focus node when no backend is present. It passes id -1, its own tag
 * and false for the native-node flag to the base. Its initialize and deinitialize only hand their
 * own names to printDummyMethodCallingMessage.
 */
package com.samsung.android.camera.core2.node.singleInFocus.samsung;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Dummy SingleInFocusNode which would be used when no backend library(SingleInFocusNodeBase) is
 * included.
 *
 * @see SingleInFocusNodeBase
 */
public class SingleInFocusDummyNode extends SingleInFocusNodeBase {
    private static final CLog.Tag SINGLE_AIF_DUMMY_TAG = new CLog.Tag(SingleInFocusDummyNode.class
            .getSimpleName());

    public SingleInFocusDummyNode() {
        super(-1, SINGLE_AIF_DUMMY_TAG, false);
    }

    @Override
    public void initialize(boolean activate, boolean forceSync) {
        printDummyMethodCallingMessage("initialize");
    }

    @Override
    public void deinitialize() {
        printDummyMethodCallingMessage("deinitialize");
    }

}
