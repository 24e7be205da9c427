/*
 * Turns camera2 capture events for a picture request into CamDevice.PictureCallback events,
 * without tracking burst positions. A completed result removes its request info and is paired with
 * image data by sensor timestamp in the device's timestamp table; the side that arrives second
 * triggers sendPictureCallback. The shutter is posted to the shutter handler and waited on for up
 * to five seconds, fed by the vendor shutter notification when the capability has it, else by
 * onCaptureStarted. Completion is never held back for the shutter, and sequence completion or
 * abort resets the device's capture state to 0.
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of CamDevice's PictureCallback actual processing.
 */
class CamDevicePicCaptureCallback extends CameraCaptureSession.CaptureCallback {
    private final CLog.Tag TAG;

    /**
     * Supplies the request-info table, the timestamp table, the handlers and the capture state.
     */
    private final CamDeviceImpl mCamDeviceImpl;
    /**
     * Its shutter-notification flag chooses between onCaptureProgressed and onCaptureStarted as
     * the shutter source.
     */
    private final CamCapability mCamCapability;
    private final CamDevice.PictureCallback mPictureCallback;

    /**
     * Both arguments must be non-null; the capability and tag are read from the device once.
     */
    CamDevicePicCaptureCallback(CamDeviceImpl camDeviceImpl, CamDevice.PictureCallback pictureCallback) {
        ConditionChecker.checkNotNull(camDeviceImpl, "camDeviceImpl");
        ConditionChecker.checkNotNull(pictureCallback, "pictureCallback");

        mCamDeviceImpl = camDeviceImpl;
        mCamCapability = mCamDeviceImpl.getCamCapability();
        TAG = mCamDeviceImpl.getTAG();
        mPictureCallback = pictureCallback;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        CLog.i(TAG, "PicCaptureCallback onCaptureCompleted - session %s, request %s, timestamp %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                result.get(CaptureResult.SENSOR_TIMESTAMP),
                result.getSequenceId(), result.getFrameNumber());

        // Removed at once, since nothing here replays a completion later.
        final CamDeviceUtils.PictureRequestInfo requestInfo = mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(request); // remove matched PictureRequestInfo from mapping table
        if (requestInfo == null) {
            CLog.e(TAG, "PicCaptureCallback onCaptureCompleted - requestInfo is null");
            return;
        }

        final Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp != null) {
            // put PictureData to timestamp-PictureData mapping table if it has no matched PictureData for this timestamp
            final CamDeviceUtils.PictureData pictureData = mCamDeviceImpl.getTimestampToPictureDataMappingTable().putIfAbsent(timestamp, new CamDeviceUtils.PictureData(result, requestInfo));
            Optional.ofNullable(pictureData).ifPresent(data -> {
                // it has already matched PictureData for current timestamp
                data.setPictureMetaData(result, requestInfo);
                mCamDeviceImpl.sendPictureCallback(data);
            });
        } else {
            // The request info is already removed, so an unpaired result without a timestamp
            // produces no picture callback from here.
            CLog.e(TAG, "PicCaptureCallback onCaptureCompleted - timestamp is null");
        }
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        CLog.e(TAG, "PicCaptureCallback onCaptureFailed - session %s, request %s, sequenceId %d, frameNumber %d, reason %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                failure.getSequenceId(), failure.getFrameNumber(), failure.getReason());

        // The removed value is not checked, so onError is posted even for a request with no table
        // entry.
        mCamDeviceImpl.getPictureRequestInfoMappingTable().remove(request);    // remove PictureRequestInfo from mapping table
        final Handler sendPictureHandler = mCamDeviceImpl.getSendPictureHandler();
        // A missing handler or rejected post is only logged; the app then gets no error for this
        // failure.
        if (sendPictureHandler == null || sendPictureHandler.post(() -> mPictureCallback.onError(failure)) == false) {
            CLog.e(TAG, "PicCaptureCallback onCaptureFailed - can't post PictureCallback onError");
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        CLog.i(TAG, "PicCaptureCallback onCaptureProgressed - session %s, request %s, sequenceId %d, frameNumber %d, shutter %b",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                partialResult.getSequenceId(), partialResult.getFrameNumber(),
                SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION));

        if (mCamCapability.getSamsungFeatureShutterNotificationAvailable()) {    // support shutter notification by camera hal natively
            if (Objects.equals(SemCaptureResult.get(partialResult, SemCaptureResult.CONTROL_SHUTTER_NOTIFICATION), Boolean.TRUE)) {
                final Handler sendShutterHandler = mCamDeviceImpl.getSendShutterHandler();
                // The standard sensor timestamp is used first, then the vendor key if the
                // capability allows it; it may remain null, which onShutter then receives.
                Long timestamp = SemCaptureResult.get(partialResult, CaptureResult.SENSOR_TIMESTAMP);
                if (timestamp == null && mCamCapability.getSamsungFeatureShutterNotiTimestampAvailable()) {
                    timestamp = SemCaptureResult.get(partialResult, SemCaptureResult.SENSOR_TIMESTAMP);
                }
                CLog.i(TAG, "PicCaptureCallback onCaptureProgressed timestamp: %d(ns)", timestamp);

                // Blocks this callback thread until the app's onShutter has run, capping the wait
                // below.
                final CountDownLatch shutterCallbackLatch = new CountDownLatch(1);
                final Long _timestamp = timestamp;
                if (sendShutterHandler != null && sendShutterHandler.post(() -> {
                    mPictureCallback.onShutter(_timestamp);  // call application's shutter callback
                    shutterCallbackLatch.countDown();
                }) == true) {
                    try {
                        // A timeout or interrupt is only logged and this method then returns
                        // normally.
                        if (shutterCallbackLatch.await(5, TimeUnit.SECONDS) == false) {  // wait up to 5 seconds for application's shutter callback to be done, otherwise log a failure and go on
                            CLog.e(TAG, "PicCaptureCallback onCaptureProgressed - can't wait for shutter callback is done for 5 sec");
                        }
                    } catch (InterruptedException exception) {
                        CLog.e(TAG, "PicCaptureCallback onCaptureProgressed - getting interrupt during wait for shutter callback is done");
                    }
                } else {
                    CLog.e(TAG, "PicCaptureCallback onCaptureProgressed - can't post PictureCallback onShutter");
                }
            }
        }
    }

