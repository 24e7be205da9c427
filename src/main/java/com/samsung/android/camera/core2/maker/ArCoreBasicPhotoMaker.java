/*
 * Concrete ArCore photo maker that supplies the hooks left open by ArCorePhotoMakerBase. It
 * reports the "arcore" operation mode and its own log tag, and rejects main preview callbacks with
 * an exception. Its surface and preview-callback preparation steps do nothing, so no preview
 * callback config is ever produced.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.util.CLog;

class ArCoreBasicPhotoMaker extends ArCorePhotoMakerBase {
    /**
     * Static, so it is already set when the base class's instance field initializer calls
     * getMakerTag, which runs before this subclass's instance fields exist.
     */
    private static final CLog.Tag ARCORE_BASIC_PHOTO_TAG = new CLog.Tag(ArCoreBasicPhotoMaker.class
            .getSimpleName());

    public ArCoreBasicPhotoMaker(Handler maHandler, Context context) {
        super(maHandler, context);
    }

    @Override
    protected String getOperationMode() {
        return "arcore";
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ARCORE_BASIC_PHOTO_TAG;
    }

    @Override
    public int setMainPreviewCallback(MakerInterface.PreviewCallback callback, Handler handler)
            throws UnsupportedOperationException {
        // Unlike the base's unsupported calls, which only log a warning, this one throws.
        throw new UnsupportedOperationException("ArCorePhotoMakerBase variants cannot support setMainPreviewCallback");
    }

    @Override
    protected void prepareSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        return;
    }

    @Override
    protected void preparePreviewCbConfig(DeviceConfiguration deviceConfiguration) {
        return;
    }

    @Override
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig(CamCapability camCapability) {
        // Null means no preview callback config, in line with the empty preparation steps above.
        return null;
    }
}
