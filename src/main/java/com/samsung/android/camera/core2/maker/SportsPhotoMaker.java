/*
 * Builds and submits one still-capture request for the sports mode on top of PhotoMakerBase. The
 * constructor fixes the callback image formats: YUV_420_888 for main preview and thumbnail, and
 * JPEG for the first compressed picture. takePicture needs a connected session and picks the
 * physical camera to capture from. It adds dynamic-shot hints only when the device capability
 * reports them, always asks for the first compressed picture, and asks for a thumbnail only once a
 * thumbnail callback size is set. Device failures reach the caller as InvalidOperationException.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Optional;

class SportsPhotoMaker extends PhotoMakerBase {

    private static final CLog.Tag SPORTS_PHOTO_TAG = new CLog.Tag(SportsPhotoMaker.class.getSimpleName());

    public SportsPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SPORTS_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        // Refuse to build a request unless the device session is CONNECTED.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Uses the running physical id when one is set and the logical camera id otherwise; either
        // string must parse as an integer, or parseInt throws NumberFormatException before any
        // request is built.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder sportsRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        CamCapability camCapability = mCamDevice.getCamCapability();
        // The hint, extra info, device info, physical id and preview choice are attached only when
        // the capability reports dynamic-shot support; otherwise the request carries none of them
        // and preview stays at the builder's default.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            sportsRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            sportsRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                sportsRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            sportsRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

            // Whether the preview target joins this capture is derived from the extra-info value
            // through PublicMetadata, so the same value both travels in the request and decides
            // the preview.
            sportsRequestOptionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        sportsRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);

        // A null thumbnail size means no thumbnail stream was configured, so no thumbnail is
        // requested.
        sportsRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);

        try {
            mCamDevice.takePicture(sportsRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SPORTS;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SPORTS_PHOTO_TAG;
    }
}
