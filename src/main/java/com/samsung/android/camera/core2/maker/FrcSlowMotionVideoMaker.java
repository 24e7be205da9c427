/*
 * Slow-motion video maker that adds only its own log tag and reports the super-slow-motion maker
 * index on top of SlowMotionVideoMakerBase.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.util.CLog;

class FrcSlowMotionVideoMaker extends SlowMotionVideoMakerBase {

    private static final CLog.Tag FRC_SLOWMOTION_VIDEO_TAG = new CLog.Tag(FrcSlowMotionVideoMaker.class.getSimpleName());

    public FrcSlowMotionVideoMaker(Handler handler, Context context) {
        super(handler, context);
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SUPER_SLOW_MOTION_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return FRC_SLOWMOTION_VIDEO_TAG;
    }
}
