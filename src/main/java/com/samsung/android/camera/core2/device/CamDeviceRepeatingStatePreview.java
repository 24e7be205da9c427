/*
 * Implements the preview repeating state of the camera device: every call pulls the capture
 * session, request builders, callback tables and counters from the shared CamDeviceImpl, checks
 * them, builds Camera2 capture requests and submits them through CameraCaptureSession. Picture
 * paths borrow shared builders: they add the option's targets and values, build, write the old
 * values back, and remove the targets in a finally block so the builder ends as it began. Trigger
 * paths send a one-shot burst of preview requests through setTriggerInternal. stopRepeating and
 * the two burst starts also move the device into another repeating state.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDevice.BurstPictureCallback;
import com.samsung.android.camera.core2.CamDevice.PictureDepthCallback;
import com.samsung.android.camera.core2.CamDevice.PreviewStateCallback;
import com.samsung.android.camera.core2.CamDevice.ThumbnailCallback;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.CamDeviceException.Type;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CLog.Tag;
import com.samsung.android.camera.core2.util.DebugUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The device's behaviour while the preview request repeats; the work happens in CamDeviceImpl, and
 * this class decides which session calls are allowed and how requests are assembled.
 */
class CamDeviceRepeatingStatePreview extends CamDeviceRepeatingState {
    private final Tag TAG = new Tag("RepeatingPreview");

    /**
     * The shared device all state is read from and written back to: the session, builder maps,
     * callback tables, capture state and the current repeating state.
     */
    private final CamDeviceImpl mCamDeviceImpl;

    /**
     * Longest wait in restartPreviewRepeating for the device-ready latch after abortCaptures; once
     * it passes, the restart goes ahead even if the latch never opened.
     */
    private static final int WAITING_ON_READY_TIMEOUT = 100; // ms

    CamDeviceRepeatingStatePreview(CamDeviceImpl camDeviceImpl) {
        this.mCamDeviceImpl = camDeviceImpl;
    }

    @Override
    public final int getId() {
        // Fixed id for this state; CamDeviceImpl can switch away from it through
        // setRepeatingState, as stopRepeating and the burst starts do.
        return REPEATING_PREVIEW;
    }

    @Override
    public String toString() {
        return "REPEATING_PREVIEW";
    }

