/*
 * Holds the camera device's state while a record request is repeating, and routes every call
 * through the shared CamDeviceImpl. applySettings restarts the record request, picking the
 * high-speed variant in session mode 1. Triggers go out as a one-shot burst of record requests.
 * takePicture submits a single still capture that also targets the record surface. stopRepeating
 * switches to the stopped state and then aborts captures. Picture builders borrowed from
 * CamDeviceImpl are changed only for one request: added targets are removed in a finally block and
 * changed options are written back after build.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;
import android.view.Surface;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.parameter.SemCameraParameter;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DebugUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * CamDeviceRepeatState for repeating record-only mode<br>
 *
 * @hide
 */
class CamDeviceRepeatingStateRecord extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingRecord");
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStateRecord(CamDeviceImpl camDeviceImpl) {
        mCamDeviceImpl = camDeviceImpl;
    }

    @Override
    public int applySettings() throws CamDeviceException, CamAccessException {
        // No session null check is made here; the chosen restart method's return value is passed
        // back unchanged.
        CLog.i(TAG, "applySettings");
        // session mode 1 is the high speed session
        return (1 == mCamDeviceImpl.getSessionMode()) ?
                mCamDeviceImpl.restartHighSpeedRecordRepeatingInternal() :
                mCamDeviceImpl.restartRecordRepeatingInternal();
    }

    @Override
    public final int getId() {
        return REPEATING_RECORD;
    }

    @Override
    public void setParameters(CameraDevice camDevice, String parameter)
            throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setParameters(%s)", parameter);
        try {
            // Access and security failures become CamAccessException; any other exception thrown
            // while applying the parameter string becomes INVALID_OPERATION.
            SemCameraParameter.applyToCameraDevice(camDevice, parameter);
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (Exception e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int setAfTrigger(int afTrigger) throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "setAfTrigger(%d)", afTrigger);
        Map<CaptureRequest.Key, Object> metaDataMap = new HashMap<>();
        // The AF trigger is wrapped as a one-entry key map so it takes the same burst path as
        // setTrigger.
        metaDataMap.put(CaptureRequest.CONTROL_AF_TRIGGER, afTrigger);
        return setTriggerInternal(metaDataMap, 1 == mCamDeviceImpl.getSessionMode());
    }

    @Override
    public <T> int setTrigger(CaptureRequest.Key<T> triggerKey,
                              T triggerValue) throws CamDeviceException, CamAccessException {
        if (triggerKey != null) {
            // Used for logging only; deepToString lets array values print their contents.
            CLog.i(TAG, "setTrigger - %s : %s", triggerKey, StringUtils.deepToString(triggerValue));
        } else {
            CLog.i(TAG, "setTrigger - empty");
        }
        Map<CaptureRequest.Key, Object> metaDataMap = new HashMap<>();
        // A null key leaves the map empty, and setTriggerInternal is still called, so a request
        // burst is sent without trigger metadata.
        Optional.ofNullable(triggerKey).ifPresent(key -> metaDataMap.put(key, triggerValue));
        return setTriggerInternal(metaDataMap, 1 == mCamDeviceImpl.getSessionMode());
    }

    @SuppressWarnings("unchecked")
    private int setTriggerInternal(Map<CaptureRequest.Key, Object> metaDataMap, boolean isHighSpeedSession)
            throws CamDeviceException, CamAccessException {
        CameraCaptureSession session = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(session, CamDeviceException.Type.NO_CAPTURE_SESSION);
        CamDevice.RecordStateCallback recordStateCallback = mCamDeviceImpl.getLatestRecordStateCallback();
        // The latest record state callback is required because the single-capture callback created
        // below reports to it.
        CamDeviceChecker.checkNotNull(recordStateCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find recordStateCallback on current session");
        List<CaptureRequest> captureRequests =
                mCamDeviceImpl.createRecordCaptureRequestList(metaDataMap, isHighSpeedSession);
        // The size check keeps get(0) from failing on an empty list, and only the first request is
        // dumped.
        if (DEBUG && captureRequests.size() > 0) {
            DebugUtils.dumpCaptureRequest(captureRequests.get(0));
        }
        CamDeviceRecSingleCaptureCallback singleCaptureCallback = new CamDeviceRecSingleCaptureCallback(
                mCamDeviceImpl, recordStateCallback);
        int seqId;
        try {
            // captureBurst submits the whole list once as one sequence on the background handler,
            // rather than as a repeating request.
            seqId = session.captureBurst(captureRequests, singleCaptureCallback, mCamDeviceImpl.getBackgroundHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
        // The callback is registered only after captureBurst returns, so a submission that throws
        // leaves no registered callback behind.
        mCamDeviceImpl.registerCamDeviceCaptureCallback(singleCaptureCallback);
        return seqId;
    }

    @Override
    public void stopRepeating() throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "stopRepeating");
        CameraCaptureSession session = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(session, CamDeviceException.Type.NO_CAPTURE_SESSION);
        // Switching to stopped first means the device stays marked stopped even when abortCaptures
        // throws.
        mCamDeviceImpl.setRepeatingState(mCamDeviceImpl.getRepeatingStateStopped());
        try {
            TraceWrapper.traceBegin("AbortCapture");
            // Camera2 abortCaptures discards pending and in-progress captures as well as the
            // repeating request, unlike a plain stopRepeating.
            session.abortCaptures();
            TraceWrapper.traceEnd();
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        }
    }

    @Override
    public String toString() {
        return "REPEATING_RECORD";
    }

    @Override
    public int takePicture(CamDeviceRequestOptions requestOptions)
            throws CamDeviceException, CamAccessException {
        CLog.i(TAG, "takePicture requestOptions : %s", requestOptions);
        CameraCaptureSession session = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(session, CamDeviceException.Type.NO_CAPTURE_SESSION);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap =
                mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(pictureRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

        CamDevice.PictureCallback pictureCallback =
                (CamDevice.PictureCallback) mCamDeviceImpl.getPictureCbMappingTable().get(session);
        CamDeviceChecker.checkNotNull(pictureCallback, CamDeviceException.Type.INVALID_OPERATION,
                "can't find picture callback on current session");

        // This check runs after the lookups, so a missing builder map or picture callback is
        // reported ahead of a non-default session mode.
        if (mCamDeviceImpl.getSessionMode() != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        CamDevice.ThumbnailCallback thumbnailCallback = null;
        // The thumbnail and depth callbacks are required only when the request options ask for
        // those outputs; otherwise they stay null.
        if (requestOptions.isThumbnailRequested()) {
            thumbnailCallback = (CamDevice.ThumbnailCallback) mCamDeviceImpl.getThumbnailCbMappingTable().get(session);
            CamDeviceChecker.checkNotNull(thumbnailCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find thumbnail callback on current session");
        }

        CamDevice.PictureDepthCallback pictureDepthCallback = null;
        if (requestOptions.isPicDepthRequested()) {
            pictureDepthCallback =
                    (CamDevice.PictureDepthCallback) mCamDeviceImpl.getPictureDepthCbMappingTable().get(session);
            CamDeviceChecker.checkNotNull(pictureDepthCallback, CamDeviceException.Type.INVALID_OPERATION,
                    "can't find pictureDepth callback on current session");
        }

        Surface previewSurface = null;
        // Preview target choice: the main preview surface if preview requests are counted, else
        // the preview-callback ImageReader surface if callback requests exist and the reader is
        // set, else null. For example, a preview count of 0, a callback count of 2 and a reader
        // present give the reader's surface.
        if (mCamDeviceImpl.getMainPreviewRequestCnt() > 0) {
            previewSurface = mCamDeviceImpl.getMainPreviewSurface();
        } else if (mCamDeviceImpl.getMainPreviewCbRequestCnt() > 0
                && mCamDeviceImpl.getMainPreviewImageReader() != null) {
            previewSurface = mCamDeviceImpl.getMainPreviewImageReader().getSurface();
        }

        int seqId;
        // This is declared outside the try so the finally block can detach targets after any later
        // failure. It stays null if the failure comes before addTarget returns, and then nothing
        // is removed.
        Pair<CaptureRequest.Builder, Set<String>> pictureRequestBuilderPair = null;
        try {
            // Set RequestBuildNumber
            SemCaptureRequest.set(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER, mCamDeviceImpl.getAndIncreaseRequestBuildNumber());

            // Set output surfaces
            pictureRequestBuilderPair = requestOptions.addTarget(pictureRequestBuilderMap, mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(), previewSurface, mCamDeviceImpl.getPicImageReaderMap(),
                    mCamDeviceImpl.getThumbnailImageReader(), mCamDeviceImpl.getPictureDepthImageReader());

            // set record surface
            pictureRequestBuilderPair.first.addTarget(mCamDeviceImpl.getRecordSurface());

            // setCaptureOptions
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(pictureRequestBuilderPair);

            // Create CaptureRequest
            CaptureRequest captureRequest = pictureRequestBuilderPair.first.build();

            // restore options
            for (Map.Entry<CaptureRequest.Key, ?> key : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + key.getKey() + " value : " + key.getValue());
                SemCaptureRequest.set(pictureRequestBuilderPair.first, pictureRequestBuilderPair.second, key.getKey(),
                        key.getValue());
            }

            // store PictureRequest Information
            mCamDeviceImpl.getPictureRequestInfoMappingTable().put(captureRequest, new CamDeviceUtils.PictureRequestInfo(
                    requestOptions.getRequestedPictureCnt(), requestOptions.isThumbnailRequested(),
                    new CamDeviceUtils.CallbackHolder(pictureCallback, thumbnailCallback, pictureDepthCallback), 1, 1));
            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(captureRequest);
            }

            // Picture captures use the capture-callback handler, not the background handler used
            // for trigger bursts.
            seqId = session.capture(captureRequest,
                    new CamDevicePicCaptureCallback(mCamDeviceImpl, pictureCallback),
                    mCamDeviceImpl.getCaptureCallbackHandler());
        } catch (CameraAccessException e) {
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } finally {
            // Target cleanup runs on success and on every failure path once the builder pair
            // exists.
            if (pictureRequestBuilderPair != null) {
                requestOptions.removeTarget(pictureRequestBuilderPair.first,
                        previewSurface,
                        mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(),
                        mCamDeviceImpl.getPictureDepthImageReader());
                pictureRequestBuilderPair.first.removeTarget(mCamDeviceImpl.getRecordSurface());
            }
        }

        // Capture state 1 is set only after capture returned a sequence id; any exception above
        // skips this line.
        mCamDeviceImpl.setCaptureState(1);
        return seqId;
    }
}
