/*
 * Turns camera2 capture events for a burst of picture requests into CamDevice.MultiPictureCallback
 * events. Each request is looked up in the device's request-info table to learn its index within
 * the burst. A completed result is paired with image data through the device's timestamp table,
 * and whichever side arrives second triggers sendPictureCallback. The shutter is posted to the
 * shutter handler and waited on for up to five seconds, coming either from the vendor shutter
 * notification or, without that feature, from the start of the last request. The last request's
 * completion is held back until the shutter has been forwarded, then replayed.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Pair;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of CamDevice's MultiPictureCallback actual processing.
 */
class CamDeviceMultiPicCaptureCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * Taken from the device so this callback's log lines carry the device's tag.
     */
    private final CLog.Tag TAG;

    /**
     * Owns the request-info table, the timestamp table, both handlers and the capture state that
     * this callback reads and writes.
     */
    private final CamDeviceImpl mCamDeviceImpl;
    /**
     * Its shutter-notification flag picks the shutter source: onCaptureProgressed when the flag is
     * set, onCaptureStarted of the last request when it is not.
     */
    private final CamCapability mCamCapability;
    private final CamDevice.MultiPictureCallback mMultiPictureCallback;

    /**
     * Set to true once a shutter path has run, even if the post failed or the wait timed out;
     * guarded by this together with the pending arguments, and no shown code sets it back to
     * false.
     */
    private boolean mIsShutterCallbackForwarded;
    /**
     * Arguments of the last request's onCaptureCompleted, saved when it arrives before the
     * shutter; a shutter path takes them, clears them and replays them.
     */
    private Pair<CaptureRequest, TotalCaptureResult> mPendingLastCaptureCompletedArgs;

    /**
     * Both arguments must be non-null; the capability and tag are read from the device once and
     * kept.
     */
    CamDeviceMultiPicCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.MultiPictureCallback multiPictureCallback) {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(multiPictureCallback, "multiPictureCallback");

        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mMultiPictureCallback = multiPictureCallback;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureCompleted - session %s, request %s, timestamp %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                result.get(CaptureResult.SENSOR_TIMESTAMP),
                result.getSequenceId(), result.getFrameNumber());

        // Uses get, not remove, so a deferred last completion still finds its entry when it is
        // replayed; the entry is removed further down, once the result is actually processed.
        CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
        if (requestInfo == null) {
            CLog.e(TAG, "MultiPicCaptureCallback onCaptureCompleted - requestInfo is null");
            return;
        }

        // Only the last request is deferred. Example: with a total count of 3, completions for
        // indexes 1 and 2 go straight on, while index 3 waits if the shutter has not been
        // forwarded yet.
        if (requestInfo.getRequestIndex() == requestInfo.getTotalRequestCount()) {
            // The check and the store share the lock the shutter paths use to set the flag and
            // take the pending pair, so a completion is either seen by them or sees the flag
            // already true; it cannot be dropped between the two.
            synchronized (this) {
                if (mIsShutterCallbackForwarded == false) {
                    CLog.w(TAG, "MultiPicCaptureCallback onCaptureCompleted - forwarding shutter callback isn't done yet, defer this callback operation later");
                    mPendingLastCaptureCompletedArgs = new Pair<>(request, result);
                    return;
                }
            }
        }

        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(request); // remove matched PictureRequestInfo from mapping table
        final Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        // putIfAbsent returns null when this result comes first, leaving a new entry for the image
        // side to complete; otherwise it returns the entry the image side left for timestamp T,
        // which gets this metadata and is sent now.
        if (timestamp != null) {
            // put PictureData to timestamp-PictureData mapping table if it has no matched PictureData for this timestamp
            final CamDeviceUtils.PictureData pictureData = mCamDeviceImpl.getTimestampToPictureDataMappingTable().putIfAbsent(timestamp, new CamDeviceUtils.PictureData(result, requestInfo));
            Optional.ofNullable(pictureData).ifPresent(data -> {
                // it has already matched PictureData for current timestamp
                data.setPictureMetaData(result, requestInfo);
                mCamDeviceImpl.sendPictureCallback(data);
            });
        } else {
            // Without a timestamp the result cannot be paired, and its request info is already
            // removed, so this request yields no picture callback from here.
            CLog.e(TAG, "MultiPicCaptureCallback onCaptureCompleted - timestamp is null");
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        CLog.e(TAG, "MultiPicCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d, frameNumber %d, reason %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                failure.getSequenceId(), failure.getFrameNumber(), failure.getReason());

        // Removed rather than read, since a failed request will not complete later.
        final CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(request);    // remove PictureRequestInfo from mapping table
        if (requestInfo == null) {
            CLog.e(TAG, "MultiPicCaptureCallback onCaptureFailed - requestInfo is null");
            return;
        }

        final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        // The index and total count tell the app which request of the burst failed; a missing
        // handler or rejected post is only logged.
        if (sendPictureHandler == null || sendPictureHandler.post(() -> mMultiPictureCallback.onError(failure, requestInfo.getRequestIndex(), requestInfo.getTotalRequestCount())) == false) {
            CLog.e(TAG, "MultiPicCaptureCallback onCaptureFailed - can't post PictureCallback onError");
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureProgressed - session %s, request %s, sequenceId %d, frameNumber %d, shutter %b",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                partialResult.getSequenceId(), partialResult.getFrameNumber(),
                SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION));

        // Without this feature, onCaptureStarted forwards the shutter instead.
        if (mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {
            if (Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
                final Handler sendShutterHandler = mCamDeviceImpl.getSendShutterHandler();
                // The standard sensor timestamp is preferred, then the vendor key when the
                // capability allows it; it can still be null, and onShutter then receives null.
                Long timestamp = SemCaptureResult.get(partialResult, CaptureResult.SENSOR_TIMESTAMP);
                if (timestamp == null && mCamCapability.getSamsungFeatureShutterNotiTimestampAvailable()) {
                    timestamp = SemCaptureResult.get(partialResult, SemCaptureResult.SENSOR_TIMESTAMP);
                }
                CLog.i(TAG, "MultiPicCaptureCallback onCaptureProgressed timestamp %d(ns)", timestamp);

                // The latch blocks this callback thread until the app's onShutter has run on the
                // shutter handler, so the shutter comes before the replayed last completion.
                final CountDownLatch shutterCallbackLatch = new CountDownLatch(1);
                final Long _timestamp = timestamp;
                if (sendShutterHandler != null && sendShutterHandler.post(() -> {
                    mMultiPictureCallback.onShutter(_timestamp);  // call application's shutter callback
                    shutterCallbackLatch.countDown();
                }) == true) {
                    try {
                        // A timeout or interrupt is only logged; the flag below is still set so
                        // the burst can finish.
                        if (shutterCallbackLatch.await(5, TimeUnit.SECONDS) == false) {  // wait up to 5 seconds for application's shutter callback to be done, otherwise log a failure and go on
                            CLog.e(TAG, "MultiPicCaptureCallback onCaptureProgressed - can't wait for shutter callback is done for 5 sec");
                        }
                    } catch (InterruptedException exception) {
                        CLog.e(TAG, "MultiPicCaptureCallback onCaptureProgressed - getting interrupt during wait for shutter callback is done");
                    }
                } else {
                    CLog.e(TAG, "MultiPicCaptureCallback onCaptureProgressed - can't post PictureCallback onShutter");
                }

                Pair<CaptureRequest, TotalCaptureResult> pendingLastCaptureCompletedArgs;
                // Flag and pending pair change under one lock, matching the check in
                // onCaptureCompleted.
                synchronized (this) {
                    mIsShutterCallbackForwarded = true;
                    pendingLastCaptureCompletedArgs = mPendingLastCaptureCompletedArgs;
                    mPendingLastCaptureCompletedArgs = null;
                }

                // Runs on this thread with the flag already true, so the replay goes past the
                // deferral check.
                Optional.ofNullable(pendingLastCaptureCompletedArgs).ifPresent(args ->    // kick onCaptureCompleted() call for last capture
                        this.onCaptureCompleted(session, args.first, args.second));
            }
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId);
        // Resets the device's capture state to 0; the app gets no callback for an abort.
        mCamDeviceImpl.setCaptureState(0);
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);
        mCamDeviceImpl.setCaptureState(0);
        // The capture state is reset before the app is told the sequence finished.
        mMultiPictureCallback.onPictureSequenceCompleted(sequenceId, frameNumber);
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        CLog.i(TAG, "MultiPicCaptureCallback onCaptureStarted - session %s, request %s, timestamp %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                timestamp,
                frameNumber);

        if (mCamCapability.getSamsungFeatureShutterNotificationAvailable() == false) {   // no shutter notification by camera hal, use capture started timestamp
            final CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().get(request);
            if (requestInfo == null) {
                CLog.e(TAG, "MultiPicCaptureCallback onCaptureStarted - requestInfo is null");
                return;
            }

            CLog.i(TAG, "MultiPicCaptureCallback onCaptureStarted - requestIndex %d/%d", requestInfo.getRequestIndex(), requestInfo.getTotalRequestCount());
            // Only the last request's start fires the shutter. Example: with a total count of 3,
            // onShutter runs once, with the start timestamp of index 3.
            if (requestInfo.getRequestIndex() == requestInfo.getTotalRequestCount()) {
                final Handler sendShutterHandler = mCamDeviceImpl.getSendShutterHandler();
                final CountDownLatch shutterCallbackLatch = new CountDownLatch(1);
                if (sendShutterHandler != null && sendShutterHandler.post(() -> {
                    mMultiPictureCallback.onShutter(timestamp);  // call application's shutter callback
                    shutterCallbackLatch.countDown();
                }) == true) {
                    try {
                        if (shutterCallbackLatch.await(5, TimeUnit.SECONDS) == false) {  // wait up to 5 seconds for application's shutter callback to be done, otherwise log a failure and go on
                            CLog.e(TAG, "MultiPicCaptureCallback onCaptureStarted - can't wait for shutter callback is done for 5 sec");
                        }
                    } catch (InterruptedException exception) {
                        CLog.e(TAG, "MultiPicCaptureCallback onCaptureStarted - getting interrupt during wait for shutter callback is done");
                    }
                } else {
                    CLog.e(TAG, "MultiPicCaptureCallback onCaptureStarted - can't post PictureCallback onShutter");
                }

                Pair<CaptureRequest, TotalCaptureResult> pendingLastCaptureCompletedArgs;
                // Same release as in onCaptureProgressed: mark the shutter forwarded, then replay
                // any deferred last completion.
                synchronized (this) {
                    mIsShutterCallbackForwarded = true;
                    pendingLastCaptureCompletedArgs = mPendingLastCaptureCompletedArgs;
                    mPendingLastCaptureCompletedArgs = null;
                }

                Optional.ofNullable(pendingLastCaptureCompletedArgs).ifPresent(args ->    // kick onCaptureCompleted() call for last capture
                        this.onCaptureCompleted(session, args.first, args.second));
            }
        }
    }
}