    /**
     * Builds one request per entry of requestOptionsList from the shared picture builders and
     * submits them all as one captureBurst, returning its sequence id.
     */
    @Override
    public int takeMultiPicture(List<CamDeviceRequestOptions> requestOptionsList)
            throws CamDeviceException, CamAccessException {
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        // Each prerequisite is checked before anything is changed, so a failed check leaves the
        // builders and the picture info table as they were.
        CamDeviceChecker.checkNotNull(currentSession, Type.NO_CAPTURE_SESSION);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap =
                mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(pictureRequestBuilderMap, Type.NO_REQUEST_BUILDER);

        // Multi-picture results go to the callback registered for this session; without one the
        // burst could not report, so the call is refused.
        final CamDevice.MultiPictureCallback multiPictureCallback = mCamDeviceImpl.getMultiPictureCbMappingTable()
                .get(currentSession);
        CamDeviceChecker.checkNotNull(multiPictureCallback, Type.INVALID_OPERATION,
                "can't find multi picture callback on current session");

        // Only a normal-mode session is accepted; constrained high-speed and other modes are
        // rejected here.
        if (mCamDeviceImpl.getSessionMode() != CameraDevice.SESSION_OPERATION_MODE_NORMAL) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "sessionMode is not default");
        }

        // Capture state 1 is what a successful submission below sets, and the message marks it as
        // a pending capture, so a second multi-picture call is refused until the state is reset.
        if (1 == mCamDeviceImpl.getCaptureState()) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "pending capture request exist");
        }

        // The preview target is the main preview surface while it has requests, otherwise the
        // preview-callback reader's surface when that has requests and the reader exists. If
        // neither applies, null is passed on to addTarget.
        Surface previewSurface = null;
        if (0 < mCamDeviceImpl.getMainPreviewRequestCnt()) {
            previewSurface = mCamDeviceImpl.getMainPreviewSurface();
        } else if (0 < mCamDeviceImpl.getMainPreviewCbRequestCnt() && null != mCamDeviceImpl.getMainPreviewImageReader()) {
            previewSurface = mCamDeviceImpl.getMainPreviewImageReader().getSurface();
        }

        // The timestamp of the latest preview frame goes into the picture builders through a
        // vendor key and is set back to 0 after the loop, so only requests built in this call
        // carry it.
        final long latestPreviewTimestamp = mCamDeviceImpl.getLatestPreviewTimestamp();
        CLog.i(TAG, "takeMultiPicture - latestPreviewTimestamp : " + latestPreviewTimestamp);

        CamDeviceRequestOptions requestOptions = null;

        int captureSequenceId = -1;

        Pair<CaptureRequest.Builder, Set<String>> builder = null;
        try {
            // A single build number is taken and stamped before the loop, so every request in this
            // burst carries the same value; the next picture call gets the following number.
            SemCaptureRequest.set(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            SemCaptureRequest.set(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, latestPreviewTimestamp);
            List<CaptureRequest> requestList = new ArrayList<>();

            Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> pictureRequestInfoMap =
                    mCamDeviceImpl.getPictureRequestInfoMappingTable();
            // The index is 1-based because it is stored as the request's position in the burst.
            // With three options the infos get (1, 3), (2, 3) and (3, 3). An empty list builds
            // nothing and captureBurst then rejects the empty list with IllegalArgumentException,
            // which is rethrown below as INVALID_OPERATION.
            for (int i = 1; i <= requestOptionsList.size(); i++) {
                requestOptions = requestOptionsList.get(i-1);
                // addTarget picks the builder for this device id from the map, adds the option's
                // targets plus the preview surface and the given readers, and returns the builder
                // with its key set; later steps use the pair's first and second.
                builder = requestOptions.addTarget(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                        mCamDeviceImpl.getOutputConfigurationList(), previewSurface,
                        mCamDeviceImpl.getPicImageReaderMap(), mCamDeviceImpl.getThumbnailImageReader(),
                        mCamDeviceImpl.getPictureDepthImageReader());
                // submitOptions writes the option's values into the builder and returns what it
                // replaced, so the loop below can put the shared builder back afterwards.
                Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(builder);

                // The request is built before the old values are restored, so it keeps this
                // option's settings while the builder is reverted for the next entry.
                CaptureRequest request = builder.first.build();
                if (DEBUG) {
                    DebugUtils.dumpCaptureRequest(request);
                }
                requestList.add(request);
                // The info bundles picture count, thumbnail flag and callbacks with the burst
                // position. Thumbnail and depth callbacks are looked up only when the option asks
                // for them and may be null here, since this path does not check them.
                CamDeviceUtils.PictureRequestInfo pictureRequestInfo =
                        new CamDeviceUtils.PictureRequestInfo(
                                requestOptions.getRequestedPictureCnt(), requestOptions.isThumbnailRequested(),
                                new CamDeviceUtils.CallbackHolder<>(
                                        multiPictureCallback,
                                        requestOptions.isThumbnailRequested() ?
                                                mCamDeviceImpl.getThumbnailCbMappingTable().get(currentSession) : null,
                                        requestOptions.isPicDepthRequested() ?
                                                mCamDeviceImpl.getPictureDepthCbMappingTable().get(currentSession) : null),
                                i, requestOptionsList.size());
                // Keyed by the built request, so result handling can find the picture count,
                // callbacks and burst position from the request it is given.
                pictureRequestInfoMap.put(request, pictureRequestInfo);

                for (Map.Entry<CaptureRequest.Key, ?> oldOption : oldOptions.entrySet()) {
                    CLog.v(TAG, "restore oldOption key : " + oldOption.getKey() + " value : " + oldOption.getValue());
                    SemCaptureRequest.set(builder.first, builder.second, oldOption.getKey(), oldOption.getValue());
                }
                // Targets are removed inside the loop so each option starts from the builder's own
                // targets. The finally block does the same for the last builder, covering a throw
                // part-way through an iteration.
                requestOptions.removeTarget(builder.first, previewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            }
            // The timestamp is cleared before submission, because the requests already built keep
            // their own copy.
            SemCaptureRequest.set(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, 0L);
            // The burst goes out on the capture-callback handler, and a
            // CamDeviceMultiPicCaptureCallback reports to the session's multi-picture callback.
            captureSequenceId = currentSession.captureBurst(requestList,
                    new CamDeviceMultiPicCaptureCallback(mCamDeviceImpl, multiPictureCallback),
                    mCamDeviceImpl.getCaptureCallbackHandler());
        } catch (CameraAccessException e) {
            // Access and permission failures both become CamAccessException; state and argument
            // errors from the session or builder become INVALID_OPERATION below.
            throw new CamAccessException(e);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(Type.INVALID_OPERATION, e);
        } finally {
            // builder stays null when no addTarget call returned, for example on an empty list or
            // a throw before the loop, so there is nothing to detach.
            if (builder != null && requestOptions != null) {
                requestOptions.removeTarget(builder.first, previewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            }
        }
        // Set only after the burst is accepted; from then on takeMultiPicture and both burst
        // starts refuse to run.
        mCamDeviceImpl.setCaptureState(1);

        return captureSequenceId;

    }

    /**
     * Sends one picture request with capture() and returns its sequence id; unlike the multi and
     * burst paths it does not check the capture state.
     */
    @Override
    public int takePicture(CamDeviceRequestOptions requestOptions) throws CamDeviceException,
            CamAccessException {
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, Type.NO_CAPTURE_SESSION);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap =
                mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(pictureRequestBuilderMap, Type.NO_REQUEST_BUILDER);
        // Each session registers its own picture callback; none registered means the call is
        // refused before any builder is touched.
        final CamDevice.PictureCallback pictureCallback = mCamDeviceImpl.getPictureCbMappingTable().get(currentSession);
        CamDeviceChecker.checkNotNull(pictureCallback, Type.INVALID_OPERATION,
                "can't find picture callback on current session");

        // As in takeMultiPicture, only a normal-mode session is accepted.
        if (mCamDeviceImpl.getSessionMode() != CameraDevice.SESSION_OPERATION_MODE_NORMAL) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "sessionMode is not default");
        }

        ThumbnailCallback thumbnailCallback = null;
        // Here a requested thumbnail or depth output must have a registered callback, otherwise
        // the call fails before the builders change.
        if (requestOptions.isThumbnailRequested()) {
            thumbnailCallback = mCamDeviceImpl.getThumbnailCbMappingTable().get(currentSession);
            CamDeviceChecker.checkNotNull(thumbnailCallback, Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }
        PictureDepthCallback picDepthCallback = null;
        if (requestOptions.isPicDepthRequested()) {
            picDepthCallback = mCamDeviceImpl.getPictureDepthCbMappingTable().get(currentSession);
            CamDeviceChecker.checkNotNull(picDepthCallback, Type.INVALID_OPERATION,
                    "can't find pictureDepth callback on current session");
        }

        // Same preview-target rule as takeMultiPicture: main preview surface first, then the
        // preview-callback reader, else null.
        Surface previewSurface = null;
        if (0 < mCamDeviceImpl.getMainPreviewRequestCnt()) {
            previewSurface = mCamDeviceImpl.getMainPreviewSurface();
        } else if (0 < mCamDeviceImpl.getMainPreviewCbRequestCnt() && null != mCamDeviceImpl.getMainPreviewImageReader()) {
            previewSurface = mCamDeviceImpl.getMainPreviewImageReader().getSurface();
        }

        // The preview timestamp is stamped into the picture builders for this single request and
        // cleared again before submission.
        final long latestPreviewTimestamp = mCamDeviceImpl.getLatestPreviewTimestamp();
        CLog.i(TAG, "takePicture - latestPreviewTimestamp : " + latestPreviewTimestamp);

        int captureSequenceId;

        Pair<CaptureRequest.Builder, Set<String>> builder = null;
        try {
            // Each picture call takes a new build number from the device counter.
            SemCaptureRequest.set(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            SemCaptureRequest.set(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, latestPreviewTimestamp);
            builder = requestOptions.addTarget(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(), previewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                    mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            // The replaced values come back so the builder can be restored once the request has
            // been built.
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(builder);

            // Build the request and send the request.
            CaptureRequest request = builder.first.build();

            // Restoring after build() leaves the built request with the option values while the
            // shared builder returns to its earlier settings.
            for (Map.Entry<CaptureRequest.Key, ?> oldOption : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + oldOption.getKey() + " value : " + oldOption.getValue());
                SemCaptureRequest.set(builder.first, builder.second, oldOption.getKey(), oldOption.getValue());
            }
            // Cleared once the request exists, so requests built later from these builders carry
            // no stale preview timestamp.
            SemCaptureRequest.set(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_LATEST_PREVIEW_TIMESTAMP, 0L);
            // A single capture is recorded as position 1 of 1, with the callbacks checked above.
            mCamDeviceImpl.getPictureRequestInfoMappingTable().put(request,
                    new CamDeviceUtils.PictureRequestInfo(requestOptions.getRequestedPictureCnt(),
                            requestOptions.isThumbnailRequested(),
                            new CamDeviceUtils.CallbackHolder<>(
                                    pictureCallback,
                                    thumbnailCallback,
                                    picDepthCallback),
                            1, 1));
            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(request);
            }
            // Results go through a CamDevicePicCaptureCallback on the capture-callback handler,
            // which reports to the session's picture callback.
            captureSequenceId = currentSession.capture(request, new CamDevicePicCaptureCallback(
                    mCamDeviceImpl, pictureCallback), mCamDeviceImpl.getCaptureCallbackHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(Type.INVALID_OPERATION, e);
        } finally {
            // Runs on success and on failure, so the picture targets never stay on the shared
            // builder.
            if (builder != null) {
                requestOptions.removeTarget(builder.first, previewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            }
        }
        // Marks a capture as pending, which stops takeMultiPicture and both burst starts until it
        // is reset.
        mCamDeviceImpl.setCaptureState(1);

        return captureSequenceId;
    }

    /**
     * Aborts everything queued or in flight, waits briefly for the device to report ready, then
     * lets CamDeviceImpl restart the repeating preview and returns that result.
     */
    @Override
    public int restartPreviewRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "restartPreviewRepeating");

        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, Type.NO_CAPTURE_SESSION);

        try {
            TraceWrapper.traceBegin("AbortCapture");
            // abortCaptures drops pending captures and the repeating request, so the preview stops
            // until restartPreviewRepeatingInternal sets it again.
            currentSession.abortCaptures();
            try {
                // The latch is armed by the device, and the wait ends when it is released or after
                // 100 ms. The timeout result is ignored and an interrupt is only logged, so the
                // restart always follows a successful abort.
                mCamDeviceImpl.setCamDeviceReadyLatchEnable().await(WAITING_ON_READY_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                CLog.e(TAG, "restartPreviewRepeating - Interrupted while waiting latch.");
            }
            TraceWrapper.traceEnd();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException e) {
            throw new CamDeviceException(Type.INVALID_OPERATION, e);
        }

        // Reached only when the abort did not throw; its sequence id is the method's result.
        return mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "applySettings");
        return mCamDeviceImpl.restartPreviewRepeatingInternal();
    }

    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");

        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, Type.NO_CAPTURE_SESSION);
        // The state changes before the abort, so it stays stopped even when abortCaptures throws.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());
        try {
            TraceWrapper.traceBegin("AbortCapture");
            currentSession.abortCaptures();
            TraceWrapper.traceEnd();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException e) {
            throw new CamDeviceException(Type.INVALID_OPERATION, e);
        }
    }

    @Override
    public void setParameters(final CameraDevice device, final String parameters) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setParameters(%s)", parameters);
        try {
            SemCameraParameter.applyToCameraDevice(device, parameters);
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (Exception e) {
            throw new CamDeviceException(Type.INVALID_OPERATION, e);
        }

    }

    @Override
    public int setAfTrigger(int afTrigger) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfTrigger(%d)", afTrigger);

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);

        return setTriggerInternal(metaMap,
                CameraDevice.SESSION_OPERATION_MODE_CONSTRAINED_HIGH_SPEED
                        == mCamDeviceImpl.getSessionMode());
    }

    @Override
    public int setAePreCaptureTrigger(int aePreCaptureTrigger) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAePreCaptureTrigger(%d)", aePreCaptureTrigger);

        if (CameraDevice.SESSION_OPERATION_MODE_CONSTRAINED_HIGH_SPEED == mCamDeviceImpl.getSessionMode()) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "sessionMode is highSpeed");
        }

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, aePreCaptureTrigger);
        return setTriggerInternal(metaMap, false);
    }

    @Override
    public int setAfAndAePreCaptureTrigger(int afTrigger, int aePreCaptureTrigger) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfAndAePreCaptureTrigger(%d)(%d)", afTrigger, aePreCaptureTrigger);

        if (CameraDevice.SESSION_OPERATION_MODE_CONSTRAINED_HIGH_SPEED == mCamDeviceImpl.getSessionMode()) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "sessionMode is highSpeed");
        }

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        metaMap.put(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
        metaMap.put(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, aePreCaptureTrigger);
        return setTriggerInternal(metaMap, false);
    }

    @Override
    public <T> int setTrigger(CaptureRequest.Key<T> metaKey, final T metaData) throws CamDeviceException, CamAccessException {
        if (metaKey != null) {
            CLog.i(TAG, "setTrigger - %s : %s", metaKey, StringUtils.deepToString(metaData));
        } else {
            CLog.i(TAG, "setTrigger - empty");
        }

        Map<CaptureRequest.Key, Object> metaMap = new HashMap<>();
        // A null key leaves the map empty, and a preview burst is still sent, with no extra
        // values.
        Optional.ofNullable(metaKey).ifPresent(key -> metaMap.put(key, metaData));

        return setTriggerInternal(metaMap,
                CameraDevice.SESSION_OPERATION_MODE_CONSTRAINED_HIGH_SPEED
                        == mCamDeviceImpl.getSessionMode());
    }

    /**
     * Builds the preview request list from CamDeviceImpl with metaMap applied and sends it once
     * through captureBurst, returning the sequence id. The repeating request itself is not
     * changed.
     */
    private int setTriggerInternal(Map<CaptureRequest.Key, Object> metaMap, boolean isHighSpeedRequests)
            throws CamDeviceException, CamAccessException {
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, Type.NO_CAPTURE_SESSION);

        // The burst reports to the latest preview-state callback; without one it is refused before
        // any request is built.
        PreviewStateCallback previewStateCallback = mCamDeviceImpl.getLatestPreviewStateCallback();
        CamDeviceChecker.checkNotNull(previewStateCallback, Type.INVALID_OPERATION,
                "can't find previewStateCallback on current session");

        int id;
        List<CaptureRequest> requestList = mCamDeviceImpl.createPreviewCaptureRequestList(metaMap, isHighSpeedRequests);
        // Only the first request is dumped, and only when the list is non-empty, so get(0) cannot
        // fail on an empty list.
        if (DEBUG && (0 < requestList.size())) {
            DebugUtils.dumpCaptureRequest(requestList.get(0));
        }

        CamDevicePrevSingleCaptureCallback previewSingleCaptureCallback = new CamDevicePrevSingleCaptureCallback(mCamDeviceImpl, previewStateCallback);
        try {
            // Results go through a CamDevicePrevSingleCaptureCallback on the background handler,
            // not the capture-callback handler the picture paths use.
            id = currentSession.captureBurst(requestList, previewSingleCaptureCallback,
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CamDeviceException(Type.INVALID_OPERATION, e);
        }

        // The callback is registered with the device only after the session accepted the burst, so
        // a failed submission leaves nothing registered.
        mCamDeviceImpl.registerCamDeviceCaptureCallback(previewSingleCaptureCallback);

        return id;
    }

    @Override
    public int startBurstPictureRepeating(CamDeviceRequestOptions requestOptions) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "startBurstPictureRepeating requestOptions : %s", requestOptions);

        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, Type.NO_CAPTURE_SESSION);

        // Unlike single and multi pictures, this path needs the main preview surface and has no
        // preview-callback reader fallback.
        Surface previewSurface = mCamDeviceImpl.getMainPreviewSurface();
        CamDeviceChecker.checkNotNull(previewSurface, Type.NO_PREVIEW_SURFACE);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap =
                mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(pictureRequestBuilderMap, Type.NO_REQUEST_BUILDER);

        final BurstPictureCallback burstPictureCallback = mCamDeviceImpl.getBurstPictureCbMappingTable()
                .get(currentSession);
        CamDeviceChecker.checkNotNull(burstPictureCallback, Type.INVALID_OPERATION,
                "can't find burst picture callback on current session");

        // Refused while a capture is pending, as in takeMultiPicture.
        if (1 == mCamDeviceImpl.getCaptureState()) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "pending capture request exist");
        }

        if (mCamDeviceImpl.getSessionMode() != CameraDevice.SESSION_OPERATION_MODE_NORMAL) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "sessionMode is not default");
        }

        // A requested thumbnail needs a registered callback; depth is never wired here, and the
        // holder below passes null for it.
        ThumbnailCallback thumbnailCallback = null;
        if (requestOptions.isThumbnailRequested()) {
            thumbnailCallback = mCamDeviceImpl.getThumbnailCbMappingTable().get(currentSession);
            CamDeviceChecker.checkNotNull(thumbnailCallback, Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        int captureSequenceId;

        Pair<CaptureRequest.Builder, Set<String>> builder = null;
        try {
            // A new build number goes on the picture builders; no preview timestamp is stamped on
            // this path.
            SemCaptureRequest.set(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            builder = requestOptions.addTarget(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(), previewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                    mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            // The old values are kept so the shared builder can be reverted after build().
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(builder);

            // Build the request and send the request.
            CaptureRequest request = builder.first.build();

            for (Map.Entry<CaptureRequest.Key, ?> oldOption : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + oldOption.getKey() + " value : " + oldOption.getValue());
                SemCaptureRequest.set(builder.first, builder.second, oldOption.getKey(), oldOption.getValue());
            }
            // Registered as position 1 of 1 under the single request that the repeat sends again
            // for every frame.
            mCamDeviceImpl.getPictureRequestInfoMappingTable().put(request,
                    new CamDeviceUtils.PictureRequestInfo(requestOptions.getRequestedPictureCnt(),
                            requestOptions.isThumbnailRequested(),
                            new CamDeviceUtils.CallbackHolder<>(burstPictureCallback, thumbnailCallback, null),
                            1, 1));
            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(request);
            }
            // setRepeatingRequest replaces the preview repeat. The callback is given the built
            // request and runs on the background handler.
            captureSequenceId = currentSession.setRepeatingRequest(request,
                    new CamDeviceBurstPicCaptureCallback(mCamDeviceImpl, burstPictureCallback, request),
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(Type.INVALID_OPERATION, e);
        } finally {
            // The targets come off the shared builder whether or not the repeat was accepted.
            if (builder != null) {
                requestOptions.removeTarget(builder.first, previewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
            }
        }

        // Both changes happen only after the repeat was accepted: capture state 1 blocks further
        // picture bursts, and the repeating state moves from preview to picture.
        mCamDeviceImpl.setCaptureState(1);
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStatePicture());

        return captureSequenceId;
    }

    @Override
    public int startBurstPicRecordRepeating(List<CamDeviceRequestOptions> requestOptionsList)
            throws CamDeviceException, CamAccessException {
        CameraCaptureSession currentSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(currentSession, Type.NO_CAPTURE_SESSION);

        // The main preview surface is required and is added as the preview target of every request
        // in the list.
        Surface mainPreviewSurface = mCamDeviceImpl.getMainPreviewSurface();
        CamDeviceChecker.checkNotNull(mainPreviewSurface, Type.NO_PREVIEW_SURFACE);

        // Record builders are used instead of picture builders, so the requests start from the
        // recording templates.
        Map<Pair<String, Set<String>>, CaptureRequest.Builder> recordRequestBuilderMap =
                mCamDeviceImpl.getRecordRequestBuilderMap();
        CamDeviceChecker.checkNotNull(recordRequestBuilderMap, Type.NO_REQUEST_BUILDER);

        // Results still go to the session's burst-picture callback, which must exist.
        final BurstPictureCallback burstPictureCallback = mCamDeviceImpl.getBurstPictureCbMappingTable()
                .get(currentSession);
        CamDeviceChecker.checkNotNull(burstPictureCallback, Type.INVALID_OPERATION,
                "can't find burst picture callback on current session");

        if (1 == mCamDeviceImpl.getCaptureState()) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "pending capture request exist");
        }

        if (mCamDeviceImpl.getSessionMode() != CameraDevice.SESSION_OPERATION_MODE_NORMAL) {
            throw new CamDeviceException(Type.INVALID_OPERATION, "sessionMode is not default");
        }

        Pair<CaptureRequest.Builder, Set<String>> builder = null;
        CamDeviceRequestOptions requestOptions = null;

        int sequenceId;
        try {
            // One build number is taken and stamped on all record builders for the whole list.
            SemCaptureRequest.set(recordRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, mCamDeviceImpl.getAndIncreaseRequestBuildNumber());
            List<CaptureRequest> requestList = new ArrayList<>();

            Map<CaptureRequest, CamDeviceUtils.PictureRequestInfo> pictureRequestInfoMap =
                    mCamDeviceImpl.getPictureRequestInfoMappingTable();
            // 1-based positions as in takeMultiPicture: each info stores i and the list size. An
            // empty list makes setRepeatingBurst throw IllegalArgumentException, which becomes
            // INVALID_OPERATION.
            for (int i = 1; i <= requestOptionsList.size(); i++) {
                requestOptions = requestOptionsList.get(i-1);

                builder = requestOptions.addTarget(recordRequestBuilderMap, mCamDeviceImpl.getId(),
                        mCamDeviceImpl.getOutputConfigurationList(), mainPreviewSurface,
                        mCamDeviceImpl.getPicImageReaderMap(), mCamDeviceImpl.getThumbnailImageReader(),
                        mCamDeviceImpl.getPictureDepthImageReader());
                // The record surface is added on top of the option's targets, so every frame of
                // the burst feeds the recorder as well.
                builder.first.addTarget(mCamDeviceImpl.getRecordSurface());
                Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(builder);

                // Built before the restore loop, so the request keeps the option's values.
                CaptureRequest request = builder.first.build();
                for (Map.Entry<CaptureRequest.Key, ?> oldOption : oldOptions.entrySet()) {
                    CLog.v(TAG, "restore oldOption key : " + oldOption.getKey() + " value : " + oldOption.getValue());
                    SemCaptureRequest.set(builder.first, builder.second, oldOption.getKey(), oldOption.getValue());
                }

                // Thumbnail and depth callbacks are looked up only on request and are not checked,
                // so either may be null in the holder.
                CamDeviceUtils.PictureRequestInfo pictureRequestInfo =
                        new CamDeviceUtils.PictureRequestInfo(
                                requestOptions.getRequestedPictureCnt(),
                                requestOptions.isThumbnailRequested(),
                                new CamDeviceUtils.CallbackHolder<>(
                                        burstPictureCallback,
                                        requestOptions.isThumbnailRequested() ?
                                                mCamDeviceImpl.getThumbnailCbMappingTable().get(currentSession) : null,
                                        requestOptions.isPicDepthRequested() ?
                                                mCamDeviceImpl.getPictureDepthCbMappingTable().get(currentSession) : null),
                                i, requestOptionsList.size());
                pictureRequestInfoMap.put(request, pictureRequestInfo);

                if (DEBUG) {
                    DebugUtils.dumpCaptureRequest(request);
                }

                requestList.add(request);
                // Both the option targets and the record surface are removed each iteration; the
                // finally block repeats this for the last builder when a step throws.
                requestOptions.removeTarget(builder.first, mainPreviewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
                builder.first.removeTarget(mCamDeviceImpl.getRecordSurface());
            }
            // setRepeatingBurst replaces the preview repeat and sends the list in order again and
            // again. The callback gets the full request list, and results are posted on the
            // background handler.
            sequenceId = currentSession.setRepeatingBurst(requestList,
                    new CamDeviceBurstPicRecordCaptureCallback(mCamDeviceImpl, burstPictureCallback, requestList),
                    mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException ca) {
            throw new CamAccessException(ca);
        } catch (SecurityException se) {
            throw new CamAccessException(se);
        } catch (IllegalArgumentException | IllegalStateException i) {
            throw new CamDeviceException(Type.INVALID_OPERATION, i);
        } finally {
            if (builder != null && requestOptions != null) {
                requestOptions.removeTarget(builder.first, mainPreviewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());
                builder.first.removeTarget(mCamDeviceImpl.getRecordSurface());
            }
        }
        // Set only after the repeating burst is accepted: a capture is marked pending and the
        // device moves to the burst-picture-record repeating state.
        mCamDeviceImpl.setCaptureState(1);
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingBurstPicRecord());

        return sequenceId;
    }

}
