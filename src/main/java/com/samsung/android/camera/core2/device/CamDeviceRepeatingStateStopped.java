/*
 * Handles a picture request while the device is in the repeating-stopped state. takePicture first
 * checks that there is a capture session, a set of picture request builders and a picture callback
 * for that session, and that the session mode is 0. It then builds one still-capture request from
 * the shared builders and submits it with a single capture call. Options and output targets are
 * applied to the builders only long enough to build the request, and are then taken back off. The
 * built request is recorded in the picture-request table with its expected image count and
 * callbacks before capture is called, and the capture state is set to 1 only after capture
 * returns.
 */
package com.samsung.android.camera.core2.device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Pair;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRepeatingState;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DebugUtils;

import java.util.Map;
import java.util.Set;

class CamDeviceRepeatingStateStopped extends CamDeviceRepeatingState {
    private final CLog.Tag TAG = new CLog.Tag("RepeatingStopped");
    /**
     * The device that supplies the session, builders, image readers, callback tables and handler.
     * The state holds nothing else besides its log tag.
     */
    private final CamDeviceImpl mCamDeviceImpl;

    CamDeviceRepeatingStateStopped(CamDeviceImpl CamDeviceImpl) {
        mCamDeviceImpl = CamDeviceImpl;
    }

    @Override
    public final int getId() {
        return REPEATING_STOPPED;
    }

    @Override
    public int takePicture(CamDeviceRequestOptions requestOptions) throws CamAccessException, CamDeviceException {
        CLog.i(TAG, "takePicture requestOptions : %s", requestOptions);
        CameraCaptureSession captureSession = mCamDeviceImpl.getCaptureSession();
        CamDeviceChecker.checkNotNull(captureSession, CamDeviceException.Type.NO_CAPTURE_SESSION);

        Map<Pair<String, Set<String>>, CaptureRequest.Builder> pictureRequestBuilderMap = mCamDeviceImpl.getPictureRequestBuilderMap();
        CamDeviceChecker.checkNotNull(pictureRequestBuilderMap, CamDeviceException.Type.NO_REQUEST_BUILDER);

        // Callbacks are looked up with the current session as the key, so a callback registered
        // for another session does not match here.
        CamDevice.PictureCallback pictureCb = (CamDevice.PictureCallback) mCamDeviceImpl.getPictureCbMappingTable().get(captureSession);
        CamDeviceChecker.checkNotNull(pictureCb, CamDeviceException.Type.INVALID_OPERATION, "can't find picture callback on current session");

        int sessionMode = mCamDeviceImpl.getSessionMode();
        // Only session mode 0 is accepted. Any other mode ends the call before the builders are
        // touched or the build number is used.
        if (sessionMode != 0) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, "sessionMode is not default");
        }

        CamDevice.ThumbnailCallback thumbnailCb = null;
        CamDevice.PictureDepthCallback pictureDepthCb = null;
        // Thumbnail and depth callbacks are looked up and required only when the options ask for
        // those outputs. Otherwise they stay null and are stored as null in the callback holder.
        if (requestOptions.isThumbnailRequested()) {
            thumbnailCb = (CamDevice.ThumbnailCallback) mCamDeviceImpl.getThumbnailCbMappingTable().get(captureSession);
            CamDeviceChecker.checkNotNull(thumbnailCb, CamDeviceException.Type.INVALID_OPERATION, "can't find thumbnail callback on current session");
        }
        if (requestOptions.isPicDepthRequested()) {
            pictureDepthCb = (CamDevice.PictureDepthCallback) mCamDeviceImpl.getPictureDepthCbMappingTable().get(captureSession);
            CamDeviceChecker.checkNotNull(pictureDepthCb, CamDeviceException.Type.INVALID_OPERATION, "can't find pictureDepth callback on current session");
        }

        // Declared outside the try so the finally block can tell whether addTarget returned. If an
        // exception comes earlier, there are no targets to remove.
        Pair<CaptureRequest.Builder, Set<String>> requestBuilderPair = null;
        int sequenceId;
        try {
            // Stamps the builders for this device id with the next request build number. The
            // counter is advanced here even if the capture later fails.
            SemCaptureRequest.set(
                    pictureRequestBuilderMap,
                    mCamDeviceImpl.getId(),
                    SemCaptureRequest.CONTROL_REQUEST_BUILD_NUMBER,
                    mCamDeviceImpl.getAndIncreaseRequestBuildNumber());

            requestBuilderPair = requestOptions.addTarget(
                    pictureRequestBuilderMap,
                    mCamDeviceImpl.getId(),
                    mCamDeviceImpl.getOutputConfigurationList(),
                    null,
                    mCamDeviceImpl.getPicImageReaderMap(),
                    mCamDeviceImpl.getThumbnailImageReader(),
                    mCamDeviceImpl.getPictureDepthImageReader());

            // submitOptions returns the values it overwrote. They are written back right after
            // build(), so the built request keeps the new options while the shared builder goes
            // back to its earlier values for later requests.
            Map<CaptureRequest.Key, Object> oldOptions = requestOptions.submitOptions(requestBuilderPair);
            CaptureRequest captureRequest = requestBuilderPair.first.build();

            for (Map.Entry<CaptureRequest.Key, ?> oldOption : oldOptions.entrySet()) {
                CLog.v(TAG, "restore oldOption key : " + oldOption.getKey() + " value : " + oldOption.getValue());
                SemCaptureRequest.set(requestBuilderPair.first, requestBuilderPair.second, oldOption.getKey(), oldOption.getValue());
            }

            // The entry is keyed by the built request object. It records the requested picture
            // count as the number of images to expect, the thumbnail flag and the callbacks, and
            // marks the request as index 1 of a total of 1.
            mCamDeviceImpl.getPictureRequestInfoMappingTable().put(
                    captureRequest,
                    new CamDeviceUtils.PictureRequestInfo(
                            requestOptions.getRequestedPictureCnt(),
                            requestOptions.isThumbnailRequested(),
                            new CamDeviceUtils.CallbackHolder<>(pictureCb, thumbnailCb, pictureDepthCb),
                            1,
                            1));

            if (DEBUG) {
                DebugUtils.dumpCaptureRequest(captureRequest);
            }
            // The sequence id returned by capture is the method's result. The picture callback is
            // passed to the capture callback, which runs on the device's capture-callback handler.
            sequenceId = captureSession.capture(
                    captureRequest,
                    new CamDevicePicCaptureCallback(mCamDeviceImpl, pictureCb),
                    mCamDeviceImpl.getCaptureCallbackHandler());
        } catch (CameraAccessException e) {
            // Framework failures are wrapped. Access and security errors become
            // CamAccessException, and state or argument errors become CamDeviceException with type
            // INVALID_OPERATION.
            throw new CamAccessException(e);
        } catch (SecurityException e) {
            throw new CamAccessException(e);
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new CamDeviceException(CamDeviceException.Type.INVALID_OPERATION, e);
        } finally {
            // Runs on success and on failure, so the targets that addTarget added do not stay on
            // the shared builder after this call.
            if (requestBuilderPair != null) {
                requestOptions.removeTarget(
                        requestBuilderPair.first,
                        null,
                        mCamDeviceImpl.getPicImageReaderMap(),
                        mCamDeviceImpl.getThumbnailImageReader(),
                        mCamDeviceImpl.getPictureDepthImageReader());
            }
        }
        // Reached only when capture returned without throwing, and after the targets have already
        // been removed in the finally block.
        mCamDeviceImpl.setCaptureState(1);
        return sequenceId;
    }

    @Override
    public String toString() {
        return "REPEATING_STOPPED";
    }
}
