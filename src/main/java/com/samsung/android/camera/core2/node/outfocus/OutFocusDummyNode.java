package com.samsung.android.camera.core2.node.outfocus;

import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.util.CLog;

public abstract class OutFocusDummyNode extends OutFocusNodeBase {
    private static final CLog.Tag OUTFOCUS_DUMMY_TAG = new CLog.Tag(OutFocusDummyNode.class.getSimpleName());

    /**
     * Neither argument is used; the base receives id -1, this class's tag and false for
     * hasNativeNode, so no native side is tied to this node.
     */
    public OutFocusDummyNode(DepthOutFocusInitParam depthOutFocusInitParam, NodeCallback callback) {
        super(-1, OUTFOCUS_DUMMY_TAG, false);
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // Callers get -1 here and from prepareTakePicture, and null from getPictureSize and
        // getSefData, so they must handle those values rather than real results.
        return -1;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public Size getPictureSize() {
        printDummyMethodCallingMessage("getPictureSize");
        return null;
    }

    @Override
    public byte[] getSefData(int index) {
        printDummyMethodCallingMessage("getSefData");
        return null;
    }

    @Override
    public int prepareTakePicture(int cameraId, CaptureResult captureResult, boolean isFlip) {
        printDummyMethodCallingMessage("prepareTakePicture");
        return -1;
    }

    @Override
    public void setLensMoving(boolean lensMoving) {
        printDummyMethodCallingMessage("setLensMoving");
    }

    @Override
    public void setSefData(byte[] sefData, int dataIndex) {
        printDummyMethodCallingMessage("setSefData");
    }
}
