package com.samsung.android.camerasdkservice.common;

import android.graphics.Rect;

import com.samsung.android.camera.core2.util.ImageBuffer;

/**
 * Results the service's nodes and processors hand back to the client they serve.
 */
public interface ISCameraStubInternalCb {
    /**
     * The buffer holds the finished picture and is only valid during this call.
     */
    void onProcessCompleted(ImageBuffer imageBuffer);

    void onError(int errorCode, String message);

    /**
     * palm is null when the frame has no palm.
     */
    void onPalmDetected(Rect palm);

    /**
     * data is the mask of the picture, or null when segmentation failed.
     */
    void onHumanSegmentation(byte[] data);
}
