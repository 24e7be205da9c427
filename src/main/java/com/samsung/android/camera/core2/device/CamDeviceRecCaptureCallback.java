/*
 * Handles results of the repeating record request and forwards them to an optional
 * RecordStateCallback. The first completed result seen by this instance triggers
 * onRecordRequestApplied, and every completed result is forwarded after it. Failures are forwarded
 * only for REASON_ERROR. Every partial result is forwarded without filtering. Both sequence
 * completion and abort report onRecordRequestRemoved. Unlike the preview handler, it records no
 * preview timestamp.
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
 * It mirrors the repeating preview handler but sends to record callbacks and has no
 * shutter-notification filtering.
 */
class CamDeviceRecCaptureCallback extends CamDeviceCaptureCallback<
        CamDevice.RecordStateCallback> {

    // Used for separating record response message
    private boolean isCaptureRequestApplied;

    /**
     * Intentionally package-private i.e. do not use public modifier
     */
    CamDeviceRecCaptureCallback(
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
        // The callback is read once, so the applied notification and the result go to the same
        // callback even if the forward target changes.
        final CamDevice.RecordStateCallback forwardCallback = getForwardCallback();

        // onRecordRequestApplied fires exactly once per instance, on the first completed result.
        if (!isCaptureRequestApplied) {
            CLog.i(TAG, "RecordStateCallback onRecordRequestApplied - sequenceId %d",
                    result.getSequenceId()
            );

            isCaptureRequestApplied = true;
            Optional.ofNullable(forwardCallback).ifPresent(
                    callback -> callback.onRecordRequestApplied(result.getSequenceId())
            );
        }

        // Every completed result is forwarded, including the first.
        Optional.ofNullable(forwardCallback).ifPresent(
                callback -> callback.onRecordCaptureResult(result, mCamCapability)
        );
    }

    @Override
    public void onCaptureFailed(
            CameraCaptureSession session,
            CaptureRequest request,
            CaptureFailure failure
    ) {
        // Hex identity hash codes tie log lines to specific session and request objects.
        CLog.w(TAG, "RecCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d, " +
                        "frameNumber %d, reason %d",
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
            // Flushed captures are only logged, and only REASON_ERROR reaches the client.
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
        // Partial results are forwarded unconditionally; shutter-notification partials are not
        // filtered here.
        Optional.ofNullable(getForwardCallback()).ifPresent(callback -> callback.onRecordPartialCaptureResult(partialResult, mCamCapability));
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "RecCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId
        );

        // An abort reports removal just like a completion, so the client sees one removal per
        // sequence.
        Optional.ofNullable(getForwardCallback()).ifPresent(
                callback -> callback.onRecordRequestRemoved(sequenceId)
        );
    }

    @Override
    public void onCaptureSequenceCompleted(
            CameraCaptureSession session,
            int sequenceId,
            long frameNumber
    ) {
        CLog.i(TAG, "RecCaptureCallback onCaptureSequenceCompleted - session %s, " +
                        "sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId,
                frameNumber
        );

        // This removal matches the one sent on abort.
        Optional.ofNullable(getForwardCallback()).ifPresent(
                callback -> callback.onRecordRequestRemoved(sequenceId)
        );
    }
}
