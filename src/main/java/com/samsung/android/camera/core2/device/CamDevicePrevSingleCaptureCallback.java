/*
 * Handles results of one-shot preview requests and forwards them to an optional
 * PreviewStateCallback. It follows the repeating preview handler except that it sends no applied
 * notification, and sequence completion or abort is only logged, never reported as a removal.
 * Completed results still update the latest preview timestamp in CamDeviceImpl.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Objects;
import java.util.Optional;

/**
 * It has no applied flag, so every completed result goes straight to onPreviewCaptureResult.
 */
class CamDevicePrevSingleCaptureCallback extends CamDeviceCaptureCallback<
        CamDevice.PreviewStateCallback> {

    /**
     * Intentionally package-private i.e. do not use public modifier
     */
    CamDevicePrevSingleCaptureCallback(
            CamDeviceImpl camDeviceImpl,
            CamDevice.PreviewStateCallback forwardCallback
    ) {
        super(camDeviceImpl, forwardCallback);
    }

    @Override
    public void onCaptureStarted(
            CameraCaptureSession session,
            CaptureRequest request,
            long timestamp,
            long frameNumber
    ) {
        // Unused at the moment
    }

    @Override
    public void onCaptureCompleted(
            CameraCaptureSession session,
            CaptureRequest request,
            TotalCaptureResult result
    ) {
        // A missing sensor timestamp is stored as 0, and it is stored before the result is
        // forwarded.
        mCamDeviceImpl.setLatestPreviewTimestamp(
                Optional.ofNullable(result.get(CaptureResult.SENSOR_TIMESTAMP))
                        .orElse(0L)
        );

        // The forward is skipped when no callback is set; the timestamp above is still updated.
        Optional.ofNullable(getForwardCallback()).ifPresent(
                callback -> callback.onPreviewCaptureResult(result, mCamCapability)
        );
    }

    @Override
    public void onCaptureFailed(
            CameraCaptureSession session,
            CaptureRequest request,
            CaptureFailure failure
    ) {
        // Hex identity hash codes tie log lines to the same session and request objects.
        CLog.w(TAG, "PrevSingleCaptureCallback onCaptureFailed - session %s, request %s, " +
                        "sequenceId %d, frameNumber %d, reason %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                failure.getSequenceId(),
                failure.getFrameNumber(),
                failure.getReason()
        );

        // The failure reason is described in android.hardware.camera2.CaptureFailure:
        // REASON_ERROR           Capture has failed due to an abnormal termination of camera
        //                        device processing, and no further capture output is expected for
        //                        this request.
        // REASON_FLUSHED         Capture has failed due to an aborted sequence.
        //
        // For request error, send request error callback.
        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> {
            // Only REASON_ERROR reaches the client; flushed captures are only logged.
            if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                callback.onPreviewRequestError(failure);
            }
        });
    }

    @Override
    public void onCaptureProgressed(
            CameraCaptureSession session,
            CaptureRequest request,
            CaptureResult partialResult
    ) {
        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> {
            // When shutter notifications are supported, partials carrying the shutter key as TRUE
            // are suppressed; a null or FALSE key is forwarded.
            if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
                callback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
            } else {// Send partial result except shutter notification
                if (!Objects.equals(SemCaptureResult.get(partialResult,
                        SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
                    callback.onPreviewPartialCaptureResult(partialResult, mCamCapability);
                }
            }
        });
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        // No onPreviewRequestRemoved here, unlike the repeating handler, so the client is not told
        // this sequence ended.
        CLog.i(TAG, "PrevSingleCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId
        );
    }

    @Override
    public void onCaptureSequenceCompleted(
            CameraCaptureSession session,
            int sequenceId,
            long frameNumber
    ) {
        // Completion is only logged; nothing is forwarded.
        CLog.i(TAG, "PrevSingleCaptureCallback onCaptureSequenceCompleted - session %s, " +
                        "sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId,
                frameNumber
        );
    }
}
