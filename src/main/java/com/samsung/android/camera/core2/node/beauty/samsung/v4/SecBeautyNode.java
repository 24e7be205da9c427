/*
 * Runs a native beauty and face-reshape library on camera preview frames and still pictures, as
 * one node in the camera pipeline. Each setter caches a level or flag in the base class and
 * forwards it to the library as an id/value property command, and most skip the call when the
 * value has not changed. onInitialized first registers three native callbacks, then runs
 * prepare-init and either the video or the photo init, and only then hands over to the base class.
 * processPreview and processPicture run the native passes, and processPicture also attaches any
 * debug data that a callback left in mDebugInfo.
 */
package com.samsung.android.camera.core2.node.beauty.samsung.v4;

import android.graphics.Point;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode.Command;
import com.samsung.android.camera.core2.node.NativeNode.NativeCallback;
import com.samsung.android.camera.core2.node.beauty.samsung.SecBeautyNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Version-4 node: it maps the base node's beauty API onto typed Command objects and the three
 * private property id enums declared at the end of the class.
 */
public class SecBeautyNode extends SecBeautyNodeBase {
    private static final CLog.Tag SEC_BEAUTY_V4_TAG = new CLog.Tag("V4/" + SecBeautyNode.class.getSimpleName());
    /**
     * Each Command pairs a distinct numeric id with its argument types and return type. The three
     * property commands take (property id, value), with the id taken from BeautyProperty,
     * ReshapeProperty or CameraProperty. The Boolean-returning commands report whether the native
     * step succeeded.
     */
    private static final Command<Void> NATIVE_COMMAND_BEAUTY_PROPERTY =
            new Command<Void>(0, Integer.class, Integer.class) {
            };
    private static final Command<Void> NATIVE_COMMAND_RESHAPE_PROPERTY =
            new Command<Void>(1, Integer.class, Integer.class) {
            };
    private static final Command<Void> NATIVE_COMMAND_CAMERA_PROPERTY =
            new Command<Void>(2, Integer.class, Integer.class) {
            };
    private static final Command<Void> NATIVE_COMMAND_SW_FACE_DETECTION_MODE =
            new Command<Void>(10, Boolean.class) {
            };
    private static final Command<Void> NATIVE_COMMAND_PRO_LIGHTING_TYPE =
            new Command<Void>(11, Integer.class) {
            };
    private static final Command<Void> NATIVE_COMMAND_PREPARE_INIT =
            new Command<Void>(99, Boolean.class) {
            };
    private static final Command<Boolean> NATIVE_COMMAND_INIT =
            new Command<Boolean>(100, Size.class, Integer.class, Integer.class) {
            };
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS_BEAUTY =
            new Command<Boolean>(101, Long.class, ImageInfo.StrideInfo.class) {
            };
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS_BEAUTY_FOR_CAPTURE =
            new Command<Boolean>(102, DirectBuffer.class, Size.class, ImageInfo.StrideInfo.class) {
            };
    private static final Command<Boolean> NATIVE_COMMAND_RECONFIGURE =
            new Command<Boolean>(103, Size.class, Integer.class) {
            };
    private static final Command<Boolean> NATIVE_COMMAND_INIT_FOR_VIDEO =
            new Command<Boolean>(104, Size.class, Integer.class) {
            };
    private static final Command<Boolean> NATIVE_COMMAND_PROCESS_CAPTURE_VIDEO =
            new Command<Boolean>(105, DirectBuffer.class, Size.class, ImageInfo.StrideInfo.class) {
            };
    /**
     * Forwards software face-detection results to the node callback; a null array from native
     * becomes an empty array, so listeners never receive null.
     */
    private final NativeCallback mBeautyFaceDataNativeCallback =
            new NativeCallback<Face[], Void, Void>(1) {
                @Override
                public void onPostEventFromNative(Face[] faces, Void paramB, Void paramC) {
                    if (faces == null) {
                        mNodeCallback.onSwFaceDetection(new Face[0]);
                    } else {
                        mNodeCallback.onSwFaceDetection(faces);
                    }
                }
            };
    /**
     * Only stores the latest debug blob; processPicture later copies it into the picture's
     * ImageInfo and clears it, and deinitialize clears it as well.
     */
    private final NativeCallback mBeautyDebugInfoNativeCallback =
            new NativeCallback<byte[], Void, Void>(2) {
                @Override
                public void onPostEventFromNative(byte[] debugInfo, Void paramB, Void paramC) {
                    mDebugInfo = debugInfo;
                }
            };
    /**
     * Receives the native preview-processing outcome together with its error code.
     */
    private final NativeCallback mBeautyPreviewResultNativeCallback =
            new NativeCallback<Integer, Integer, Void>(3) {
                @Override
                public void onPostEventFromNative(Integer result, Integer errorCode, Void paramC) {
                    // only a result of 1 is forwarded
                    if (Objects.equals(result, 1)) {
                        mNodeCallback.onPreviewProcessResult(result, errorCode);
                    }
                }
            };

