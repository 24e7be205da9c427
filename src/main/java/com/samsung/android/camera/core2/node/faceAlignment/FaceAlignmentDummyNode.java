package com.samsung.android.camera.core2.node.faceAlignment;

import com.samsung.android.camera.core2.util.CLog;

public class FaceAlignmentDummyNode extends FaceAlignmentNodeBase {
    private static final CLog.Tag FACE_ALIGNMENT_DUMMY_TAG = new CLog.Tag(FaceAlignmentDummyNode.class.getSimpleName());

    public FaceAlignmentDummyNode() {
        // Passes -1 as the node id and false for hasNativeNode, so this node issues no native
        // commands.
        super(-1, FACE_ALIGNMENT_DUMMY_TAG, false);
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
    public int getFaceAlignmentType() {
        printDummyMethodCallingMessage("getFaceAlignmentType");
        // -1 matches neither FACE_ALIGNMENT_TYPE_2D (0) nor FACE_ALIGNMENT_TYPE_3D (1).
        return -1;
    }

    @Override
    public void setFaceAlignmentType(int faceAlignmentType) {
        printDummyMethodCallingMessage("setFaceAlignmentType");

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
