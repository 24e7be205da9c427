/*
 * Stands in as a face-recognition node that does no work: it is built with node id -1 and without
 * a SAM node, each abstract method only logs a dummy-call message, and getInterval reports -1 as
 * the interval.
 */
package com.samsung.android.camera.core2.node.faceRecognition;

import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.util.CLog;

public class FaceRecognitionDummyNode extends FaceRecognitionNodeBase {
    private static final CLog.Tag FACE_RECOGNITION_DUMMY_TAG = new CLog.Tag(FaceRecognitionDummyNode.class.getSimpleName());

    public FaceRecognitionDummyNode() {
        super(-1, FACE_RECOGNITION_DUMMY_TAG, false);
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        return -1L;
    }

    @Override
    public void setInterval(long time) {
        printDummyMethodCallingMessage("setInterval");
    }

    @Override
    public void requestFRFeatureData(FRFeatureDataRequest requestData) {
        printDummyMethodCallingMessage("requestFRFeatureData");
    }
}
