package com.samsung.android.camera.core2.node.handGesture;

import com.samsung.android.camera.core2.util.CLog;

/**
 * A dummy hand gesture node for hand gesture use cases not supported.
 * It just prints out a message saying the method has been called but is not supported.
 */
public class HandGestureDummyNode extends HandGestureNodeBase {

    private static final CLog.Tag TAG = new CLog.Tag(HandGestureDummyNode.class.getSimpleName());

    public HandGestureDummyNode() {
        // Node id -1 and no native node mark this as a placeholder that never reaches native code.
        super(-1, TAG, false);
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // Returns -1 as a sentinel because no orientation is ever stored.
        return -1;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        // Returns -1 as a sentinel; the value passed to setInterval is discarded.
        return -1L;
    }

    @Override
    public void setInterval(long intervalMs) {
        printDummyMethodCallingMessage("setInterval");
    }
}
