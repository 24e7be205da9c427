/*
 * Builds the preview surface for a beauty photo maker variant. createPrivatePreviewSurface wraps
 * the caller's surface in a private native surface and sets its format, scaling mode and
 * orientation, using the sensor orientation from the capability. It reports its own maker index
 * and log tag.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.NativeUtils;

class RearCamSelfiePhotoMaker extends BeautyPhotoMaker {
    private static final CLog.Tag REARCAM_SELFIE_PHOTO_TAG = new CLog.Tag(
            RearCamSelfiePhotoMaker.class.getSimpleName());

    public RearCamSelfiePhotoMaker(Handler handler, Context context) {
        super(handler, context);

    }

    @Override
    protected Surface createPrivatePreviewSurface(Surface previewSurface,
                                                  CamCapability camCapability, int flipMode) {
        CLog.v(REARCAM_SELFIE_PHOTO_TAG, "createPrivatePreviewSurface - %s, " +
                "lensFacing %d, sensorOrientation %d", previewSurface,
                0, camCapability.getSensorOrientation());
        // If there is no preview surface, no private surface is created and null is returned.
        Surface privatePreviewSurface = null;
        if (previewSurface != null) {
            try {
                privatePreviewSurface = NativeUtils.createPrivateSurface(previewSurface);
                // The private surface is set to NV21 before its scaling mode and orientation are
                // applied.
                NativeUtils.setSurfaceFormat(privatePreviewSurface, ImageFormat.NV21, true);
                NativeUtils.setScalingMode(privatePreviewSurface, 1);
                // The same fixed 0 that the log prints as lensFacing is passed here, together with
                // the sensor orientation.
                NativeUtils.setSurfaceOrientation(privatePreviewSurface,
                        0,
                        camCapability.getSensorOrientation());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                // An abandoned buffer queue during any of these steps is rethrown as
                // IllegalArgumentException, with the cause's text appended to the message.
                throw new IllegalArgumentException("set attribute for privatePreviewSurface fail - " + e);
            }
        }
        return privatePreviewSurface;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_REAR_CAM_SELFIE;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return REARCAM_SELFIE_PHOTO_TAG;
    }
}
