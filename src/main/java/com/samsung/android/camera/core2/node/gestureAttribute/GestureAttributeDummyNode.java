/*
 * Stands in for a gesture attribute node. Each getter only logs the call and returns -1, and each
 * setter only logs it, so no state is kept.
 */
package com.samsung.android.camera.core2.node.gestureAttribute;

import com.samsung.android.camera.core2.util.CLog;

public class GestureAttributeDummyNode extends GestureAttributeNodeBase {

    private static final CLog.Tag GESTURE_ATTRIBUTE_DUMMY_TAG = new CLog.Tag(GestureAttributeDummyNode.class.getSimpleName());

    /**
     * Passes id -1 and false for hasNativeNode, unlike the v1 node, which passes true.
     */
    public GestureAttributeDummyNode() {
        super(-1, GESTURE_ATTRIBUTE_DUMMY_TAG, false);
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // -1 is returned for orientation, mode and interval alike, a value none of the gesture
        // mode constants use.
        return -1;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getGestureAttributeMode() {
        printDummyMethodCallingMessage("getGestureAttributeMode");
        return -1;
    }

    @Override
    public void setGestureAttributeMode(int mode) {
        printDummyMethodCallingMessage("setGestureAttributeMode");
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        return -1;
    }

    @Override
    public void setInterval(long interval) {
        printDummyMethodCallingMessage("setInterval");
    }

}
