/*
 * Relays camera2 capture events for one burst picture request to a BurstPictureCallback and to the
 * preview state callback. The constructor stores the device, its capability, its log tag and the
 * preview state callback that is current at that moment. Each completed result with a sensor
 * timestamp is matched to its PictureRequestInfo through the device's request table. It is then
 * merged with any PictureData already stored under the same timestamp. Burst events are posted on
 * the device's send-picture handler. When the sequence completes or is aborted, the request's
 * table entry is removed and the capture state is reset to 0.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.Objects;
import java.util.Optional;

class CamDeviceBurstPicCaptureCallback extends CameraCaptureSession.CaptureCallback {

    private final CamDeviceImpl mCamDeviceImpl;
    private final CamCapability mCamCapability;
    private final CLog.Tag TAG;
    private final CamDevice.BurstPictureCallback mBurstPictureCallback;
    private final CamDevice.PreviewStateCallback mPreviewStateCallback;
    private final CaptureRequest mCaptureRequest;
    /**
     * Set after the first completed result, so onBurstRequestApplied is posted at most once per
     * instance, carrying that first result's sequence id.
     */
    private boolean isCaptureRequestApplied;

    CamDeviceBurstPicCaptureCallback(CamDeviceImpl camDeviceImpl,
                                     CamDevice.BurstPictureCallback burstPictureCallback,
                                     CaptureRequest captureRequest) {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(burstPictureCallback, "burstPictureCallback");
        ConditionChecker.checkNotNull(captureRequest, "captureRequest");

        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mBurstPictureCallback = burstPictureCallback;
        // Read once here and may be null, so a preview state callback registered on the device
        // later is never used by this instance.
        mPreviewStateCallback = mCamDeviceImpl.getLatestPreviewStateCallback();
        mCaptureRequest = captureRequest;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        CLog.i(TAG, "BurstPicCaptureCallback onCaptureCompleted - session %s, request %s, timestamp %s, sequenceId %d, frameNumber %d", Integer.toHexString(System.identityHashCode(session)), Integer.toHexString(System.identityHashCode(request)), result.get(CaptureResult.SENSOR_TIMESTAMP), result.getSequenceId(), result.getFrameNumber());

        if (!isCaptureRequestApplied) {
            final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
            final int sequenceId = result.getSequenceId();
            // Handler.post returns false when the handler's looper is exiting. In that case, or
            // with no handler, the event is only logged and the flag below is still set, so it is
            // not retried.
            if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestApplied(sequenceId))) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - can't post BurstPictureCallback onBurstRequestApplied");
            }
            isCaptureRequestApplied = true;
        }

        // A result without a sensor timestamp cannot be paired with picture data, so it skips
        // picture handling but still reaches the preview callback at the end.
        final Long timeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timeStamp != null) {
            final CamDeviceUtils.PictureRequestInfo pictureRequestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
            if (pictureRequestInfo == null) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - requestInfo is null for timeStamp %d", timeStamp);
                // Unlike the null-timestamp branch, this early return also skips the preview
                // callback at the end of the method.
                return;
            }

            // putIfAbsent returns the entry already stored for this timestamp, or null after
            // storing the new one. Example: if timestamp 1000 already has an entry, that entry
            // gets this result's metadata and is sent. If not, a new PictureData is stored under
            // 1000 and nothing is sent from here.
            final CamDeviceUtils.PictureData pictureData = mCamDeviceImpl.getTimestampToPictureDataMappingTable().putIfAbsent(timeStamp, new CamDeviceUtils.PictureData(result, pictureRequestInfo));
            Optional.ofNullable(pictureData).ifPresent(presentPictureData -> {
                presentPictureData.setPictureMetaData(result, pictureRequestInfo);
                mCamDeviceImpl.sendPictureCallback(presentPictureData);
            });
        } else {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureCompleted - timestamp is null");
        }
        // Runs for every completed burst frame, so preview state consumers also receive burst
        // results.
        Optional.ofNullable(mPreviewStateCallback).ifPresent(previewStateCallback -> previewStateCallback.onPreviewCaptureResult(result, mCamCapability));
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        CLog.e(TAG, "BurstPicCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d, frameNumber %d, reason %d", Integer.toHexString(System.identityHashCode(session)), Integer.toHexString(System.identityHashCode(request)), failure.getSequenceId(), failure.getFrameNumber(), failure.getReason());
        // Only REASON_ERROR is reported to the burst callback; any other failure reason is only
        // logged.
        if (failure.getReason() ==  CaptureFailure.REASON_ERROR) {
            final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
            if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestError(failure))) {
                CLog.e(TAG, "BurstPicCaptureCallback onCaptureFailed - can't post BurstPictureCallback onBurstRequestError");
            }
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        // Without the shutter notification feature, every partial result is forwarded.
        if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
            Optional.ofNullable(mPreviewStateCallback).ifPresent(previewStateCallback -> previewStateCallback.onPreviewPartialCaptureResult(partialResult, mCamCapability));
            return;
        }

        // With the feature, a partial result whose shutter notification value is TRUE is withheld.
        // A FALSE or missing value is forwarded, because Objects.equals(null, TRUE) is false.
        if (!Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
            Optional.ofNullable(mPreviewStateCallback).ifPresent(previewStateCallback -> previewStateCallback.onPreviewPartialCaptureResult(partialResult, mCamCapability));
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "BurstPicCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d", session, sequenceId);
        // Removes only the request this instance was built with, not the request objects passed to
        // onCaptureCompleted.
        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(mCaptureRequest);
        // This and the completion path below run the same steps: table removal, state reset and
        // posting onBurstRequestRemoved.
        mCamDeviceImpl.setCaptureState(0);
        final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureSequenceAborted - can't post BurstPictureCallback onBurstRequestRemoved");
        }
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "BurstPicCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d, frameNumber %d", Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);
        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(mCaptureRequest);
        mCamDeviceImpl.setCaptureState(0);
        final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicCaptureCallback onCaptureSequenceCompleted - can't post BurstPictureCallback onBurstRequestRemoved");
        }
    }

    /**
     * Start events are ignored; the burst is tracked through completion, progress, failure and
     * sequence-end events.
     */
    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
    }
}
