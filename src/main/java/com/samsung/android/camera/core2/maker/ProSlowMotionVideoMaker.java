/*
 * Keeps the inherited slow-motion video behaviour, sets the main preview callback to YUV and
 * reports the pro-video maker index and its own log tag. Its preview callback configuration
 * describes only the main image callback.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.util.CLog;

class ProSlowMotionVideoMaker extends SlowMotionVideoMakerBase {
    private static final CLog.Tag PRO_SLOWMOTION_VIDEO_TAG = new CLog.Tag(ProSlowMotionVideoMaker.class.getSimpleName());

    public ProSlowMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
    }

    @Override
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig() {
        // Only the main preview image callback is described, using its format, size and option;
        // every other argument is passed as null.
        return new CamDevice.SessionConfig.PreviewCbConfig(new CamDevice.SessionConfig.ImageCbConfig(
                mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption, null), null);
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PRO_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_SLOWMOTION_VIDEO_TAG;
    }
}
