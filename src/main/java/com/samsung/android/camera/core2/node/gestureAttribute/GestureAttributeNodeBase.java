/*
 * Declares what every gesture attribute node provides: error codes, gesture mode ids, a result
 * callback, and accessors for orientation, mode and interval that the real and dummy nodes
 * implement.
 */
package com.samsung.android.camera.core2.node.gestureAttribute;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

public abstract class GestureAttributeNodeBase extends Node {

    /* error */
    public static final int GESTURE_DETECTION_ERROR_ENGINE_FAIL = -1;
    /**
     * Error codes are negative and mode ids run from 1 to 5, so the two sets never share a value.
     */
    public static final int GESTURE_DETECTION_ERROR_UNRECOGNIZED_MODE = -2;
    public static final int GESTURE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER = -3;

    /* the gesture mode */
    public static final int GESTURE_MODE_THUMB_UP = 1;
    public static final int GESTURE_MODE_VICTORY = 2;
    public static final int GESTURE_MODE_FIST = 3;
    public static final int GESTURE_MODE_POINTER = 4;
    public static final int GESTURE_MODE_FINGER_HEART = 5;

    public GestureAttributeNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * The v1 node declares its own NodeCallback with the same methods, which hides this one inside
     * that class.
     */
    public interface NodeCallback {
        void onGestureDetected(byte[] gestureResultData);
        void onError(int err);
    }

    public abstract int getDeviceOrientation();
    public abstract void setDeviceOrientation(int orientation);

    public abstract int getGestureAttributeMode();
    public abstract void setGestureAttributeMode(int mode);

    public abstract long getInterval();
    public abstract void setInterval(long interval);
}