    /**
     * All configuration is delegated to the base constructor with this version's tag; no native
     * work happens here, since that waits for onInitialized.
     */
    public SecBeautyNode(BeautyInitParam initParam, NodeCallback cb) {
        super(100400, SEC_BEAUTY_V4_TAG, initParam, cb, true);
        CLog.i(SEC_BEAUTY_V4_TAG, "created - %s", initParam);
    }

    @Override
    public void reconfigure(BeautyInitParam initParam) {
        CLog.i(SEC_BEAUTY_V4_TAG, "reconfigure - %s", initParam);
        // The base class updates the shared state first, so the native reconfigure below reads the
        // new mPreviewSize and mLensFacing.
        super.reconfigure(initParam);

        // Unlike most property setters, a failed reconfigure is fatal and is surfaced as
        // InvalidOperationException.
        if (!nativeCall(NATIVE_COMMAND_RECONFIGURE, mPreviewSize, mLensFacing)) {
            throw new InvalidOperationException("reconfigure fail");
        }
    }

    /**
     * Relighting is not supported by this node: the getters report null, false or 0, and the
     * setters ignore their argument.
     */
    @Override
    public Point getRelightDirection() {
        return null;
    }

    @Override
    public void setRelightDirection(Point direction) {
        ;
    }

    @Override
    public boolean getRelightEnabled() {
        return false;
    }

    @Override
    public void setRelightEnabled(boolean enabled) {
        ;
    }

    @Override
    public int getRelightLevel() {
        return 0;
    }

    @Override
    public void setRelightLevel(int level) {
        ;
    }

