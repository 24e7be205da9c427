/*
 * Takes still snapshots for a video maker. takePicture first requires a connected session, then
 * resolves a numeric physical id from the running physical id or the camera id. It then builds one
 * request for a compressed JPEG and sends it to the device. The physical id is added only when the
 * device supports dynamic shot info, and a preview target is added unless the device reports no
 * preview during video snapshots.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

class ProVideoMaker extends VideoMakerBase {
    private static final CLog.Tag PRO_VIDEO_TAG = new CLog.Tag(
            ProVideoMaker.class.getSimpleName());

    public ProVideoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }


    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PRO_VIDEO_TAG, "takePicture " +
                        "dynamicShotInfo %s " +
                        "runningPhysicalId %s " +
                        "DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Both ids are strings, so a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder proRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            proRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        try {
            // A preview target is included unless the capability says video snapshots run without
            // a preview; the picture is always requested as FIRST_COMP.
            if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
                proRequestOptionsBuilder.setPreview(true);
            }
            proRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
            mCamDevice.takePicture(proRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException, with the original
            // exception as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }


    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PRO_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_VIDEO_TAG;
    }
}
