/*
 * Relays camera2 capture events for a burst picture taken during recording. Each event goes both
 * to a BurstPictureCallback and, where matching, to the record state callback that was current
 * when the instance was built. Burst events are posted on the device's send-picture handler, while
 * record callbacks are called directly on the thread delivering the capture events. Each completed
 * result with a sensor timestamp is matched to its PictureRequestInfo through the device's request
 * table and merged with any PictureData stored under that timestamp. When the sequence completes
 * or is aborted, each request of the burst is removed from the table and the capture state is
 * reset to 0.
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

import java.util.List;
import java.util.Objects;
import java.util.Optional;

class CamDeviceBurstPicRecordCaptureCallback extends CameraCaptureSession.CaptureCallback {

    private final CamDeviceImpl mCamDeviceImpl;
    private final CamCapability mCamCapability;
    private final CLog.Tag TAG;
    private final CamDevice.BurstPictureCallback mBurstPictureCallback;
    private final CamDevice.RecordStateCallback mRecordStateCallback;
    /**
     * Every request of this burst; when the sequence ends, each one's PictureRequestInfo is
     * removed from the device table.
     */
    private final List<CaptureRequest> mCaptureRequestList;
    /**
     * Set after the first completed result, so the applied events are sent at most once per
     * instance.
     */
    private boolean isCaptureRequestApplied;

    CamDeviceBurstPicRecordCaptureCallback(CamDeviceImpl camDeviceImpl,
                                           CamDevice.BurstPictureCallback burstPictureCallback,
                                           List<CaptureRequest> captureRequestList) {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(burstPictureCallback, "burstPictureCallback");
        ConditionChecker.checkNotNull(captureRequestList, "captureRequestList");

        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mBurstPictureCallback = burstPictureCallback;
        // Read once and may be null; each use goes through Optional.ofNullable for that reason.
        mRecordStateCallback = mCamDeviceImpl.getLatestRecordStateCallback();
        mCaptureRequestList = captureRequestList;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        CLog.i(TAG, "BurstPicRecordCaptureCallback onCaptureCompleted - session %s, request %s, timestamp %s, sequenceId %d, frameNumber %d", Integer.toHexString(System.identityHashCode(session)), Integer.toHexString(System.identityHashCode(request)), result.get(CaptureResult.SENSOR_TIMESTAMP), result.getSequenceId(), result.getFrameNumber());

        if (!isCaptureRequestApplied) {
            final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
            final int sequenceId = result.getSequenceId();
            // A missing handler, or a false return from post because the looper is exiting, only
            // logs. The flag is still set below, so the event is not retried.
            if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestApplied(sequenceId))) {
                CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureCompleted - can't post BurstPictureCallback onBurstRequestApplied");
            }

            // Called directly rather than posted, with the same sequence id as the burst event,
            // and only if a record callback was present at construction.
            Optional.ofNullable(mRecordStateCallback).ifPresent(recordStateCallback -> recordStateCallback.onRecordRequestApplied(result.getSequenceId()));
            isCaptureRequestApplied = true;
        }

        // Results without a sensor timestamp skip picture handling but still reach the record
        // callback at the end.
        final Long timeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timeStamp != null) {
            final CamDeviceUtils.PictureRequestInfo pictureRequestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
            if (pictureRequestInfo == null) {
                CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureCompleted - requestInfo is null for timeStamp %d", timeStamp);
                // This return also skips the record callback at the end of the method, which the
                // null-timestamp branch does not.
                return;
            }

            // putIfAbsent returns the existing entry for this timestamp, or null after storing the
            // new one. Example: with an entry already under 2000, that entry gets this result's
            // metadata and is sent. Without one, a new PictureData is stored under 2000 and
            // nothing is sent from here.
            final CamDeviceUtils.PictureData pictureData = mCamDeviceImpl.getTimestampToPictureDataMappingTable().putIfAbsent(timeStamp, new CamDeviceUtils.PictureData(result, pictureRequestInfo));
            Optional.ofNullable(pictureData).ifPresent(presentPictureData -> {
                presentPictureData.setPictureMetaData(result, pictureRequestInfo);
                mCamDeviceImpl.sendPictureCallback(presentPictureData);
            });
        } else {
            CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureCompleted - timestamp is null");
        }
        // Runs for every completed burst frame, so the recording side sees burst results as record
        // capture results.
        Optional.ofNullable(mRecordStateCallback).ifPresent(recordStateCallback -> recordStateCallback.onRecordCaptureResult(result, mCamCapability));
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d, frameNumber %d, reason %d", Integer.toHexString(System.identityHashCode(session)), Integer.toHexString(System.identityHashCode(request)), failure.getSequenceId(), failure.getFrameNumber(), failure.getReason());
        // Only REASON_ERROR reaches the burst and record callbacks; other reasons are only logged.
        if (failure.getReason() == CaptureFailure.REASON_ERROR) {
            final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
            if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestError(failure))) {
                CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureFailed - can't post BurstPictureCallback onBurstRequestError");
            }
            // Called even when posting the burst error failed.
            Optional.ofNullable(mRecordStateCallback).ifPresent(recordStateCallback -> recordStateCallback.onRecordRequestError(failure));
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        // Without the shutter notification feature, every partial result is forwarded to the
        // record callback.
        if (!mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
            Optional.ofNullable(mRecordStateCallback).ifPresent(recordStateCallback -> recordStateCallback.onRecordPartialCaptureResult(partialResult, mCamCapability));
            return;
        }

        // With the feature, partials whose shutter notification value is TRUE are withheld. FALSE
        // or missing values are forwarded, since Objects.equals treats null as unequal to TRUE.
        if (!Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
            Optional.ofNullable(mRecordStateCallback).ifPresent(recordStateCallback -> recordStateCallback.onRecordPartialCaptureResult(partialResult, mCamCapability));
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "BurstPicRecordCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d", Integer.toHexString(System.identityHashCode(session)), sequenceId);

        // Clears the table entry for every request in the burst list, whether or not a result was
        // ever received for it.
        mCaptureRequestList.forEach(captureRequest -> {
            final CamDeviceUtils.PictureRequestInfo pictureRequestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(captureRequest);
        });
        // Resets the shared device capture state to 0, the same as the completion path.
        mCamDeviceImpl.setCaptureState(0);
        final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureSequenceAborted - can't post BurstPictureCallback onBurstRequestRemoved");
        }
        // Sends the record callback the same sequence id as the burst callback.
        Optional.ofNullable(mRecordStateCallback).ifPresent(recordStateCallback -> recordStateCallback.onRecordRequestRemoved(sequenceId));
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "BurstPicRecordCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d, frameNumber %d", Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);

        // Same cleanup as an aborted sequence: every request in the list loses its table entry.
        mCaptureRequestList.forEach(captureRequest -> {
            final CamDeviceUtils.PictureRequestInfo pictureRequestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(captureRequest);
        });
        mCamDeviceImpl.setCaptureState(0);
        final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        if (sendPictureHandler == null || !sendPictureHandler.post(() -> mBurstPictureCallback.onBurstRequestRemoved(sequenceId))) {
            CLog.e(TAG, "BurstPicRecordCaptureCallback onCaptureSequenceCompleted - can't post BurstPictureCallback onBurstRequestRemoved");
        }
        // As on abort, the record callback is told the request was removed, called directly rather
        // than posted.
        Optional.ofNullable(mRecordStateCallback).ifPresent(recordStateCallback -> recordStateCallback.onRecordRequestRemoved(sequenceId));
    }

    /**
     * Start events are ignored for both the burst and the record callbacks.
     */
    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
    }
}
