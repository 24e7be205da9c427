/*
 * Sets the preview callback to YUV and sets all three compressed picture callbacks to JPEG; all
 * other behaviour comes from VideoMaker, with its own maker index and log tag.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

public class QuickTakeVideoMaker extends VideoMaker {
    private static final CLog.Tag QUICKTAKE_VIDEO_TAG = new CLog.Tag(
            QuickTakeVideoMaker.class.getSimpleName());

    protected QuickTakeVideoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_QUICK_TAKE_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return QUICKTAKE_VIDEO_TAG;
    }
}
