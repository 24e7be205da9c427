/*
 * Runs a native face-undistortion pass in place on NV21 or YUV_420_888 captures. processPicture
 * maps the JPEG orientation to the engine's orientation code and copies the image into a reusable
 * byte array. It passes that array to SelfieCorrectionEngine with calibration data, active array,
 * crop region, faces and field of view, then writes the result back into the same ImageBuffer. The
 * static engine is sized to one picture: it is reinitialized when size or buffer length changes
 * and released in onDeinitialized, with mInit recording whether a release is owed.
 */
package com.samsung.android.camera.core2.node;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.sec.android.hq.vsw.selfiecorrection.solution.SelfieCorrectionEngine;

import java.util.Map;

public class SecSelfieCorrectionNode extends Node {

    private static final CLog.Tag SEC_SELFIE_CORRECTION_TAG =
            new CLog.Tag(SecSelfieCorrectionNode.class.getSimpleName());

    private CamCapability mCamCapability;
    /**
     * Reusable copy of the image, sized to the NV21 length including stride padding; replaced
     * whenever size or length changes.
     */
    private byte[] mPictureBuffer;
    private Size mPictureSize;
    private int mBufferLength;
    /**
     * True while the static engine holds an InitNative allocation that still needs ReleaseNative.
     */
    private boolean mInit;
    private Context mContext;

    public interface NodeCallback {
        /**
         * Callback function to notify to caller that processing failed.
         *
         * @param error The error code.
         */
        void onError(int error);
    }

    public SecSelfieCorrectionNode(CamCapability camCapability,
                       NodeCallback callback,
                       Context context) {
        super(310, SEC_SELFIE_CORRECTION_TAG, false);
        mCamCapability = camCapability;
        mContext = context;
    }

    /**
     * reconfigure all available camera info
     *
     * @param camCapability The CamCapability
     */
    public void reconfigure(CamCapability camCapability) {
        mCamCapability = camCapability;
    }

    /**
     * Process the YUV image buffer
     *
     * @param imageBuffer The result of camera capture data
     * @param bundle      The ExtraBundle that is result of captured data
     * @return The ImageBuffer that is result of process result
     */
    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer imageBuffer,
                                                   ExtraBundle bundle) {
        CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture E");

        final int format = imageBuffer.getImageInfo().getFormat();
        Size pictureSize = imageBuffer.getImageInfo().getSize();

        Integer orientation = SemCaptureResult.get(imageBuffer.getImageInfo().getCaptureResult(),
                CaptureResult.JPEG_ORIENTATION);
        if (orientation == null) {
            orientation = 0;
        }
        // The default 1 also covers values outside the four cases, e.g. 45 maps to 1 just like 0;
        // 90 maps to 0, 180 to 3 and 270 to 2.
        int captureOrientation = 1;
        switch (orientation) {
            case 0:
                captureOrientation = 1;
                break;
            case 90:
                captureOrientation = 0;
                break;
            case 180:
                captureOrientation = 3;
                break;
            case 270:
                captureOrientation = 2;
                break;
        }

        CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture - captureOrientation : " + captureOrientation +
                ", size : " + pictureSize + ",stride : " + imageBuffer.getImageInfo().getStrideInfo().getRowStride()
                + ", height slice : " + imageBuffer.getImageInfo().getStrideInfo().getHeightSlice());

        // Includes stride and slice padding, so two pictures of the same size but different
        // strides still trigger reallocation and engine re-init.
        int bufferSize = ImageUtils.getNV21BufferSize(pictureSize, imageBuffer.getImageInfo().getStrideInfo());
        // Release comes before the new InitNative so the engine is not initialized twice; e.g.
        // switching from 4000x3000 to 3000x3000 releases it and re-inits with 3000x3000, even for
        // a format rejected below.
        if (mPictureSize == null ||
                !mPictureSize.equals(pictureSize) ||
                bufferSize != mBufferLength || mPictureBuffer == null) {
            CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture - allocate : " + bufferSize);
            mPictureSize = pictureSize;
            mBufferLength = bufferSize;
            mPictureBuffer = new byte[bufferSize];

            if(mInit) {
                SelfieCorrectionEngine.ReleaseNative();
            }
            SelfieCorrectionEngine.InitNative(mPictureSize.getWidth(), mPictureSize.getHeight());
            SelfieCorrectionEngine.setContext(mContext);
            mInit = true;
        }

        if (format == ImageFormat.YUV_420_888 || format == ImageFormat.NV21) {
            TotalCaptureResult captureResult = imageBuffer.getImageInfo().getCaptureResult();
            Integer sensorType = null;
            // Without the sensor crop capability sensorType stays null and is passed as null to
            // getSensorInfoActiveArraySize.
            if(mCamCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
            }
            String runningCameraId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
            float fov = mCamCapability.getSamsungLensInfoFoV(runningCameraId);

            // Copies the image bytes into the array; rewind resets the position so the later put
            // writes from the start.
            imageBuffer.get(mPictureBuffer);
            imageBuffer.rewind();

            CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture -  cameraId : " + runningCameraId + ", fov : " + fov);
            // The engine edits mPictureBuffer in place; fov is truncated to an int, e.g. 78.6
            // becomes 78.
            SelfieCorrectionEngine.RunFaceUndistortionWithPadding(mPictureBuffer,
                    mCamCapability.getSamsung23LogicalMultiCameraDualCalibration(),
                    mPictureSize.getWidth(),
                    mPictureSize.getHeight(),
                    imageBuffer.getImageInfo().getStrideInfo().getRowStride(),
                    imageBuffer.getImageInfo().getStrideInfo().getHeightSlice(),
                    captureOrientation,
                    mCamCapability.getSensorInfoActiveArraySize(sensorType),
                    SemCaptureResult.get(captureResult, CaptureResult.SCALER_CROP_REGION),
                    SemCaptureResult.get(captureResult, CaptureResult.STATISTICS_FACES),
                    (int) fov
            );
            // Writing back over the input and rewinding lets the next node read the corrected
            // image from byte 0.
            imageBuffer.put(mPictureBuffer);
            imageBuffer.rewind();
        } else {
            CLog.e(SEC_SELFIE_CORRECTION_TAG, "process fail - unsupported format = " + format);
        }
        CLog.i(SEC_SELFIE_CORRECTION_TAG, "processPicture X");
        return imageBuffer;
    }

    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> onInitializingResult) {
        super.onInitialized(onInitializingResult);
    }

    @Override
    protected synchronized void onDeinitialized() {
        super.onDeinitialized();
        // mInit is reset here, so a later capture after deinitialization calls only
        // InitNative, without another ReleaseNative.
        if(mInit) {
            SelfieCorrectionEngine.ReleaseNative();
            mInit = false;
        }
        if (mPictureBuffer != null) {
            mPictureBuffer = null;
        }
        // Clearing the size forces the next capture to allocate a new array and call InitNative
        // again.
        mPictureSize = null;
    }
}
