/*
 * Runs preview frames from the camera through beauty and analysis nodes and forwards each node's
 * output to the event callbacks the maker exposes; no still-capture, thumbnail or depth callbacks
 * are configured. initializeMaker builds the nodes under the preview lock and wires them into two
 * pairs, each made of a foreground NodeChain and a background executor. For each frame, the
 * preview callback picks one pair based on the current face retouch level. Private settings are
 * read through a table of getters and written through a switch. Most enable keys there also
 * initialize or deinitialize a node and update a repeating key. releaseMaker tears everything down
 * under the same lock, after which reads and writes of node settings fail.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeNodeBase;
import com.samsung.android.camera.core2.node.gestureAttribute.samsung.v1.GestureAttributeNode;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * The node, chain and executor fields are null until initializeMaker and null again after
 * releaseMaker. Every method that dereferences them without a check assumes the maker is currently
 * initialized.
 */
class ArPhotoMaker extends PhotoMakerBase {

    /**
     * Used for this class's own messages; checkValidConnection logs with the inherited TAG
     * instead.
     */
    private static final CLog.Tag AR_PHOTO_TAG = new CLog.Tag(ArPhotoMaker.class.getSimpleName());

    /**
     * Beauty node: created and initialized in initializeMaker, and the only node in the foreground
     * chain of the retouch path.
     */
    private BeautyNodeBase mBeautyNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    /**
     * The recognition node belongs to no chain; it gets its input only from the landmark node's
     * port.
     */
    private FaceRecognitionNodeBase mFaceRecognitionNode;
    private FacialAttributeNodeBase mFacialAttributeNode;
    private HumanTrackingNodeBase mHumanTrackingNode;
    private FaceAlignmentNodeBase mFaceAlignmentNode;
    /**
     * Built with its constructor rather than through NodeFactory, using the lens facing and sensor
     * orientation of the camera.
     */
    private DmcPalmNode mDmcPalmNode;
    private GestureAttributeNodeBase mGestureAttributeNode;
    /**
     * Foreground chain and background executor used for frames whose face retouch level is above
     * zero.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    private MakerUtils.BackgroundNodeChainExecutor mArBgNodeChainExecutor;

    /**
     * Foreground chain and background executor used when the retouch level is zero or less;
     * tracking and facial attribute run in this foreground chain.
     */
    private NodeChain<Image, Image> mPreviewNodeChain2;
    private MakerUtils.BackgroundNodeChainExecutor mArBgNodeChainExecutor2;

