/*
 * Handles results of the repeating preview request and forwards them to an optional
 * PreviewStateCallback. Each completed result first stores its sensor timestamp in CamDeviceImpl,
 * or 0 when the key is missing. The first completed result seen by this instance also triggers
 * onPreviewRequestApplied, and then every result is forwarded. Failures are forwarded only for
 * REASON_ERROR. Partial results are filtered for shutter notifications when the device advertises
 * that feature. Both sequence completion and sequence abort report onPreviewRequestRemoved. Every
 * forward is skipped when no callback is set.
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
 * Receive preview capture result from the camera device.
 */
class CamDevicePrevCaptureCallback extends CamDeviceCaptureCallback<
        CamDevice.PreviewStateCallback> {

    // Used for separating preview response message
    private boolean isCaptureRequestApplied;

    /**
     * Intentionally package-private i.e. do not use public modifier
     */
    CamDevicePrevCaptureCallback(
            CamDeviceImpl camDeviceImpl,
            CamDevice.PreviewStateCallback forwardCallback
    ) {
        // mCamDeviceImpl, mCamCapability, TAG and getForwardCallback used below are not declared
        // here and come from the base class.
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
        // The timestamp is recorded before forwarding, so a client reacting to the result sees the
        // updated value; a missing key stores 0.
        mCamDeviceImpl.setLatestPreviewTimestamp(
                Optional.ofNullable(result.get(CaptureResult.SENSOR_TIMESTAMP))
                        .orElse(0L)
        );

        // The callback is read once, so the applied notification and the result for this frame go
        // to the same callback.
        final CamDevice.PreviewStateCallback forwardCallback = getForwardCallback();

        // The flag is never reset in this class, so the applied notification fires once per
        // instance, for the first completed result only.
        if (!isCaptureRequestApplied) {
            CLog.i(TAG, "PreviewStateCallback onPreviewRequestApplied - sequenceId %d",
                    result.getSequenceId()
            );

            isCaptureRequestApplied = true;
            Optional.ofNullable(forwardCallback).ifPresent(
                    callback -> callback.onPreviewRequestApplied(result.getSequenceId())
            );
        }

        // Every completed result is forwarded, including the one that triggered the applied
        // notification.
        Optional.ofNullable(forwardCallback).ifPresent(
                callback -> callback.onPreviewCaptureResult(result, mCamCapability)
        );
    }

    @Override
    public void onCaptureFailed(
            CameraCaptureSession session,
            CaptureRequest request,
            CaptureFailure failure
    ) {
        // Identity hash codes in hex let log lines for the same session or request be matched
        // without relying on toString.
        CLog.w(TAG, "PrevCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d, " +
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
            // REASON_FLUSHED failures are only logged and are not reported to the client.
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
            // Without the feature, every partial result is forwarded. With it, partials whose
            // shutter key equals TRUE are held back, while an absent key (null) or FALSE still
            // passes, because Objects.equals tolerates null.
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
        // An abort ends the request the same way a completion does, so both report removal.
        CLog.i(TAG, "PrevCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId
        );

        Optional.ofNullable(getForwardCallback()).ifPresent(
                callback -> callback.onPreviewRequestRemoved(sequenceId)
        );
    }

    @Override
    public void onCaptureSequenceCompleted(
            CameraCaptureSession session,
            int sequenceId,
            long frameNumber
    ) {
        CLog.i(TAG, "PrevCaptureCallback onCaptureSequenceCompleted - session %s, " +
                        "sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                sequenceId,
                frameNumber
        );

        // Both ends of a sequence call onPreviewRequestRemoved, so the client gets one removal per
        // sequence whichever way it ends.
        Optional.ofNullable(getForwardCallback()).ifPresent(
                callback -> callback.onPreviewRequestRemoved(sequenceId)
        );
    }
}
