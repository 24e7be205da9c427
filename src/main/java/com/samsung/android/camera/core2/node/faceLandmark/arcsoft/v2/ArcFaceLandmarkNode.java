/*
 * Extends the ArcSoft face-landmark base node with two native commands. On initialization it
 * registers a point-data native callback and tells the native library which face-detection
 * solution the device config names. It does this before the base class initializes. For each
 * capture result it sends the detected face bounds, the scaler crop region and the sensor active
 * array to the native side. The face-detect mode is read from the base class's latest repeating
 * result, not from the result passed in, and no face info is sent when detection is off.
 */
package com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v2;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.arcsoft.ArcFaceLandmarkNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;

import java.util.Map;
import java.util.Objects;

public class ArcFaceLandmarkNode extends ArcFaceLandmarkNodeBase {
    private static final CLog.Tag ARC_FACE_LANDMARK_V2_TAG = new CLog.Tag("V2/" + ArcFaceLandmarkNode.class.getSimpleName());

    /**
     * Carries one Integer, the id of the solution type chosen in setFDSolutionType.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_FD_SOLUTION_TYPE
            = new NativeNode.Command<Void>(106, Integer.class) {
    };
    /**
     * Carries the face bounds array, then the scaler crop region, then the active array rectangle,
     * in the order nativeCall passes them below.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_PREVIEW_FACE_INFO
            = new NativeNode.Command<Void>(107, Rect[].class, Rect.class, Rect.class) {
    };

    public ArcFaceLandmarkNode(FaceLandmarkNodeBase.FaceLandmarkInitParam faceLandmarkInitParam, FaceLandmarkNodeBase.NodeCallback nodeCallback) {
        super(210200, ARC_FACE_LANDMARK_V2_TAG, faceLandmarkInitParam, nodeCallback);
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // The callback and the solution type are set before the base class's initialization runs.
        setNativeCallback(mArcFaceIdPointDataNativeCallback);
        setFDSolutionType();
        super.onInitialized(initParams);
    }

    @Override
    protected void setFaceInfo(CaptureResult captureResult) {
        if (captureResult == null) {
            CLog.w(getNodeTag(), "setFaceInfo: captureResult is null");
            return;
        }
        // The mode is taken from mLatestRepeatingCaptureResult rather than captureResult, and a
        // missing key counts the same as OFF.
        Integer fdMode = mLatestRepeatingCaptureResult.get(CaptureResult.STATISTICS_FACE_DETECT_MODE);
        if (fdMode == null || Objects.equals(fdMode, CaptureResult.STATISTICS_FACE_DETECT_MODE_OFF)) {
            return;
        }

        Face[] fd = captureResult.get(CaptureResult.STATISTICS_FACES);
        CLog.v(getNodeTag(), "setFaceInfo: face num=" + (fd != null ? fd.length : 0));

        if (fd != null) {
            Integer streamType = null;
            // streamType stays null unless sensor cropping is available, and that null is passed
            // as is to getSensorInfoActiveArraySize.
            if (mSensorCropAvailable) {
                streamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
            }

            Rect origRect = mCamCapability.getSensorInfoActiveArraySize(streamType);
            Rect[] fdDetectRect = new Rect[fd.length];
            Rect scalerRect = captureResult.get(CaptureResult.SCALER_CROP_REGION);

            // Only each face's bounds are kept; an empty face array still leads to a native call
            // with a zero-length rectangle array, while a null array leads to no call.
            for (int i = 0, len = fdDetectRect.length; i < len; i++) {
                fdDetectRect[i] = fd[i].getBounds();
            }
            nativeCall(NATIVE_COMMAND_SET_PREVIEW_FACE_INFO, fdDetectRect, scalerRect, origRect);
        }
    }

    private void setFDSolutionType() {
        String solution = FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_VISION_CONFIG_FACE_DETECTOR_SOLUTION");
        // Only the exact strings SW, HW and BOTH map to a known type; any other value, including
        // different letter case, becomes UNKNOWN.
        switch (solution) {
            case "SW":
                mFDSolutionType = FaceDetectionType.SW;
                break;
            case "HW":
                mFDSolutionType = FaceDetectionType.HW;
                break;
            case "BOTH":
                mFDSolutionType = FaceDetectionType.BOTH;
                break;
            default:
                mFDSolutionType = FaceDetectionType.UNKNOWN;
                break;
        }

        CLog.i(getNodeTag(), "setFDSolutionType " + mFDSolutionType.getId());
        // UNKNOWN is logged but its id is never sent to the native side.
        if (mFDSolutionType != FaceDetectionType.UNKNOWN) {
            tryNativeCall(NATIVE_COMMAND_SET_FD_SOLUTION_TYPE, mFDSolutionType.getId());
        }
    }
}
