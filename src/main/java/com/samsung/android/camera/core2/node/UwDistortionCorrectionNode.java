/*
 * Runs a distortion-correction engine over still pictures and writes the result back into the same
 * buffer. It uses faces, crop region, zoom ratio and physical camera id from the capture result,
 * plus the active array, field of view and calibration from CamCapability. The engine is started
 * in onInitialized and released in onDeinitialized. processPicture returns the picture untouched
 * when the engine is not started or the image lacks size or stride information. Input and output
 * arrays are kept between pictures and set bit 1 in the bundle's processed-option value after
 * correction.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.sec.android.vsw.uwdistortioncorrection.solution.UWDistortionCorrectionEngine;

import java.util.Map;
import java.util.Optional;

public class UwDistortionCorrectionNode extends Node {
    private static final CLog.Tag UW_DISTORTION_CORRECTION_TAG =
            new CLog.Tag(UwDistortionCorrectionNode.class.getSimpleName());

    private final Context mContext;

    /**
     * True from engine init until engine release; it is changed only in synchronized methods.
     */
    private boolean mInit;

    private byte[] mBuffer;

    private byte[] mOutBuffer;

    /**
     * Can be replaced by reconfigure or by a capability carried in a picture's ExtraBundle.
     */
    private CamCapability mCapability;

    public interface NodeCallback {
        void onError(int error);
    }

    public UwDistortionCorrectionNode(CamCapability capability, Context context, NodeCallback callback) {
        super(2600100, UW_DISTORTION_CORRECTION_TAG, false);
        mContext = context;
        mCapability = capability;
    }

    /**
     * Reconfigure parameters
     *
     * @param capability A latest {@link CamCapability} to reconfigure UW Distortion Correction Node
     */
    public void reconfigure(CamCapability capability) {
        this.mCapability = capability;
    }

    @Override
    synchronized public ImageBuffer processPicture(ImageBuffer imageBuffer, ExtraBundle extraBundle) {
        CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture E");
        Size mSize = imageBuffer.getImageInfo().getSize();
        ImageInfo.StrideInfo mStrideInfo = imageBuffer.getImageInfo().getStrideInfo();
        if (!mInit || mSize == null || mStrideInfo == null) {
            CLog.w(UW_DISTORTION_CORRECTION_TAG, "processPicture - need Initialize");
            CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture X");
            return imageBuffer;
        }
        CaptureResult captureResult = imageBuffer.getImageInfo().getCaptureResult();

        if (extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY) != null) {
            // The bundle's capability replaces the field, so later pictures without one keep using
            // it.
            mCapability = extraBundle.get(ExtraBundle.INFO_CAMCAPABILITY);
        }

        // Both arrays match the whole buffer capacity, padding included, and are reallocated only
        // when that capacity changes.
        if (mBuffer == null || mBuffer.length != imageBuffer.capacity()) {
            mBuffer = new byte[imageBuffer.capacity()];
        }
        if (mOutBuffer == null || mOutBuffer.length != imageBuffer.capacity()) {
            mOutBuffer = new byte[imageBuffer.capacity()];
        }
        imageBuffer.get(mBuffer);
        // Rewinds after the copy so the later put writes from the start of the buffer.
        imageBuffer.rewind();

        Face[] faceRect = SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES);
        Integer sensorStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
        // The active array depends on the sensor stream type reported for this picture.
        Rect activeArraySize = mCapability.getSensorInfoActiveArraySize(sensorStreamType);
        Rect cropRegion = SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION);
        // Falls back to 0f when the result has no zoom ratio.
        float zoomRatio =
                Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_ZOOM_RATIO)).orElse(0f);

        String cameraId =
                SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
        float fov = mCapability.getSamsungLensInfoFoV(cameraId);

        CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture - cameraId : " + cameraId +
                ", zoomRatio : " + zoomRatio + ", fov : " + fov + ", activeArraySize : " + activeArraySize);

        // The field of view is truncated to an int, so 120.7 is passed as 120.
        UWDistortionCorrectionEngine.setImgInfo(
                mStrideInfo.getRowStride(), mStrideInfo.getHeightSlice(),
                mSize.getWidth(), mSize.getHeight(), activeArraySize.width(), activeArraySize.height(),
                (int) fov, zoomRatio);
        // The face count is 0 when the result has no faces, and 60 is passed through as is.
        UWDistortionCorrectionEngine.setFaceInfo(faceRect, faceRect != null ? faceRect.length : 0,
                activeArraySize, cropRegion, 60);
        UWDistortionCorrectionEngine.DistortionCorrection(mBuffer, mOutBuffer,
                mCapability.getSamsung23LogicalMultiCameraDualCalibration(),
                0);
        // The corrected output overwrites the original picture in place, and the rewind leaves the
        // position at 0 for the next reader.
        imageBuffer.put(mOutBuffer);
        imageBuffer.rewind();

        // Mark the picture as distortion-corrected
        int option = Optional.ofNullable(extraBundle.get(ExtraBundle.INFO_PROCESSED_OPTION)).orElse(0);
        // The OR keeps any bits already set, so an existing option of 4 becomes 5.
        extraBundle.put(ExtraBundle.INFO_PROCESSED_OPTION, option | 1);

        CLog.i(UW_DISTORTION_CORRECTION_TAG, "processPicture X");
        return imageBuffer;
    }

    @Override
    synchronized protected void onDeinitialized() {
        super.onDeinitialized();

        // The engine is released only if it was started, so repeated deinitialization does not
        // release it twice.
        if (mInit) {
            UWDistortionCorrectionEngine.release();
            mInit = false;
        }
        // Dropping the arrays forces fresh allocation on the next picture after re-initialization.
        mBuffer = null;
        mOutBuffer = null;
    }

    @Override
    synchronized protected void onInitialized(Map<NativeNode.Command<?>, Object[]> argumentMap) {
        // The engine is started once per init/deinit cycle, and before the superclass handles the
        // arguments.
        if (!mInit) {
            UWDistortionCorrectionEngine.init(mContext);
            mInit = true;
        }
        super.onInitialized(argumentMap);
    }
}