    @Override
    public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
        CLog.i(TAG, "PicCaptureCallback onCaptureSequenceAborted - session %s, sequenceId %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId);
        // Resets the device's capture state to 0 without notifying the app.
        mCamDeviceImpl.setCaptureState(0);
    }

    @Override
    public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
        CLog.i(TAG, "PicCaptureCallback onCaptureSequenceCompleted - session %s, sequenceId %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)), sequenceId, frameNumber);
        // The capture state is reset before the app hears that the sequence finished.
        mCamDeviceImpl.setCaptureState(0);
        mPictureCallback.onPictureSequenceCompleted(sequenceId, frameNumber);
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        CLog.i(TAG, "PicCaptureCallback onCaptureStarted - session %s, request %s, timestamp %d, frameNumber %d",
                Integer.toHexString(System.identityHashCode(session)),
                Integer.toHexString(System.identityHashCode(request)),
                timestamp,
                frameNumber);

        // With no vendor shutter notification, every onCaptureStarted delivered here posts
        // onShutter with its start timestamp, with no request lookup.
        if (mCamCapability.getSamsungFeatureShutterNotificationAvailable() == false) {   // no shutter notification by camera hal, use capture started timestamp
            final Handler sendShutterHandler = mCamDeviceImpl.getSendShutterHandler();
            final CountDownLatch shutterCallbackLatch = new CountDownLatch(1);
            // A missing handler or rejected post skips the wait and is only logged.
            if (sendShutterHandler != null && sendShutterHandler.post(() -> {
                mPictureCallback.onShutter(timestamp);  // call application's shutter callback
                shutterCallbackLatch.countDown();
            }) == true) {
                try {
                    if (shutterCallbackLatch.await(5, TimeUnit.SECONDS) == false) {  // wait up to 5 seconds for application's shutter callback to be done, otherwise log a failure and go on
                        CLog.e(TAG, "PicCaptureCallback onCaptureStarted - can't wait for shutter callback is done for 5 sec");
                    }
                } catch (InterruptedException exception) {
                    CLog.e(TAG, "PicCaptureCallback onCaptureStarted - getting interrupt during wait for shutter callback is done");
                }
            } else {
                CLog.e(TAG, "PicCaptureCallback onCaptureStarted - can't post PictureCallback onShutter");
            }
        }
    }
}
