/*
 * Lists the maker classes as public Class constants and builds any of them by reflection through a
 * (Handler, Context) constructor. Callers pass one of the constants to create, which returns a new
 * maker or null. The constructor is private, so the class has static members only. Reflection
 * failures are logged instead of thrown, so callers must check for null.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.os.Handler;

import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.util.CLog;

import java.lang.reflect.InvocationTargetException;

public class MakerFactory {
    public static final Class MAKER_AUTO_PHOTO = AutoPhotoMaker.class;
    public static final Class MAKER_AUTO_BEAUTY_PHOTO = AutoBeautyPhotoMaker.class;
    public static final Class MAKER_BEAUTY_PHOTO = BeautyPhotoMaker.class;
    public static final Class MAKER_BOKEH_VIDEO = BokehVideoMaker.class;
    public static final Class MAKER_DEPTH_FOOD_PHOTO = DepthFoodPhotoMaker.class;
    public static final Class MAKER_FRC_SUPER_SLOW_MOTION_VIDEO = FrcSlowMotionVideoMaker.class;
    public static final Class MAKER_HYPERMOTION_VIDEO = HyperMotionVideoMaker.class;
    public static final Class MAKER_DUAL_BOKEH_PHOTO = DualBokehPhotoMaker.class;
    public static final Class MAKER_OUTFOCUS_PHOTO = OutFocusPhotoMaker.class;
    public static final Class MAKER_PANORAMA_PHOTO = PanoramaPhotoMaker.class;
    public static final Class MAKER_PRO_PHOTO = ProPhotoMaker.class;
    public static final Class MAKER_PRO_LITE_PHOTO = ProLitePhotoMaker.class;
    public static final Class MAKER_PRO_VIDEO = ProVideoMaker.class;
    public static final Class MAKER_REARCAM_SELFIE_PHOTO = RearCamSelfiePhotoMaker.class;
    public static final Class MAKER_SALIENCY_FOOD_PHOTO = SaliencyFoodPhotoMaker.class;
    public static final Class MAKER_SINGLE_BOKEH_PHOTO = SingleBokehPhotoMaker.class;
    public static final Class MAKER_SLOW_MOTION_VIDEO = SlowMotionVideoMaker.class;
    public static final Class MAKER_SPORTS_PHOTO = SportsPhotoMaker.class;
    public static final Class MAKER_ST_VIDEO = STVideoMaker.class;
    public static final Class MAKER_SUPER_SLOW_MOTION_VIDEO = SuperSlowMotionVideoMaker.class;
    public static final Class MAKER_VIDEO = VideoMaker.class;
    public static final Class MAKER_WIDE_SELFIE_PHOTO = WideSelfiePhotoMaker.class;
    public static final Class MAKER_STICKER_PHOTO = StickerPhotoMaker.class;
    public static final Class MAKER_ARCORE_BASIC_PHOTO = ArCoreBasicPhotoMaker.class;
    public static final Class MAKER_ARCORE_PLUS_PHOTO = ArCorePlusPhotoMaker.class;
    public static final Class MAKER_BEAUTY_VIDEO = BeautyVideoMaker.class;
    public static final Class MAKER_INSTAGRAM_PHOTO = InstagramPhotoMaker.class;
    public static final Class MAKER_SUPER_NIGHT_PHOTO = SuperNightPhotoMaker.class;
    public static final Class MAKER_MULTI_VIEW_VIDEO = MultiViewVideoMaker.class;
    public static final Class MAKER_QUICK_TAKE_VIDEO = QuickTakeVideoMaker.class;
    public static final Class MAKER_AR_PHOTO = ArPhotoMaker.class;
    public static final Class MAKER_PRO_SLOW_MOTION_VIDEO = ProSlowMotionVideoMaker.class;
    /**
     * The constructor lookup matches these parameter types exactly and in this order, so a maker
     * class needs a constructor declared as (Handler, Context).
     */
    private static final Class[] args = {Handler.class, Context.class};
    private static final CLog.Tag MAKER_FACTORY_TAG = new CLog.Tag(MakerFactory.class.getSimpleName());

    private MakerFactory() {

    }

    /**
     * Returns null when the class has no matching constructor, cannot be instantiated or accessed,
     * or its constructor throws. A class that does not implement MakerInterface fails the cast
     * with a ClassCastException, which is not caught here.
     */
    public static MakerInterface create(Class maker, Handler handler, Context context) {
        MakerInterface makerInterface = null;
        try {
            makerInterface = (MakerInterface) maker.getDeclaredConstructor(args).newInstance(handler, context);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            CLog.e(MAKER_FACTORY_TAG, "create is failed : " + e);
        } catch (InvocationTargetException e) {
            // Logs the exception thrown inside the maker's constructor rather than the reflection
            // wrapper around it.
            CLog.e(MAKER_FACTORY_TAG, "create is failed : " + e.getTargetException());
        }
        return makerInterface;
    }
}
