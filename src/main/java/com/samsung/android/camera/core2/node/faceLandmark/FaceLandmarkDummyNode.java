/*
 * Stands in for a face landmark node with no native side: each getter logs its name through
 * printDummyMethodCallingMessage and returns -1 (or -1L), and each setter except
 * setLatestRepeatingCaptureResult only logs and discards its argument.
 */
package com.samsung.android.camera.core2.node.faceLandmark;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.camera.core2.util.CLog;

public class FaceLandmarkDummyNode extends FaceLandmarkNodeBase {
    private static final CLog.Tag FACE_LANDMARK_DUMMY_TAG = new CLog.Tag(FaceLandmarkDummyNode.class.getSimpleName());

    public FaceLandmarkDummyNode() {
        // Passes -1 as node id and false for the native-node flag, so no native library is
        // involved.
        super(-1, FACE_LANDMARK_DUMMY_TAG, false);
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
    public int getFaceLandmarkMode() {
        printDummyMethodCallingMessage("getFaceLandmarkMode");
        return -1;
    }

    @Override
    public void setFaceLandmarkMode(int faceMode) {
        printDummyMethodCallingMessage("setFaceLandmarkMode");
    }

    @Override
    public int getFaceLandmarkType() {
        printDummyMethodCallingMessage("getFaceLandmarkType");
        return -1;
    }

    @Override
    public void setFaceLandmarkType(int type) {
        printDummyMethodCallingMessage("setFaceLandmarkType");
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        return -1L;
    }

    @Override
    public void setInterval(long timeInterval) {
        printDummyMethodCallingMessage("setInterval");
    }

    /**
     * Unlike the other methods, the capture result is ignored without any log message.
     */
    @Override
    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {
    }
}
