/*
 * Drives a native single-image bokeh library: setters store beauty, orientation and scene settings
 * in fields and pass them to native as numbered commands, and preview frames go to native together
 * with an optional depth buffer. Native callbacks, registered in onInitialized before native init
 * runs, report faces, errors, preview status and landmarks to mNodeCallback. The same callbacks
 * also fill mSefData under fixed keys, and sendNextNode hands that data on once SEF_MAX_SIZE
 * entries exist, together with a copy of mResultBuffer. reconfigure resets per-session state, and
 * onDeinitialized releases the depth and result buffers.
 */
package com.samsung.android.camera.core2.node.singleBokeh.samsung;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class SecSingleBokehNodeBase extends SingleBokehNodeBase {
    /**
     * Entry count mSefData must reach before sendNextNode delivers it; the callbacks write keys 0,
     * 2, 3, 4 and 5, so any three distinct keys are enough, e.g. keys 0 and 2 from one metadata
     * event plus key 3 from a software-depth event.
     */
    protected static final int SEF_MAX_SIZE = 3;

    /**
     * In each Command the first constructor argument is the native command id and the classes
     * after it give the argument types in order; this one takes the device orientation and the
     * object orientation computed from it.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_ORIENTATION = new NativeNode.Command<Void>(
            1000, Integer.class, Integer.class) {};

    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SW_FACE_DETECTION_MODE = new NativeNode.Command<Void>(
            10, Boolean.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_PREVIEW_SKIN_SOFTEN_LEVEL = new NativeNode.Command<Void>(
            20, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_PICTURE_SKIN_SOFTEN_LEVEL = new NativeNode.Command<Void>(
            21, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SKIN_BRIGHT_LEVEL = new NativeNode.Command<Void>(
            22, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_EYE_ENLARGEMENT_LEVEL = new NativeNode.Command<Void>(
            23, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SLIM_FACE_LEVEL = new NativeNode.Command<Void>(
            24, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_FACE_COLOR_LEVEL = new NativeNode.Command<Void>(
            25, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SELFIE_TONE_MODE = new NativeNode.Command<Void>(
            26, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_LLS = new NativeNode.Command<Void>(
            30, Boolean.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SCENE_BV = new NativeNode.Command<Void>(
            31, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_FRONT_SAVE_AS_FLIP = new NativeNode.Command<Void>(
            32, Boolean.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_PORTRAIT_INFO = new NativeNode.Command<Void>(
            40, Integer.class, Integer.class) {};
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SENSOR_CAMERA_LANDSCAPE = new NativeNode.Command<Void>(
            41, Boolean.class) {}; // isLandscape

    /**
     * Takes preview size and lens facing; a false result makes onInitialized and reconfigure throw
     * InvalidOperationException.
     */
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(
            100, Size.class, Integer.class) {};
    /**
     * Per-frame call: native image context of the preview, the depth buffer (null when none is
     * set) and the frame's stride info.
     */
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_BOKEH = new NativeNode.Command<Boolean>(
            101, Long.class, DirectBuffer.class, ImageInfo.StrideInfo.class) {};
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_BOKEH_FOR_CAPTURE = new NativeNode.Command<Boolean>(
            102, DirectBuffer.class, DirectBuffer.class, SingleBokehCaptureParam.class) {};
    /**
     * Takes the output picture size and a state value supplied by the caller of
     * prepareTakePicture.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_PROCESS_BOKEH_PREPARE_CAPTURE = new NativeNode.Command<Void>(
            103, Size.class, Integer.class) {};
    protected static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_PREVIEW_FOCUED_RECT = new NativeNode.Command<Boolean>(
            104, Rect.class) {};

    /**
     * Callback id 1; a null face array from native becomes an empty array, so onSwFaceDetection
     * never receives null.
     */
    protected final NativeNode.NativeCallback mSingleBokehFaceNativeCallback = new NativeNode.NativeCallback<Face[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(Face[] facesInArrayBase, Void arg2, Void arg3) {
            if (facesInArrayBase == null) {
                mNodeCallback.onSwFaceDetection(new Face[0]);
            } else {
                mNodeCallback.onSwFaceDetection(facesInArrayBase);
            }
        }
    };

    /**
     * Callback id 3 forwards the native error code to the node callback unchanged.
     */
    protected final NativeNode.NativeCallback mSingleBokehErrorNativeCallback = new NativeNode.NativeCallback<Integer, Void, Void>(3) {
        @Override
        public void onPostEventFromNative(Integer errCode, Void arg2, Void arg3) {
            mNodeCallback.onError(errCode);
        }
    };

    /**
     * Callback id 4 fills two SEF slots at once, metadata under key 0 and depth under key 2; a
     * repeat event before delivery overwrites both.
     */
    protected final NativeNode.NativeCallback mSingleBokehSefDataNativeCallback = new NativeNode.NativeCallback<byte[], byte[], Void>(4) {
        @Override
        public void onPostEventFromNative(byte[] metadata, byte[] depth, Void arg3) {
            CLog.i(getNodeTag(), "set SefData - metadata,depth");
            mSefData.put(0, metadata);
            mSefData.put(2, depth);
        }
    };

    /**
     * Callback id 5 stores software depth under key 3, replacing any undelivered entry there.
     */
    protected final NativeNode.NativeCallback mSingleBokehSefSwDepthDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(5) {
        @Override
        public void onPostEventFromNative(byte[] depth, Void arg2, Void arg3) {
            CLog.i(getNodeTag(), "set SefData - sw depth");
            mSefData.put(3, depth);
        }
    };

    /**
     * Callback id 6 stores hardware depth under key 4, replacing any undelivered entry there.
     */
    protected final NativeNode.NativeCallback mSingleBokehSefHwDepthDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(6) {
        @Override
        public void onPostEventFromNative(byte[] depth, Void arg2, Void arg3) {
            CLog.i(getNodeTag(), "set SefData - hw depth");
            mSefData.put(4, depth);
        }
    };

    /**
     * Callback id 7 passes native preview status and face rectangles straight to
     * onSingleBokehInfoChanged.
     */
    protected final NativeNode.NativeCallback mSingleBokehPreviewStatusNativeCallback = new NativeNode.NativeCallback<Integer, Rect[], Void>(7) {
        @Override
        public void onPostEventFromNative(Integer status, Rect[] faces, Void arg3) {
            mNodeCallback.onSingleBokehInfoChanged(status, faces);
        }
    };

    /**
     * Callback id 8 passes landmark and influence arrays straight to onPreviewLandmark.
     */
    protected final NativeNode.NativeCallback mSingleBokehPreviewLandMarkNativeCallback = new NativeNode.NativeCallback<int[][], int[][], Void>(8) {
        @Override
        public void onPostEventFromNative(int[][] landMark, int[][] influenceInfo, Void arg3) {
            mNodeCallback.onPreviewLandmark(landMark, influenceInfo);
        }
    };

    /**
     * Callback id 9 stores the matting buffer under key 5.
     */
    protected final NativeNode.NativeCallback mSingleBokehSefMattingDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(9) {
        @Override
        public void onPostEventFromNative(byte[] matting, Void arg2, Void arg3) {
            CLog.i(getNodeTag(), "set SefData - matting buffer");
            mSefData.put(5, matting);
        }
    };

    protected final SingleBokehNodeBase.NodeCallback mNodeCallback;

    protected CamCapability mCamCapability;
    protected ImageInfo mResultImageInfo;
    protected DirectBuffer mResultBuffer;
    protected DirectBuffer mDepthBuffer;

    /**
     * Sent as the first element of the pair put into the extra bundle next to the SEF list.
     */
    protected int mSefProcessId;
    /**
     * SEF slots keyed by the callback that filled them; cleared on reconfigure, on deinit and
     * after each delivery. Being a HashMap, values() order is not tied to the key order.
     */
    protected final Map<Integer, byte[]> mSefData = new HashMap<>();

    /**
     * Held in onDeinitialized while the result buffer, result info and SEF data are torn down.
     */
    protected final Object mPictureLock = new Object();
    protected Size mPreviewSize;
    protected Size mOutputPictureSize;
    protected boolean mFaceDetectionEnable;
    protected int mBokehPreviewSkinSoftLevel;
    protected int mBokehPictureSkinSoftLevel;
    protected int mBokehSkinBrightLevel;
    protected int mBokehEyeEnlargeLevel;
    protected int mBokehSlimFaceLevel;
    protected int mBokehFaceColorLevel;
    protected int mBokehFaceRetouchLevel;
    protected int mSelfieToneMode;
    protected int mDeviceOrientation;
    protected int mSensorOrientation;
    /**
     * Integer.MIN_VALUE marks that setSpecialEffectInfo has not been called yet.
     */
    protected int mSpecialType = Integer.MIN_VALUE;
    protected int mLensFacing;
    protected boolean mFrontSaveAsFlipProperty;
    protected boolean mIsSensorCameraLandscape;
    protected boolean mLLSProperty;
    protected int mSceneBvProperty;

    /**
     * Both arguments are null-checked before any field reads them; lens facing and sensor
     * orientation are taken from the capability once here and refreshed by reconfigure.
     */
    public SecSingleBokehNodeBase(int id, CLog.Tag tag, SingleBokehInitParam initParam, SingleBokehNodeBase.NodeCallback callback) {
        super(id, tag, true);

        ConditionChecker.checkNotNull(initParam, "singleBokehInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = initParam.previewSize;
        mSefProcessId = initParam.sefProcessId;
        mCamCapability = initParam.camCapability;
        mLensFacing = initParam.camCapability.getLensFacing();
        mSensorOrientation = initParam.camCapability.getSensorOrientation();
        mNodeCallback = callback;
    }

    /**
     * Resets depth buffer, result info and SEF data for a new session. Native init is repeated
     * only when the node is already initialized and the lens facing differs from the stored one;
     * mLensFacing is updated after the comparison, so the check sees the old value.
     */
    @Override
    public synchronized void reconfigure(SingleBokehInitParam initParam) {
        CLog.i(getNodeTag(), "reconfigure - %s", initParam);

        mDepthBuffer = null;
        mPreviewSize = initParam.previewSize;
        mSefProcessId = initParam.sefProcessId;
        mSensorOrientation = initParam.camCapability.getSensorOrientation();
        mResultImageInfo = new ImageInfo();
        mSefData.clear();

        if (isInitialized()) {
            if (!Objects.equals(mLensFacing, initParam.camCapability.getLensFacing())) {
                if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, initParam.camCapability.getLensFacing())) {
                    throw new InvalidOperationException("onInitialized fail - init lib fail");
                }
            }
        }

        mLensFacing = initParam.camCapability.getLensFacing();
    }

    @Override
    public int getBokehFaceRetouchLevel() {
        return mBokehFaceRetouchLevel;
    }

    /**
     * One retouch level fans out to preview soften, picture soften and skin bright; eye, slim face
     * and face color levels stay as they were.
     */
    @Override
    public void setBokehFaceRetouchLevel(int level) {
        CLog.i(getNodeTag(), "setBokehFaceRetouchLevel " + level);
        mBokehFaceRetouchLevel = level;

        setPreviewSkinSoftenLevel(level);
        setPictureSkinSoftenLevel(level);
        setSkinBrightLevel(level);
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * The object orientation sent alongside is derived from device orientation, the stored lens
     * facing and sensor orientation, so it is only as current as the last constructor or
     * reconfigure call.
     */
    @Override
    public void setDeviceOrientation(int orientation) {
        CLog.i(getNodeTag(), "setDeviceOrientation " + orientation);
        mDeviceOrientation = orientation;
        tryNativeCall(NATIVE_COMMAND_ORIENTATION, orientation, ImageUtils.getObjectOrientation(orientation, mLensFacing, mSensorOrientation));
    }

    @Override
    public int getEyeEnlargementLevel() {
        return mBokehEyeEnlargeLevel;
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        CLog.i(getNodeTag(), "setEyeEnlargementLevel " + level);
        mBokehEyeEnlargeLevel = level;
        tryNativeCall(NATIVE_COMMAND_EYE_ENLARGEMENT_LEVEL, level);
    }

    @Override
    public int getFaceColorLevel() {
        return mBokehFaceColorLevel;
    }

    @Override
    public void setFaceColorLevel(int level) {
        CLog.i(getNodeTag(), "setFaceColorLevel " + level);
        mBokehFaceColorLevel = level;
        tryNativeCall(NATIVE_COMMAND_FACE_COLOR_LEVEL, level);
    }

    @Override
    public boolean getFaceDetectionEnable() {
        return mFaceDetectionEnable;
    }

    @Override
    public void setFaceDetectionEnable(boolean enable) {
        CLog.i(getNodeTag(), "setFaceDetectionEnable " + enable);
        mFaceDetectionEnable = enable;
        tryNativeCall(NATIVE_COMMAND_SW_FACE_DETECTION_MODE, enable);
    }

    @Override
    public boolean getLLSProperty() {
        return mLLSProperty;
    }

    /**
     * Native is told only on a change; since the field starts false, a first call with false sends
     * nothing.
     */
    @Override
    public void setLLSProperty(boolean enable){
        if (mLLSProperty != enable) {
            CLog.i(getNodeTag(), "setLLSProperty " + enable);
            mLLSProperty = enable;
            tryNativeCall(NATIVE_COMMAND_LLS, enable);
        }
    }

    /**
     * Only the first AF region is used; with no region focusedRect stays null and null is passed
     * on. Any return value of the conversion is ignored, so native sees only what the call leaves
     * in focusedRect. Nothing is sent before a preview size is known.
     */
    @Override
    public void setAfRegion(MeteringRectangle[] afRegion, Rect cropRegion, Rect activeArraySize) {
        if (mPreviewSize != null) {
            Rect focusedRect = null;
            if (afRegion != null && afRegion.length > 0) {
                focusedRect = afRegion[0].getRect();
            }

            CalculationUtils.convertRectActiveArrayBaseToImageBase(focusedRect, mPreviewSize, activeArraySize, cropRegion);
            tryNativeCall(NATIVE_COMMAND_PROCESS_PREVIEW_FOCUED_RECT, focusedRect);
        }
    }

    @Override
    public int getSceneBvProperty() {
        return mSceneBvProperty;
    }

    /**
     * Sent only on a change, so a first value of 0 is never passed to native because the field
     * starts at 0.
     */
    @Override
    public void setSceneBvProperty(int bvProperty){
        if (mSceneBvProperty != bvProperty) {
            CLog.i(getNodeTag(), "setSceneBvProperty " + bvProperty);
            mSceneBvProperty = bvProperty;
            tryNativeCall(NATIVE_COMMAND_SCENE_BV, bvProperty);
        }
    }

    @Override
    public int getPictureSkinSoftenLevel() {
        return mBokehPictureSkinSoftLevel;
    }

    @Override
    public void setPictureSkinSoftenLevel(int level) {
        CLog.i(getNodeTag(), "setPictureSkinSoftenLevel " + level);
        mBokehPictureSkinSoftLevel = level;
        // Unlike the other level setters this one goes through tryNativeCall2.
        tryNativeCall2(NATIVE_COMMAND_PICTURE_SKIN_SOFTEN_LEVEL, level);
    }

    @Override
    public int getPreviewSkinSoftenLevel() {
        return mBokehPreviewSkinSoftLevel;
    }

    @Override
    public void setPreviewSkinSoftenLevel(int level) {
        CLog.i(getNodeTag(), "setSkinSoftenLevel " + level);
        mBokehPreviewSkinSoftLevel = level;
        tryNativeCall(NATIVE_COMMAND_PREVIEW_SKIN_SOFTEN_LEVEL, level);
    }

    @Override
    public int getSkinBrightLevel() {
        return mBokehSkinBrightLevel;
    }

    @Override
    public void setSkinBrightLevel(int level) {
        CLog.i(getNodeTag(), "setSkinBrightLevel " + level);
        mBokehSkinBrightLevel = level;
        tryNativeCall(NATIVE_COMMAND_SKIN_BRIGHT_LEVEL, level);
    }

    @Override
    public int getSlimFaceLevel() {
        return mBokehSlimFaceLevel;
    }

    @Override
    public void setSlimFaceLevel(int level) {
        CLog.i(getNodeTag(), "setSlimFaceLevel " + level);
        mBokehSlimFaceLevel = level;
        tryNativeCall(NATIVE_COMMAND_SLIM_FACE_LEVEL, level);
    }

    @Override
    public int getSelfieToneMode() {
        return mSelfieToneMode;
    }

    @Override
    public void setSelfieToneMode(int level) {
        CLog.i(getNodeTag(), "setSelfieToneMode " + level);
        mSelfieToneMode = level;
        tryNativeCall(NATIVE_COMMAND_SELFIE_TONE_MODE, level);
    }

    /**
     * Stores the type for getSpecialEffectType and sends type and version without a change check
     * or log.
     */
    @Override
    public void setSpecialEffectInfo(int type, int version) {
        mSpecialType = type;
        tryNativeCall(NATIVE_COMMAND_PORTRAIT_INFO, type, version);
    }

    @Override
    public boolean getSensorCameraLandscape() {
        return mIsSensorCameraLandscape;
    }

    @Override
    public void setSensorCameraLandscape(boolean isLandscape) {
        CLog.i(getNodeTag(), "mSensorCameraLandscape " + isLandscape);
        mIsSensorCameraLandscape = isLandscape;
        tryNativeCall(NATIVE_COMMAND_SENSOR_CAMERA_LANDSCAPE, isLandscape);
    }

    @Override
    public int getSpecialEffectType() {
        return mSpecialType;
    }

    @Override
    public boolean getSaveAsFlipProperty() {
        return mFrontSaveAsFlipProperty;
    }

    @Override
    public void setSaveAsFlipProperty(boolean isFlipped) {
        CLog.i(getNodeTag(), "setSaveAsFlipProperty " + isFlipped);
        mFrontSaveAsFlipProperty = isFlipped;
        tryNativeCall(NATIVE_COMMAND_FRONT_SAVE_AS_FLIP, isFlipped);
    }

    /**
     * The size is kept in mOutputPictureSize before native prepares capture with it.
     */
    @Override
    public void prepareTakePicture(Size pictureSize, Integer state) {
        mOutputPictureSize = pictureSize;
        nativeCall2(NATIVE_COMMAND_PROCESS_BOKEH_PREPARE_CAPTURE, pictureSize, state);
    }

    /**
     * Returns null until mSefData holds SEF_MAX_SIZE entries. It then builds two separate lists,
     * one for the node callback and one for the extra bundle, before clearing the map so neither
     * list is emptied. The result copy is a fresh ImageBuffer sized to mResultBuffer; both are
     * rewound so the copy reads from position 0 and mResultBuffer can be refilled.
     */
    protected ImageBuffer sendNextNode(ImageBuffer input, ExtraBundle extraBundle) {
        if (mSefData.size() >= SEF_MAX_SIZE) {
            CLog.i(getNodeTag(), "sendNextNode: sef data size %d", mSefData.size());
            mNodeCallback.onSefData(new ArrayList<>(mSefData.values()));
            if (extraBundle != null) {
                Pair<Integer, List<byte[]>> seflPair = new Pair<>(mSefProcessId, new ArrayList<>(mSefData.values()));
                extraBundle.put(ExtraBundle.SEF_CONTROL_PROCESS, seflPair);
            }

            mSefData.clear();
            ImageBuffer result = ImageBuffer.allocate(mResultBuffer.capacity(), mResultImageInfo);
            result.put(mResultBuffer);
            result.rewind();
            mResultBuffer.rewind();
            return result;
        }
        return null;
    }

    /**
     * Copies the incoming depth map into mDepthBuffer when one exists, rewinding it first so the
     * copy starts at 0. The input is returned unchanged; any exception is logged and null is
     * returned.
     */
    @Override
    public synchronized ImageBuffer processDepthMap(ImageBuffer depthMap, ExtraBundle extraBundle) {
        try {
            if (mDepthBuffer != null) {
                mDepthBuffer.rewind();
                depthMap.get(mDepthBuffer);
            }
            return depthMap;
        } catch (Exception e) {
            CLog.e(getNodeTag(), "processDepthMap fail - " + e);
        }
        return null;
    }

    /**
     * The frame is processed in place by native and returned. Rewinding the depth buffer
     * afterwards lets the next processDepthMap write from the start. Only
     * InvalidOperationException is caught and turns into a null return; other exceptions reach the
     * caller.
     */
    @Override
    public synchronized Image processPreview(Image preview, ExtraBundle extraBundle) {
        try {
            nativeCall(NATIVE_COMMAND_PROCESS_BOKEH, NativeUtils.getNativeContext(preview), mDepthBuffer, new ImageInfo.StrideInfo(preview));
            if (mDepthBuffer != null) {
                mDepthBuffer.rewind();
            }
            return preview;
        } catch (InvalidOperationException e) {
            CLog.e(getNodeTag(), "processPreview fail - " + e);
        }
        return null;
    }

    /**
     * Callbacks are registered before native init so events posted during or right after init have
     * a target. mResultImageInfo is recreated, and super.onInitialized runs only after native init
     * succeeds, since a failed init throws first.
     */
    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mSingleBokehFaceNativeCallback);
        setNativeCallback(mSingleBokehSefDataNativeCallback);
        setNativeCallback(mSingleBokehSefSwDepthDataNativeCallback);
        setNativeCallback(mSingleBokehSefHwDepthDataNativeCallback);
        setNativeCallback(mSingleBokehPreviewStatusNativeCallback);
        setNativeCallback(mSingleBokehPreviewLandMarkNativeCallback);
        setNativeCallback(mSingleBokehSefMattingDataNativeCallback);
        setNativeCallback(mSingleBokehErrorNativeCallback);

        mResultImageInfo = new ImageInfo();

        CLog.i(getNodeTag(), "onInitialized 5 ");
        if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
        CLog.i(getNodeTag(), "onInitialized 6");

        super.onInitialized(initParams);
    }

    /**
     * The depth buffer is released under the node monitor; the result buffer, its info and SEF
     * data are released under mPictureLock, nested inside that monitor.
     */
    @Override
    protected synchronized void onDeinitialized() {
        if (mDepthBuffer != null) {
            mDepthBuffer.release();
            mDepthBuffer = null;
        }

        synchronized (mPictureLock) {
            if (mResultBuffer != null) {
                mResultBuffer.release();
                mResultBuffer = null;
            }
            mResultImageInfo = null;
            mSefData.clear();
        }
    }

    /**
     * Converts each face in place with convertFaceNormalizeArrayBaseToImageBase, using the preview
     * width and height; a null array is skipped, while a null previewSize with a non-null array
     * would throw.
     */
    protected void convertDataImageBaseToNormalizeArrayBase(Face[] facesInArrayBase, Size previewSize) {
        if (facesInArrayBase != null) {
            for (Face face : facesInArrayBase) {
                CalculationUtils.convertFaceNormalizeArrayBaseToImageBase(face, previewSize.getWidth(), previewSize.getHeight());
            }
        }
    }
}