    @Override
    public void setBeautyFaceRetouchLevel(int level) {
        // Retouch drives two properties with one level: soften, and brighten with brighten-control
        // set to 0 first. setSkinBrightLevel instead sends brighten-control 1, so whichever of the
        // two runs last decides the control mode the library sees.
        if (mBeautyFaceRetouchLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setBeautyFaceRetouchLevel " + level);
            mBeautyFaceRetouchLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_SOFTEN.getId(), level);
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_BRIGHTEN_CONTROL.getId(), 0);
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_BRIGHTEN.getId(), level);
        }
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        // Always sent, even when unchanged; the library receives the orientation derived from
        // device orientation, lens facing and sensor orientation, not the raw device value.
        mDeviceOrientation = deviceOrientation;
        tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY, CameraProperty.CAMERA_ORIENTATION.getId(),
                ImageUtils.getObjectOrientation(deviceOrientation, mLensFacing, mSensorOrientation));
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        // Level setters like this one cache the value and call native only on a change. For
        // example, calling with 3 twice sends a single property command.
        if (mBeautyEyeEnlargeLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setEyeEnlargementLevel " + level);
            mBeautyEyeEnlargeLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_EYE.getId(), level);
        }
    }

    @Override
    public void setFaceColorLevel(int level) {
        if (mBeautyFaceColorLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setFaceColorLevel " + level);
            mBeautyFaceColorLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_FACECOLOR.getId(), level);
        }
    }

    @Override
    public void setSmartBeautyLevel(int level) {
        if (mSmartBeautyLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setSmartBeautyLevel " + level);
            mSmartBeautyLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_AUTOMATIC_LEVEL.getId(), level);
        }
    }

    @Override
    public void setSmartBeautyEnable(boolean enable) {
        // The three boolean setters from here on send 1 or 0 on every call, with no change check.
        mEnableSmartBeauty = enable;
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_AUTOMATIC_ENABLE.getId(), enable ? 1 : 0);
    }

    @Override
    public void setBeautyBypass(boolean enable) {
        mBeautyBypass = enable;
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_BYPASS.getId(), enable ? 1 : 0);
    }

    @Override
    public void setBeautyEffectIgnore(boolean enable) {
        mBeautyEffectIgnore = enable;
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_OFF.getId(), enable ? 1 : 0);
    }

    @Override
    public void setFaceDetectionEnable(boolean enabled) {
        // Toggles the native software face detection; its results come back through
        // mBeautyFaceDataNativeCallback.
        if (mFaceDetectionEnable != enabled) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setFaceDetectionEnable " + enabled);
            mFaceDetectionEnable = enabled;
            tryNativeCall(NATIVE_COMMAND_SW_FACE_DETECTION_MODE, enabled);
        }
    }

    @Override
    public void setBeautyStrEnable(boolean enable) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setBeautyStrEnable " + enable);
        mBeautyStrEnable = enable;
        tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY, CameraProperty.CAMERA_STR_ENABLE.getId(), enable ? 1 : 0);
    }

    @Override
    public void setIsoProperty(int iso) {
        // Not logged because processPicture may call it for every picture; the change check avoids
        // a native call when the ISO repeats.
        if (mIsoProperty != iso) {
            mIsoProperty = iso;
            tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY, CameraProperty.CAMERA_ISO.getId(), iso);
        }
    }

    @Override
    public void setProlightingType(int type) {
        if (mProLightingType != type) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setProlightingType " + type);
            mProLightingType = type;
            tryNativeCall(NATIVE_COMMAND_PRO_LIGHTING_TYPE, type);
        }
    }

    /**
     * Always sends brighten-control 1 before the brighten level. The order matters: the control
     * value is in place before the level it governs.
     */
    @Override
    public void setSkinBrightLevel(int level) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setSkinBrightLevel " + level);
        mBeautySkinBrightLevel = level;
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_BRIGHTEN_CONTROL.getId(), 1);
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_BRIGHTEN.getId(), level);
    }

    @Override
    public void setBeautySmoothnessLevel(int level) {
        CLog.i(SEC_BEAUTY_V4_TAG, "setBeautySmoothnessLevel " + level);
        mBeautySmoothnessLevel = level;
        tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_SOFTEN.getId(), level);
    }

    @Override
    public void setSlimFaceLevel(int level) {
        if (mBeautySlimFaceLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setSlimFaceLevel " + level);
            mBeautySlimFaceLevel = level;
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_SLIMFACE.getId(), level);
        }
    }

    @Override
    public void setSaveAsFlipProperty(boolean enabled) {
        // Also called from processPicture with the flip state of each picture; the guard sends the
        // property only when that state actually flips.
        if (mFrontSaveAsFlipProperty != enabled) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setSaveAsFlipProperty " + enabled);
            mFrontSaveAsFlipProperty = enabled;
            tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY, CameraProperty.CAMERA_FRONT_SAVE_AS_FLIP.getId(), enabled ? 1 : 0);
        }
    }

    @Override
    public void setSelfieToneMode(int toneMode) {
        if (mSelfieToneMode != toneMode) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setSelfieToneMode " + toneMode);
            mSelfieToneMode = toneMode;
            // Sends the field just assigned, which equals toneMode.
            tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY, CameraProperty.CAMERA_SELFIE_TONE_MODE.getId(), mSelfieToneMode);
        }
    }

    @Override
    public void setReshapeEyeLevel(int level) {
        // The reshape setters use RESHAPE_PROPERTY with ids from ReshapeProperty, one per facial
        // region, and are guarded against repeated values.
        if (mBeautyReshapeEyeLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeEyeLevel " + level);
            mBeautyReshapeEyeLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY, ReshapeProperty.RESHAPE_EYE_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeCheekLevel(int level) {
        if (mBeautyReshapeCheekLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeCheekLevel " + level);
            mBeautyReshapeCheekLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY, ReshapeProperty.RESHAPE_CHEEK_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeNoseLevel(int level) {
        if (mBeautyReshapeNoseLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeNoseLevel " + level);
            mBeautyReshapeNoseLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY, ReshapeProperty.RESHAPE_NOSE_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeLipLevel(int level) {
        if (mBeautyReshapeLipLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeLipLevel " + level);
            mBeautyReshapeLipLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY, ReshapeProperty.RESHAPE_LIP_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeChinLevel(int level) {
        if (mBeautyReshapeChinLevel != level) {
            CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeChinLevel " + level);
            mBeautyReshapeChinLevel = level;
            tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY, ReshapeProperty.RESHAPE_CHIN_LEVEL.getId(), level);
        }
    }

    @Override
    public void setReshapeAutoSupport(int autoSupport) {
        // Sent on every call, with no change check.
        CLog.i(SEC_BEAUTY_V4_TAG, "setReshapeAutoSupport " + autoSupport);
        mBeautyReshapeAutoSupport = autoSupport;
        tryNativeCall(NATIVE_COMMAND_RESHAPE_PROPERTY, ReshapeProperty.RESHAPE_AUTO_SUPPORT.getId(), autoSupport);
    }

    @Override
    public ImageBuffer processPicture(ImageBuffer picture, ExtraBundle param) {
        CLog.i(SEC_BEAUTY_V4_TAG, "processPicture E");
        // When no picture beauty is needed, the picture passes through untouched, but pending
        // debug info is still attached below.
        if (needPictureBeauty()) {
            try {
                CaptureResult captureResult = picture.getImageInfo().getCaptureResult();
                // A missing flip-mode key counts as 0. Any set bit in the low two bits enables
                // save-as-flip: a value of 2 gives true, and 4 gives false.
                int scalerFlipMode = (int) Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
                CLog.d(SEC_BEAUTY_V4_TAG, "[processPicture] SemCaptureResult.SCALER_FLIP_MODE value=" + scalerFlipMode);
                setSaveAsFlipProperty((scalerFlipMode & 3) != 0);
                // Only the first element of the sensitivity array is used as the ISO property.
                Optional<int[]> isoValue = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY));
                isoValue.ifPresent(iso -> {
                    CLog.d(SEC_BEAUTY_V4_TAG, "[processPicture] SemCaptureResult.SENSOR_WDR_SENSITIVITY value=" + StringUtils.deepToString(iso));
                    setIsoProperty(iso[0]);
                });

                Optional<Integer> dsHintValue = Optional.ofNullable(SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
                dsHintValue.ifPresent(value -> {
                    CLog.d(SEC_BEAUTY_V4_TAG, "[processPicture] SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT value=" + value);
                    // Sent on every picture in which the hint is present, with no change check.
                    tryNativeCall(NATIVE_COMMAND_CAMERA_PROPERTY, CameraProperty.CAMERA_CONTROL_DYNAMIC_SHOT_HINT.getId(), value);
                });

                // Read here but used only on the non-video path below, as the preview-brighten
                // property.
                Integer patchValue = param.get(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN);

                ImageInfo.StrideInfo strideInfo = picture.getImageInfo().getStrideInfo();
                // Video mode must use the video capture command, which matches the video init done
                // in onInitialized.
                if (mVideoMode) {
                    if (!nativeCall2(NATIVE_COMMAND_PROCESS_CAPTURE_VIDEO, picture, picture.getImageInfo().getSize(), strideInfo)) {
                        CLog.e(SEC_BEAUTY_V4_TAG, "processPicture fail - process beauty for capture fail");
                        // On native failure the node reports the error and returns null instead of
                        // the picture.
                        mNodeCallback.onError();
                        return null;
                    }
                } else {
                    // The preview-brighten value is passed before processing, so the capture pass
                    // can use it.
                    nativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_PREV_BRIGHTEN.getId(), patchValue);
                    if (!nativeCall2(NATIVE_COMMAND_PROCESS_BEAUTY_FOR_CAPTURE, picture, picture.getImageInfo().getSize(), strideInfo)) {
                        CLog.e(SEC_BEAUTY_V4_TAG, "processPicture fail - process beauty for capture fail");
                        mNodeCallback.onError();
                        return null;
                    }
                }
            } catch (InvalidOperationException e) {
                CLog.e(SEC_BEAUTY_V4_TAG, "processPicture fail - " + e);
                mNodeCallback.onError();
                return null;
            }
        } else {
            CLog.i(SEC_BEAUTY_V4_TAG, "processPicture - needPictureBeauty is false");
        }
        // Debug data comes from the native debug callback; clearing it after use keeps one blob
        // from being attached to a later picture.
        if (mDebugInfo != null) {
            picture.getImageInfo().setExtraDebugInfoApp4(mDebugInfo);
            mDebugInfo = null;
        }
        CLog.i(SEC_BEAUTY_V4_TAG, "processPicture X");
        return picture;
    }

    @Override
    public Image processPreview(Image preview, ExtraBundle param) {
        // The library works on the frame through its native context, and on success the same Image
        // object is returned. Failures return null without calling onError, unlike processPicture.
        if (needPreviewBeauty()) {
            try {
                ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(preview);
                if (!nativeCall(NATIVE_COMMAND_PROCESS_BEAUTY, NativeUtils.getNativeContext(preview), strideInfo)) {
                    CLog.e(SEC_BEAUTY_V4_TAG, "processPreview fail - process beauty fail");
                    return null;
                }
            } catch (InvalidOperationException e) {
                CLog.e(SEC_BEAUTY_V4_TAG, "processPreview fail - " + e);
                return null;
            }
        }
        return preview;
    }

    @Override
    protected void onInitialized(Map<Command<?>, Object[]> demands) {
        CLog.i(SEC_BEAUTY_V4_TAG, "onInitialized");

        // Callbacks are registered before any native init, so events raised during or right after
        // init are not lost.
        setNativeCallback(mBeautyFaceDataNativeCallback);
        setNativeCallback(mBeautyDebugInfoNativeCallback);
        setNativeCallback(mBeautyPreviewResultNativeCallback);

        // The lite-support feature flag is passed in PREPARE_INIT before the init command; the
        // result of this call is not checked.
        boolean isLite = FloatingFeatureUtils.getFeatureBoolean("SEC_FLOATING_FEATURE_SAIV_SUPPORT_BEAUTY_LITE");
        nativeCall(NATIVE_COMMAND_PREPARE_INIT, isLite);

        // Video mode sends INIT_FOR_VIDEO, which takes no beauty-mode argument. Photo mode sends
        // INIT with the beauty-face config read from floating features. Either failure aborts
        // initialization with InvalidOperationException.
        if (mVideoMode) {
            if (!nativeCall(NATIVE_COMMAND_INIT_FOR_VIDEO, mPreviewSize, mLensFacing)) {
                throw new InvalidOperationException("onInitialized fail - init lib fail");
            }
        } else {
            int beautyMode = FloatingFeatureUtils.getFeatureInt("SEC_FLOATING_FEATURE_SAIV_CONFIG_BEAUTY_FACE");
            if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing, beautyMode)) {
                throw new InvalidOperationException("onInitialized fail - init lib fail");
            }
        }
        // Both of these shooting modes get an extra mode-config property right after a successful
        // init.
        if (mShootingMode == SemCameraMetadata.CONTROL_SHOOTING_MODE_ST_REAR
                || mShootingMode == SemCameraMetadata.CONTROL_SHOOTING_MODE_ST_FRONT) {
            tryNativeCall(NATIVE_COMMAND_BEAUTY_PROPERTY, BeautyProperty.BEAUTY_MODE_CONFIG.getId(), 106);
        }
        // Base initialization runs only after the native library is initialized and configured.
        super.onInitialized(demands);
    }

    @Override
    public void deinitialize() {
        // Cleared before base teardown, so debug data from this session cannot attach to a picture
        // taken after re-initialization.
        mDebugInfo = null;
        super.deinitialize();
    }

    /**
     * Ids sent as the first argument of BEAUTY_PROPERTY. Most are numbered 0 to 10, and mode
     * config uses 100.
     */
    private enum BeautyProperty {
        BEAUTY_SOFTEN(0),
        BEAUTY_BRIGHTEN(1),
        BEAUTY_EYE(2),
        BEAUTY_SLIMFACE(3),
        BEAUTY_FACECOLOR(4),
        BEAUTY_AUTOMATIC_LEVEL(5),
        BEAUTY_AUTOMATIC_ENABLE(6),
        BEAUTY_BYPASS(7),
        BEAUTY_OFF(8),
        BEAUTY_PREV_BRIGHTEN(9),
        BEAUTY_BRIGHTEN_CONTROL(10),
        BEAUTY_MODE_CONFIG(100),
        ;
        private final int mId;

        BeautyProperty(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Ids sent as the first argument of RESHAPE_PROPERTY, one for each reshape region plus the
     * auto-support flag.
     */
    private enum ReshapeProperty {
        RESHAPE_EYE_LEVEL(0),
        RESHAPE_CHEEK_LEVEL(1),
        RESHAPE_NOSE_LEVEL(2),
        RESHAPE_LIP_LEVEL(3),
        RESHAPE_CHIN_LEVEL(4),
        RESHAPE_AUTO_SUPPORT(5),
        ;
        private int mId;

        ReshapeProperty(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Ids sent as the first argument of CAMERA_PROPERTY. CAMERA_LLS, CAMERA_SCENEBV and
     * CAMERA_FRONT are not sent by any method in this class.
     */
    private enum CameraProperty {
        CAMERA_LLS(0),
        CAMERA_SCENEBV(1),
        CAMERA_FRONT_SAVE_AS_FLIP(2),
        CAMERA_STR_ENABLE(3),
        CAMERA_FRONT(4),
        CAMERA_ISO(5),
        CAMERA_ORIENTATION(6),
        CAMERA_SELFIE_TONE_MODE(7),
        CAMERA_CONTROL_DYNAMIC_SHOT_HINT(8),
        ;

        private int mId;

        CameraProperty(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }
}
