/*
 * Abstract photo maker for ArCore-capable camera devices, layered on PhotoMakerBase.
 * checkValidConnection requires a non-null device that supports ArCore, a non-null configuration
 * with non-null parameters, and either a main preview surface or its size. The session config it
 * builds carries only the main preview surface option. Every picture, thumbnail and depth callback
 * config is null, and repeating requests enable only the ArCore preview key. Settings, restart and
 * AF/AE trigger calls log a warning and do nothing, returning -1 where an int is expected, while
 * sub preview callbacks throw.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

public abstract class ArCorePhotoMakerBase extends PhotoMakerBase {
    /**
     * Filled by calling the subclass's getMakerTag from inside this constructor, so an override
     * must not rely on subclass instance fields.
     */
    private final CLog.Tag ARCORE_PHOTO_TAG = getMakerTag();

    protected ArCorePhotoMakerBase(Handler maHandler, Context context) {
        super(maHandler, context);
    }

    @Override
    protected void checkValidConnection(CamDevice camDevice, DeviceConfiguration deviceConfiguration) {
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        if (!camDevice.isSupportArCore()) {
            throw new IllegalArgumentException("camDevice must support ArCore in this maker which extends ArCorePhotoMakerBase");
        }
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");

        // Either the surface or just its size is enough; the connection is rejected only when both
        // are missing.
        if (deviceConfiguration.getMainPreviewSurface() == null && deviceConfiguration.getMainPreviewSurfaceSize() == null) {
            throw new IllegalArgumentException("cannot configure previewCb");
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        if (mCamDevice != null) {
            // Only the preview builder map is filled here. When mCamDevice is null the method logs
            // an error and returns without throwing.
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 3, null);
        } else {
            CLog.e(ARCORE_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    @Override
    protected CamDevice.SessionConfig.SurfaceConfig createSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        // Only mMainPreviewSurfaceOption is passed; every other preview slot and both trailing
        // configs are null.
        return new CamDevice.SessionConfig.SurfaceConfig(new CamDevice.SessionConfig.PreviewSurfaceConfig(null,
                mMainPreviewSurfaceOption, null,
                null, null), null, null);
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.DepthCbConfig createDepthCbConfig() {
        return null;
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        // Enables just the ArCore preview repeating key; camCapability is not consulted.
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_AR_CORE, true);
    }

    @Override
    public int applySettings() throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support applySettings");
        // Returns -1 rather than throwing despite the throws clause, so callers must check the
        // result.
        return -1;
    }

    @Override
    public int restartPreviewRepeating() throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support restartPreviewRepeating");
        return -1;
    }

    @Override
    public void setAfTrigger(int triggerStart) throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAfTrigger");
        return;
    }

    @Override
    public void setAfAndAePreCaptureTrigger(int afTrigger, int aePrecaptureTrigger)
            throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAfAndAePreCaptureTrigger");
        return;
    }

    @Override
    public void setAePreCaptureTrigger(int aePrecaptureTrigger)
            throws UnsupportedOperationException {
        CLog.w(ARCORE_PHOTO_TAG, "ArCorePhotoMakerBase variants cannot support setAePreCaptureTrigger");
        return;
    }

    @Override
    public int setSubPreviewCallback(MakerInterface.PreviewCallback callback, Handler handler) {
        // The only unsupported call in this class that throws instead of logging.
        throw new UnsupportedOperationException("MakerInterface variants cannot support setSubPreviewCallback");
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_NONE;
    }
}
