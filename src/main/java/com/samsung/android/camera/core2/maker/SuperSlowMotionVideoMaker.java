/*
 * Super slow motion video maker that leaves all the work to VideoMakerBase. It only fixes
 * YUV_420_888 for main preview callbacks and JPEG for the first compressed picture, and reports
 * its own maker index and log tag.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

class SuperSlowMotionVideoMaker extends VideoMakerBase {

    private static final CLog.Tag SUPER_SLOWMOTION_VIDEO_TAG = new CLog.Tag(SuperSlowMotionVideoMaker.class.getSimpleName());

    public SuperSlowMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SUPER_SLOW_MOTION_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SUPER_SLOWMOTION_VIDEO_TAG;
    }
}
