/*
 * Specializes VideoMakerBase with its own maker index and log tag, and switches the main preview
 * callback format to YUV_420_888.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

class MultiViewVideoMaker extends VideoMakerBase {
                                                    private final static CLog.Tag MULTI_VIEW_VIDEO_TAG
            = new CLog.Tag(MultiViewVideoMaker.class.getSimpleName());

    public MultiViewVideoMaker(Handler handler, Context context) {
        super(handler, context);
        // Set after super() so that it replaces any format the base constructor assigned.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_MULTI_VIEW_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return MULTI_VIEW_VIDEO_TAG;
    }
}