    /**
     * Getter table for getPrivateSettingInternal. A key missing here makes get() return null.
     * The call on that null throws, and the throw surfaces as UnsupportedOperationException. The lambdas read
     * the node fields at call time, so before initializeMaker or after releaseMaker they also
     * throw and are reported the same way.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mArPhotoGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
                {
                    // Beauty keys read the beauty node's current values, so a read right after a
                    // set returns what the node kept, not the raw value passed in.
                    put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, () -> mBeautyNode.getBeautyEffectIgnore());
                    put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> mBeautyNode.getEyeEnlargementLevel());
                    put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
                    put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, () -> mBeautyNode.getRelightDirection());
                    put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, () -> mBeautyNode.getRelightLevel());
                    put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
                    put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
                    put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
                    put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
                    // Enable keys report the node's isActivated state. For palm detection this
                    // holds even though the write path only calls setMode.
                    put(MakerPrivateKey.ID.ENABLE_FACE_ALIGNMENT, () -> mFaceAlignmentNode.isActivated());
                    put(MakerPrivateKey.ID.ENABLE_FACE_LANDMARK, () -> mFaceLandmarkNode.isActivated());
                    put(MakerPrivateKey.ID.ENABLE_FACE_RECOGNITION, () -> mFaceRecognitionNode.isActivated());
                    put(MakerPrivateKey.ID.ENABLE_FACIAL_ATTRIBUTE, () -> mFacialAttributeNode.isActivated());
                    put(MakerPrivateKey.ID.ENABLE_GESTURE_DETECTION, () -> mGestureAttributeNode.isActivated());
                    put(MakerPrivateKey.ID.ENABLE_HUMAN_TRACKING, () -> mHumanTrackingNode.isActivated());
                    put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
                    put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
                    put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
                    put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
                    put(MakerPrivateKey.ID.FACE_ALIGNMENT_TYPE, () -> mFaceAlignmentNode.getFaceAlignmentType());
                    put(MakerPrivateKey.ID.FACE_LANDMARK_MODE, () -> mFaceLandmarkNode.getFaceLandmarkMode());
                    put(MakerPrivateKey.ID.FACE_LANDMARK_TYPE, () -> mFaceLandmarkNode.getFaceLandmarkType());
                    put(MakerPrivateKey.ID.FACIAL_ATTRIBUTE_EXPRESSION_MODE, () -> mFacialAttributeNode.getFacialExpressionMode());
                    put(MakerPrivateKey.ID.FACIAL_ATTRIBUTE_INTERVAL, () -> mFacialAttributeNode.getInterval());
                    put(MakerPrivateKey.ID.GESTURE_DETECTION_INTERVAL, () -> mGestureAttributeNode.getInterval());
                    put(MakerPrivateKey.ID.GESTURE_DETECTION_MODE, () -> mGestureAttributeNode.getGestureAttributeMode());
                    put(MakerPrivateKey.ID.HUMAN_TRACKING_MODE, () -> mHumanTrackingNode.getModeConfig());
                    put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
                    // REQUEST_FR_FEATURE_DATA is offered as a key but has no entry, so reading it
                    // always ends in UnsupportedOperationException.
                    put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());
                }
            };

    /**
     * Configures the base class for YUV_420_888 preview callbacks, marks the preview as not
     * updated by the HAL, and installs the per-frame handler.
     */
    public ArPhotoMaker(Handler callbackHandler, Context applicationContext) {
        super(callbackHandler, applicationContext);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = Boolean.FALSE;
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            // A frame is processed only when lockIfFlagEnabled returns true; otherwise the handler
            // does nothing, and mMainPreviewCallback is not called for that frame.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The level is read for each frame, so a BEAUTY_FACE_RETOUCH_LEVEL change
                    // switches paths on the very next frame. For example, level 3 takes the first
                    // pair and level 0 takes the second.
                    int beautyFaceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.v(AR_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - beautyFaceRetouchLevel=%d", beautyFaceRetouchLevel);
                    if (beautyFaceRetouchLevel > 0) {
                        // The background executor receives the frame before the foreground chain
                        // processes it. Only the foreground chain's output becomes the produced
                        // preview frame.
                        mArBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain.process(previewData));
                    } else {
                        mArBgNodeChainExecutor2.execute(previewData, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain2.process(previewData));
                    }
                    // The extra preview frame and the app callback both receive the original
                    // previewData, not the chain's output.
                    produceExtraPreviewFrame(previewData);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(
                            AR_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    // Released in finally so that an exception from a node does not leave the lock
                    // held and block the next frame and later initialize or release calls.
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    /**
     * Only checks for nulls. ConditionChecker throws when the device, the configuration or its
     * parameters are null.
     */
    @Override
    protected void checkValidConnection(CamDevice camDevice,
            DeviceConfiguration deviceConfiguration) {
        CLog.v(TAG, "checkValidConnection");
        ConditionChecker.checkNotNull(camDevice, "camDevice");
        ConditionChecker.checkNotNull(deviceConfiguration, "deviceConfiguration");
        ConditionChecker.checkNotNull(deviceConfiguration.getParameters(),
                "parameters in deviceConfiguration");
    }

    /**
     * Returning null for each capture-side config leaves the session without picture callbacks;
     * the same holds for the second, third, thumbnail and depth configs below.
     */
    @Override
    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.DepthCbConfig createDepthCbConfig() {
        return null;
    }

    /**
     * Only the preview request builders are given; the two remaining builder slots are null,
     * matching the absence of capture callbacks.
     */
    @Override
    protected CamDevice.SessionConfig.BuilderConfig createBuilderConfig() {
        return new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap,
                null,
                null
        );
    }

    /**
     * Passes light, scene and ISO values from each repeating result into the beauty node, and
     * hands the whole result to the landmark node.
     */
    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability primaryCamInfo) {
        // Copied to a local so that the null check and the setter calls all use one reference,
        // even if releaseMaker clears the field in the meantime.
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer arLightCondition = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (arLightCondition != null) {
                // Threshold check: a light condition of 16 or more sets the property to true, for
                // example 16 gives true and 15 gives false.
                beautyNode.setLLSProperty(16 <= arLightCondition);
            }

            Integer arSceneIndex = SemCaptureResult.get(result,
                    SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (arSceneIndex != null) {
                beautyNode.setSceneBvProperty(arSceneIndex);
            }

            int[] arIso = SemCaptureResult.get(result,
                    SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (arIso != null) {
                // Only the first element of the sensitivity array is used. An empty array would
                // throw ArrayIndexOutOfBoundsException here.
                beautyNode.setIsoProperty(arIso[0]);
            }
        }

        // Skipped while the landmark node is null (before init or after release) or not activated.
        Optional.ofNullable(mFaceLandmarkNode)
                .filter(Node::isActivated)
                .ifPresent(node -> node.setLatestRepeatingCaptureResult(result));
    }

    /**
     * Each key listed here, except REQUEST_FR_FEATURE_DATA, has a getter in the table above; every
     * key listed here has a case in setPrivateSettingInternal.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                MakerPrivateKey.ENABLE_BEAUTY_STR,
                MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                MakerPrivateKey.ENABLE_FACE_LANDMARK,
                MakerPrivateKey.ENABLE_FACE_RECOGNITION,
                MakerPrivateKey.REQUEST_FR_FEATURE_DATA,
                MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE,
                MakerPrivateKey.ENABLE_GESTURE_DETECTION,
                MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                MakerPrivateKey.ENABLE_SMART_BEAUTY,
                MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                MakerPrivateKey.FACE_LANDMARK_MODE,
                MakerPrivateKey.FACE_LANDMARK_TYPE,
                MakerPrivateKey.FACIAL_ATTRIBUTE_EXPRESSION_MODE,
                MakerPrivateKey.FACIAL_ATTRIBUTE_INTERVAL,
                MakerPrivateKey.GESTURE_DETECTION_INTERVAL,
                MakerPrivateKey.GESTURE_DETECTION_MODE,
                MakerPrivateKey.HUMAN_TRACKING_MODE,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.SMART_BEAUTY_LEVEL,
        };
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        try {
            // The cast to T is unchecked, so a getter whose type does not match T fails only where
            // the caller uses the value.
            return (T) mArPhotoGetPrivateSettingExecutionMap.get(privateKey.getID()).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                    privateKey.toString(), getClass().getSimpleName()));
        }
    }

    /**
     * Applies one key to the nodes. Returns -1 unless the branch calls applyRepeatingKey, in which
     * case it returns that call's result. For example, BEAUTY_RELIGHT_LEVEL returns -1, and
     * ENABLE_FACE_LANDMARK returns what applyRepeatingKey returned.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> arPrivateKey, T value) {
        // Each applyRepeatingKey call comes last in its branch, so an exception caught below
        // always leaves this at -1.
        int arResult = -1;
        try {
            switch (arPrivateKey.getID()) {
                case BEAUTY_EFFECT_IGNORE: {
                    mBeautyNode.setBeautyEffectIgnore((Boolean) value);
                    break;
                }
                case BEAUTY_EYE_ENLARGE_LEVEL: {
                    mBeautyNode.setEyeEnlargementLevel((Integer) value);
                    // needPreviewBeauty is evaluated after the level is stored, so frame
                    // production and the live beauty repeating key follow the node's whole beauty
                    // state, not just this value.
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                            mBeautyNode.needPreviewBeauty());
                    break;
                }
                case BEAUTY_FACE_RETOUCH_LEVEL: {
                    // Besides the live beauty state, this level also chooses which chain pair the
                    // preview callback uses.
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                            mBeautyNode.needPreviewBeauty());
                    break;
                }
                case BEAUTY_RELIGHT_DIRECTION: {
                    // Relight direction and level are only stored in the node; neither changes a
                    // repeating key, unlike ENABLE_RELIGHT_BEAUTY.
                    mBeautyNode.setRelightDirection((Point) value);
                    break;
                }
                case BEAUTY_RELIGHT_LEVEL: {
                    mBeautyNode.setRelightLevel((Integer) value);
                    break;
                }
                case BEAUTY_SLIM_FACE_LEVEL: {
                    mBeautyNode.setSlimFaceLevel((Integer) value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                            mBeautyNode.needPreviewBeauty());
                    break;
                }
                // One orientation value goes to six nodes. A failure in a later node leaves the
                // earlier nodes already updated.
                case DEVICE_ORIENTATION: {
                    // The facial attribute and face recognition nodes are not given the
                    // orientation.
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mFaceAlignmentNode.setDeviceOrientation((Integer) value);
                    mFaceLandmarkNode.setDeviceOrientation((Integer) value);
                    mGestureAttributeNode.setDeviceOrientation((Integer) value);
                    mHumanTrackingNode.setDeviceOrientation((Integer) value);
                    break;
                }
                case ENABLE_BEAUTY_BYPASS: {
                    mBeautyNode.setBeautyBypass((Boolean) value);
                    break;
                }
                case ENABLE_BEAUTY_STR: {
                    mBeautyNode.setBeautyStrEnable((Boolean) value);
                    break;
                }
                case ENABLE_FACE_ALIGNMENT: {
                    // The node is initialized or deinitialized before the repeating key changes.
                    // If initialize throws IllegalStateException, the key is not applied and -1 is
                    // returned.
                    if ((Boolean) value) {
                        mFaceAlignmentNode.initialize(true);
                    } else {
                        mFaceAlignmentNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_ALIGNMENT,
                            (Boolean) value);
                    break;
                }
                case ENABLE_FACE_LANDMARK: {
                    if ((Boolean) value) {
                        mFaceLandmarkNode.initialize(true);
                    } else {
                        mFaceLandmarkNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_LANDMARK,
                            (Boolean) value);
                    break;
                }
                case ENABLE_FACE_RECOGNITION: {
                    if ((Boolean) value) {
                        mFaceRecognitionNode.initialize(true);
                    } else {
                        mFaceRecognitionNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_RECOGNITION,
                            (Boolean) value);
                    break;
                }
                case REQUEST_FR_FEATURE_DATA: {
                    // Passes the request straight to the recognition node, with no repeating key,
                    // so the result is -1.
                    mFaceRecognitionNode.requestFRFeatureData((FRFeatureDataRequest) value);
                    break;
                }
                case ENABLE_FACIAL_ATTRIBUTE: {
                    if ((Boolean) value) {
                        // Facial attribute, gesture and human tracking use the two-argument
                        // initialize; alignment, landmark and recognition use the one-argument
                        // form.
                        mFacialAttributeNode.initialize(true, true);
                    } else {
                        mFacialAttributeNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACIAL_ATTRIBUTE,
                            (Boolean) value);
                    break;
                }
                case ENABLE_GESTURE_DETECTION: {
                    if ((Boolean) value) {
                        mGestureAttributeNode.initialize(true, true);
                    } else {
                        mGestureAttributeNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_GESTURE_DETECTION,
                            (Boolean) value);
                    break;
                }
                case ENABLE_HUMAN_TRACKING: {
                    if ((Boolean) value) {
                        mHumanTrackingNode.initialize(true, true);
                    } else {
                        mHumanTrackingNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING,
                            (Boolean) value);
                    break;
                }
                case ENABLE_PALM_DETECTION: {
                    // Palm detection is never initialized or deinitialized here; true sets mode 2
                    // and false sets mode 0.
                    mDmcPalmNode.setMode((Boolean) value ? 2 : 0);
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            (Boolean) value);
                    break;
                }
                case ENABLE_RELIGHT_BEAUTY: {
                    mBeautyNode.setRelightEnabled((Boolean) value);
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY,
                            (Boolean) value);
                    break;
                }
                case ENABLE_SMART_BEAUTY: {
                    // Turning smart beauty on or off touches neither preview frame production nor
                    // a repeating key, whereas SMART_BEAUTY_LEVEL updates both.
                    mBeautyNode.setSmartBeautyEnable((Boolean) value);
                    break;
                }
                case ENABLE_SW_FACE_DETECTION: {
                    // The node's software face detection results come back through
                    // mBeautyNodeCallback.onSwFaceDetection.
                    mBeautyNode.setFaceDetectionEnable((Boolean) value);
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION,
                            (Boolean) value);
                    break;
                }
                case FACE_ALIGNMENT_TYPE: {
                    mFaceAlignmentNode.setFaceAlignmentType((Integer) value);
                    break;
                }
                case FACE_LANDMARK_MODE: {
                    mFaceLandmarkNode.setFaceLandmarkMode((Integer) value);
                    break;
                }
                case FACE_LANDMARK_TYPE: {
                    mFaceLandmarkNode.setFaceLandmarkType((Integer) value);
                    break;
                }
                case FACIAL_ATTRIBUTE_EXPRESSION_MODE: {
                    mFacialAttributeNode.setFacialExpressionMode((Boolean) value);
                    break;
                }
                case FACIAL_ATTRIBUTE_INTERVAL: {
                    // The interval keys require a Long. Passing an Integer such as 100 throws
                    // ClassCastException, which is logged below and returns -1.
                    mFacialAttributeNode.setInterval((Long) value);
                    break;
                }
                case GESTURE_DETECTION_INTERVAL: {
                    mGestureAttributeNode.setInterval((Long) value);
                    break;
                }
                case GESTURE_DETECTION_MODE: {
                    mGestureAttributeNode.setGestureAttributeMode((Integer) value);
                    break;
                }
                case HUMAN_TRACKING_MODE: {
                    mHumanTrackingNode.setModeConfig((Integer) value);
                    break;
                }
                case PALM_DETECTION_INTERVAL: {
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                }
                case SMART_BEAUTY_LEVEL: {
                    mBeautyNode.setSmartBeautyLevel((Integer) value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                            mBeautyNode.needPreviewBeauty());
                    break;
                }
                default: {
                    // A key listed by the base class passes through with no action here and
                    // returns -1; any other key throws.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), arPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK,
                                "privateKey: %s is not supported in %s", arPrivateKey.toString(),
                                getClass().getSimpleName()));
                    }
                    break;
                }
            }
        } catch (IllegalStateException | ClassCastException e) {
            // Failed casts and IllegalStateException from nodes are logged and not rethrown. A
            // NullPointerException from a missing node is not caught and reaches the caller.
            CLog.w(AR_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            // Camera access failures are wrapped so the caller sees InvalidOperationException with
            // the original as its cause.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return arResult;
    }

    @Override
    protected void initializeMaker() {
        // The base class initializes first, so mCamDevice and mMainPreviewCbSize are usable below.
        super.initializeMaker();
        CLog.i(AR_PHOTO_TAG, "initializeMaker E");

        // Holds the same lock the preview callback takes, so no frame can run against chains that
        // are only partly built.
        mPreviewProcessLock.lock();
        try {
            // Create AR Nodes.
            CamCapability camCapability = mCamDevice.getCamCapability();
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                    new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability), mBeautyNodeCallback);
            // Only the beauty node is initialized here. The other analysis nodes are created
            // inactive and start when their ENABLE_ key is set.
            mBeautyNode.initialize(true, true);
            mBeautyNode.setPreviewBeautyEnable(true);

            mHumanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class,
                    new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewCbSize, camCapability),
                    mHumanTrackingNodeCallback);
            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                    new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewCbSize, camCapability), mFaceLandmarkNodeCallback);
            // Facial attribute and face recognition nodes are created from the preview size alone,
            // without an init-param object.
            mFacialAttributeNode = NodeFactory.create(FacialAttributeNodeBase.class, mMainPreviewCbSize, mFacialAttributeCallback);
            mFaceRecognitionNode = NodeFactory.create(FaceRecognitionNodeBase.class, mMainPreviewCbSize, mFaceRecognitionNodeCallback);
            mFaceAlignmentNode = NodeFactory.create(FaceAlignmentNodeBase.class,
                    new FaceAlignmentNodeBase.FaceAlignmentInitParam(mMainPreviewCbSize, camCapability), mFaceAlignmentNodeCallback);
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);
            mGestureAttributeNode = NodeFactory.create(GestureAttributeNodeBase.class, mMainPreviewCbSize,
                    camCapability.getLensFacing(), mGestureAttributeCallback);

            // Each of the four chains is created with a different number, 1 to 4, in its key.
            mPreviewNodeChain = new NodeChain<Image, Image>(
                    new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
                    });
            // In the retouch path the foreground chain holds only the beauty node, and its output
            // image becomes the preview frame.
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            NodeChain<ImageBuffer, Void> arBgPrevNodeChain = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(3, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            // The background chain for the retouch path runs alignment, landmark, gesture, palm and
            // then tracking. The path without retouch runs tracking in the foreground and the others
            // in the background.
            arBgPrevNodeChain.addNode(mFaceAlignmentNode, FaceAlignmentNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgPrevNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgPrevNodeChain.addNode(mGestureAttributeNode, GestureAttributeNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgPrevNodeChain.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor wraps the background chain together with the preview size and is driven
            // by the preview callback.
            mArBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(arBgPrevNodeChain, mMainPreviewCbSize);

            // Chains used while face retouch is off
            mPreviewNodeChain2 = new NodeChain<Image, Image>(
                    new NodeChain.Key<Image, Image>(2, Node.PORT_TYPE_PREVIEW) {
                    });
            // Human tracking runs before facial attribute in this foreground chain.
            mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mPreviewNodeChain2.addNode(mFacialAttributeNode, FacialAttributeNodeBase.class, Node.PORT_TYPE_PREVIEW);

            NodeChain<ImageBuffer, Void> arBgPrevNodeChain2 = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(4, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            // Same background nodes as the first executor but without human tracking, which runs
            // in the foreground chain of this path.
            arBgPrevNodeChain2.addNode(mFaceAlignmentNode, FaceAlignmentNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgPrevNodeChain2.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgPrevNodeChain2.addNode(mGestureAttributeNode, GestureAttributeNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgPrevNodeChain2.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mArBgNodeChainExecutor2 = new MakerUtils.BackgroundNodeChainExecutor(arBgPrevNodeChain2, mMainPreviewCbSize);

            // Prepare data pipeline.
            Node.connectPort(mFaceAlignmentNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            // Alignment, landmark and tracking all feed the same facial attribute input port.
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            // No chain contains the recognition node, so this port is its only input.
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FR, mFaceRecognitionNode.INPUTPORT_CUSTOM_FR);
            Node.connectPort(mHumanTrackingNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
        } finally {
            // Unlocked in finally so that a failed node creation does not leave preview processing
            // blocked.
            mPreviewProcessLock.unlock();
        }
        CLog.i(AR_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The base class releases first; this class then takes the preview lock so no frame runs
        // while nodes and chains are being torn down.
        super.releaseMaker();
        CLog.i(AR_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            // The beauty node is released on its own, before the chain that contains it is
            // released.
            if (mBeautyNode != null) {
                mBeautyNode.release();
                // With the field null, onPreviewResult skips beauty updates and any setting read
                // or write on beauty keys fails.
                mBeautyNode = null;
            }

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mPreviewNodeChain2 != null) {
                mPreviewNodeChain2.release();
                mPreviewNodeChain2 = null;
            }

            if (mArBgNodeChainExecutor != null) {
                mArBgNodeChainExecutor.release();
                mArBgNodeChainExecutor = null;
            }
            if (mArBgNodeChainExecutor2 != null) {
                mArBgNodeChainExecutor2.release();
                mArBgNodeChainExecutor2 = null;
            }

            // The face recognition node is in no chain or executor, so it is released here.
            if (mFaceRecognitionNode != null) {
                mFaceRecognitionNode.release();
            }
            // The other nodes are not released directly here, only dropped after the chains and
            // executors holding them are released.
            mDmcPalmNode = null;
            mFaceAlignmentNode = null;
            mFaceLandmarkNode = null;
            mFaceRecognitionNode = null;
            mFacialAttributeNode = null;
            mGestureAttributeNode = null;
            mHumanTrackingNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Reports the sticker maker index to the base class.
        return MAKER_INDEX_STICKER;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return AR_PHOTO_TAG;
    }

    // Callback for AR Mode
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        // Errors and preview-process results from the beauty node are ignored.
        @Override
        public void onError() {

        }

        @Override
        public void onPreviewProcessResult(int key, Object value) {

        }

        // Copies mCamDevice once so that the null check and the callback use the same device. The
        // event is dropped when the device is null or no listener is registered; the other
        // forwarding handlers below follow the same pattern.
        @Override
        public void onSwFaceDetection(Face[] faces) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mSwFaceDetectionEventCallback)
                        .ifPresent(callback -> callback.onSwFaceDetection(faces, camDevice));
            }
        }

        @Override
        public void onRelightData(RelightTransformData[] data) {

        }
    };

    /**
     * Instance field initializers run before the constructor body, so these handlers already exist
     * when initializeMaker passes them to the nodes.
     */
    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {
        @Override
        public void onFaceLandmarkData(byte[] faceLandmarkBlob) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceLandmarkEventCallback)
                        .ifPresent(callback -> callback.onFaceLandmarkData(faceLandmarkBlob, camDevice));
            }
        }
    };

    /**
     * Forwards recognition errors and extracted feature data to mFaceRecognitionEventCallback.
     */
    private final FaceRecognitionNodeBase.NodeCallback mFaceRecognitionNodeCallback = new FaceRecognitionNodeBase.NodeCallback() {
        @Override
        public void onError(int cause) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceRecognitionEventCallback)
                        .ifPresent(callback -> callback.onError(cause, camDevice));
            }
        }

        @Override
        public void onExtractFeatureData(FaceRecognitionFeatureData[] faceRecognitionFeatureData) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceRecognitionEventCallback)
                        .ifPresent(callback -> callback.onExtractFeatureData(faceRecognitionFeatureData, camDevice));
            }
        }
    };

    /**
     * Forwards facial attribute errors and results, with their timestamps, to
     * mFacialAttributeEventCallback.
     */
    private final FacialAttributeNodeBase.NodeCallback mFacialAttributeCallback = new FacialAttributeNodeBase.NodeCallback() {
        @Override
        public void onError(int cause) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFacialAttributeEventCallback)
                        .ifPresent(callback -> callback.onError(cause, camDevice));
            }
        }

        @Override
        public void onFacialAttributeResult(long timeStamp, byte[] blob) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFacialAttributeEventCallback)
                        .ifPresent(callback -> callback.onFacialAttributeResult(timeStamp, blob, camDevice));
            }
        }
    };

    private final HumanTrackingNodeBase.NodeCallback mHumanTrackingNodeCallback = new HumanTrackingNodeBase.NodeCallback() {
        @Override
        public void onHumanTrackingData(byte[] HumanTrackingData, Rect[] faces, Rect[] bodies) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // Logs the face and body counts before forwarding. A null faces or bodies array
                // would throw here and skip the forward.
                CLog.i(AR_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d", faces.length, bodies.length);
                Optional.ofNullable(mHumanTrackingEventCallback)
                        .ifPresent(callback -> callback.onHumanTrackingData(HumanTrackingData, faces, bodies, camDevice));
            }
        }
    };

    /**
     * Forwards the alignment data to mFaceAlignmentEventCallback.
     */
    private final FaceAlignmentNodeBase.NodeCallback mFaceAlignmentNodeCallback = new FaceAlignmentNodeBase.NodeCallback() {
        @Override
        public void onFaceAlignmentData(byte[] faceAlignmentBlob) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceAlignmentEventCallback)
                        .ifPresent(callback -> callback.onFaceAlignmentData(faceAlignmentBlob, camDevice));
            }
        }
    };

    private final GestureAttributeNode.NodeCallback mGestureAttributeCallback = new GestureAttributeNode.NodeCallback() {
        @Override
        public void onError(int cause) {
            // Unlike the other handlers, this one does not check mCamDevice; it reads the field
            // inside the lambda and passes it even if it is null.
            Optional.ofNullable(mGestureAttributeEventCallback)
                    .ifPresent(callback -> callback.onError(cause, mCamDevice));
        }

        // Forwards detected gesture data only while the device is non-null.
        @Override
        public void onGestureDetected(byte[] data) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mGestureAttributeEventCallback)
                        .ifPresent(callback -> callback.onGestureDetected(data, camDevice));
            }
        }
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect palmRect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mPalmDetectionEventCallback)
                        .ifPresent(callback -> callback.onPalmDetection(timeStamp, palmRect, camDevice));
            }
        }
    };
}
