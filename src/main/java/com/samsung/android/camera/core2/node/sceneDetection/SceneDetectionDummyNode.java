/*
 * Implements the scene detection node contract with no detector behind it: each getter and setter
 * only logs through printDummyMethodCallingMessage, the getters return fixed neutral values, and
 * repeating capture results are ignored silently.
 */
package com.samsung.android.camera.core2.node.sceneDetection;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.util.CLog;

public class SceneDetectionDummyNode extends SceneDetectionNodeBase {

    private static final CLog.Tag SCENEDETECTION_DUMMY_TAG = new CLog.Tag(SceneDetectionDummyNode.class.getSimpleName());

    public SceneDetectionDummyNode() {
        // Node id -1 with useNativeNode false.
        super(-1, SCENEDETECTION_DUMMY_TAG, false);
    }

    /**
     * Ignores each result and, unlike the other overrides, does not log.
     */
    @Override
    public void onRepeatingCaptureResult(CaptureResult result, boolean isBackgroundPreviewRequest) {
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        return -1;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getSceneDetectMode() {
        printDummyMethodCallingMessage("getSceneDetectMode");
        // 0 equals SCENE_DETECTION_MODE_OFF.
        return 0;
    }

    @Override
    public int[] getSupportedSceneMode() {
        printDummyMethodCallingMessage("getSupportedSceneMode");
        // An empty array rather than null, whereas SribSceneDetectionNode returns null when it has
        // no categories.
        return new int[0];
    }

    @Override
    public void setSceneDetectMode(int mode) {
        printDummyMethodCallingMessage("setSceneDetectMode");
    }
}
