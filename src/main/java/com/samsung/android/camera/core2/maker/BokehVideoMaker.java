/*
 * Defines a bokeh video maker that keeps the base video behaviour. It only sets YUV_420_888 as the
 * main preview callback format and JPEG as the first compressed picture format, and reports its
 * own maker index and log tag.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

class BokehVideoMaker extends VideoMakerBase {
    private static final CLog.Tag BOKEH_VIDEO_TAG = new CLog.Tag(BokehVideoMaker.class.getSimpleName());

    public BokehVideoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_BOKEH_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return BOKEH_VIDEO_TAG;
    }
}
