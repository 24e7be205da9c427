/*
 * Handles results of one-shot record requests and forwards completed results, REASON_ERROR
 * failures and all partial results to an optional RecordStateCallback. It sends no applied
 * notification and no removal on sequence end; completion and abort are only logged.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

/**
 * There is no applied flag, and no removal is sent when the sequence ends.
 */
class CamDeviceRecSingleCaptureCallback extends CamDeviceCaptureCallback<
        CamDevice.RecordStateCallback> {

    /**
     * Intentionally package-private i.e. do not use public modifier
     */
    CamDeviceRecSingleCaptureCallback(
            CamDeviceImpl camDeviceImpl,
            CamDevice.RecordStateCallback forwardCallback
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
        // The forward is skipped when no callback is set.
        Optional.ofNullable(getForwardCallback()).ifPresent(
                callback -> callback.onRecordCaptureResult(result, mCamCapability)
        );
    }

    @Override
    public void onCaptureFailed(
            CameraCaptureSession session,
            CaptureRequest request,
            CaptureFailure failure
    ) {
        // Hex identity hash codes make session and request objects traceable across log lines.
        CLog.w(TAG, "RecSingleCaptureCallback onCaptureFailed - session %s, request %s, " +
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
            // A REASON_FLUSHED failure is only logged above.
            if (failure.getReason() == CaptureFailure.REASON_ERROR) {
                callback.onRecordRequestError(failure);
            }
        });
    }

    @Override
    public void onCaptureProgressed(
            CameraCaptureSession session,
            CaptureRequest request,
            CaptureResult partialResult
    ) {
        // All partial results are forwarded, with no shutter-notification check.
        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> callback.onRecordPartialCaptureResult(partialResult, mCamCapability));
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        // Only logged; onRecordRequestRemoved is not called, unlike in the repeating record
        // handler.
        CLog.i(TAG, "RecSingleCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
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
        // Only logged; no callback is notified when the sequence completes.
        CLog.i(TAG, "RecSingleCaptureCallback onCaptureSequenceCompleted - session %s, " +
                        "sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId,
                frameNumber
        );
    }
}
