/*
 * Video maker that uses YUV_420_888 for main preview callbacks and JPEG for first-composite
 * pictures, with its own log tag and the hyper-motion maker index; everything else comes from
 * VideoMakerBase.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

class HyperMotionVideoMaker extends VideoMakerBase {

    private static final CLog.Tag HYPER_MOTION_VIDEO_TAG = new CLog.Tag(HyperMotionVideoMaker.class.getSimpleName());

    public HyperMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_HYPER_MOTION_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return HYPER_MOTION_VIDEO_TAG;
    }
}
