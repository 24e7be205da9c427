/*
 * Runs a photo maker whose YUV preview frames pass through beauty, face landmark, human tracking
 * and face recognition nodes. initializeMaker builds the nodes into two pairs of chains: a
 * foreground preview chain and a background chain for each pair. The preview callback picks one
 * pair per frame from the beauty node's face retouch level. Setup, teardown and per-frame
 * processing all run under mPreviewProcessLock, so a frame never sees half-built or released
 * chains. Private settings are read through a map of getters and written through a switch that
 * drives the nodes and toggles repeating keys, and node callbacks forward results to the
 * registered event callbacks along with the current camera device.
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
import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Holds two foreground/background chain pairs that share the same node instances; only one pair is
 * fed per preview frame.
 */
class ArCorePlusPhotoMaker extends ArCorePhotoMakerBase {
    /**
     * Log tag shared by every log call and returned from getMakerTag.
     */
    private static final CLog.Tag ARCORE_PLUS_PHOTO_TAG = new CLog.Tag(ArCorePlusPhotoMaker.class.getSimpleName());
    /**
     * Foreground chain (key 1) holding only the beauty node; used while the face retouch level is
     * above zero.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Runs the background chain (key 3) of face landmark then human tracking, paired with
     * mPreviewNodeChain.
     */
    private MakerUtils.BackgroundNodeChainExecutor mArBgNodeChainExecutor;
    private BeautyNodeBase mBeautyNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    private FaceRecognitionNodeBase mFaceRecognitionNode;
    private HumanTrackingNodeBase mHumanTrackingNode;
    /**
     * Foreground chain (key 2) holding the human tracking node on its preview port; used while the
     * retouch level is zero or less.
     */
    private NodeChain<Image, Image> mPreviewNodeChain2;
    /**
     * Runs the background chain (key 4) holding only the face landmark node, paired with
     * mPreviewNodeChain2.
     */
    private MakerUtils.BackgroundNodeChainExecutor mArBgNodeChainExecutor2;

    /**
     * Fixes the preview callback format to YUV_420_888 and installs the per-frame callback that
     * routes frames through the chains.
     */
    public ArCorePlusPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mCamDeviceMainPreviewCallback = (previewFrame, camCapability) -> {
            // A frame is handled only when lockIfFlagEnabled returns true. Otherwise the whole
            // body is skipped, including the extra preview frame and the app callback.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    int cbFaceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.v(ARCORE_PLUS_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - beautyFaceRetouchLevel=%d",
                            cbFaceRetouchLevel);
                    // Example: with retouch level 3 the frame goes to the key-3 background chain
                    // and then to the beauty chain. With level 0, or a negative level, it goes to
                    // the key-4 landmark-only chain and then to the human tracking chain.
                    if (0 < cbFaceRetouchLevel) {
                        // The frame is handed to the background executor before the foreground
                        // chain processes it, and each call gets its own empty ExtraBundle.
                        mArBgNodeChainExecutor.execute(previewFrame, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain.process(previewFrame));
                    } else {
                        mArBgNodeChainExecutor2.execute(previewFrame, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain2.process(previewFrame));
                    }
                    // The extra preview output gets the previewFrame variable, not the foreground
                    // chain's return value.
                    produceExtraPreviewFrame(previewFrame);
                    // The app's preview callback runs last, after the chain output and the extra
                    // frame have been produced.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(ARCORE_PLUS_PHOTO_TAG, mMainPreviewCallback,
                            previewFrame, mCamDevice);
                } finally {
                    // The unlock sits in finally, so an exception from a node or chain does not
                    // leave the lock held and block later frames or release.
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    @Override
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig(CamCapability camCap) {
        return new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption, null),
                null);
    }

    @Override
    protected void onPreviewResult(CaptureResult pr, CamCapability camCap) {
        // The node is copied into a local first, so releaseMaker clearing the field cannot cause a
        // null access partway through the checks below.
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer ls = SemCaptureResult.get(pr, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            // Low light is flagged when the reported condition is at or above
            // CONTROL_LIGHT_CONDITION_LOW. Each property is set only when its result key is
            // present, so a missing key keeps the node's earlier value.
            if (ls != null) beautyNode.setLLSProperty(SemCameraMetadata.CONTROL_LIGHT_CONDITION_LOW <= ls);
            Integer arSceneIndex = SemCaptureResult.get(pr, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (arSceneIndex != null) beautyNode.setSceneBvProperty(arSceneIndex);
            // Only the first element of the sensitivity array is used as the ISO value.
            int[] iso = SemCaptureResult.get(pr, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (iso != null) beautyNode.setIsoProperty(iso[0]);
        }

        // The landmark node receives the latest repeating result only while it is activated.
        Optional.ofNullable(mFaceLandmarkNode)
                .filter(Node::isActivated)
                .ifPresent(faceLandmarkNode -> faceLandmarkNode.setLatestRepeatingCaptureResult(pr));
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                MakerPrivateKey.ENABLE_BEAUTY_STR,
                MakerPrivateKey.ENABLE_FACE_LANDMARK,
                MakerPrivateKey.ENABLE_FACE_RECOGNITION,
                MakerPrivateKey.REQUEST_FR_FEATURE_DATA,
                MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                MakerPrivateKey.ENABLE_SMART_BEAUTY,
                MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                MakerPrivateKey.FACE_LANDMARK_MODE,
                MakerPrivateKey.FACE_LANDMARK_TYPE,
                MakerPrivateKey.HUMAN_TRACKING_MODE,
                MakerPrivateKey.SMART_BEAUTY_LEVEL};
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> arPrivateKey) {
        try {
            return Objects.requireNonNull((Callable<T>) mArCorePlusGetPrivateSettingExecutionMap
                    .get(arPrivateKey.getID())).call();
        } catch (Exception e) { // catch-all
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                    arPrivateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> arPrivateKey, T value) {
        int arResult = -1;
        try {
            switch (arPrivateKey.getID()) {
                case BEAUTY_EFFECT_IGNORE:
                    mBeautyNode.setBeautyEffectIgnore((Boolean) value);
                    break;
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    mBeautyNode.setEyeEnlargementLevel((Integer) value);
                    // After each level change, needPreviewBeauty is evaluated again and used both
                    // to switch preview frame production and to set the live beauty repeating key,
                    // keeping the two in agreement.
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                            mBeautyNode.needPreviewBeauty());
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                            mBeautyNode.needPreviewBeauty());
                    break;
                case BEAUTY_RELIGHT_DIRECTION:
                    mBeautyNode.setRelightDirection((Point) value);
                    break;
                case BEAUTY_RELIGHT_LEVEL:
                    mBeautyNode.setRelightLevel((Integer) value);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    mBeautyNode.setSlimFaceLevel((Integer) value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                            mBeautyNode.needPreviewBeauty());
                    break;
                // Orientation is pushed to three nodes, but the matching getter reads it back from
                // the beauty node only.
                case DEVICE_ORIENTATION:
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    mFaceLandmarkNode.setDeviceOrientation((Integer) value);
                    mHumanTrackingNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_BEAUTY_BYPASS:
                    mBeautyNode.setBeautyBypass((Boolean) value);
                    break;
                case ENABLE_BEAUTY_STR:
                    mBeautyNode.setBeautyStrEnable((Boolean) value);
                    break;
                case ENABLE_FACE_LANDMARK:
                    // The landmark node is initialized or deinitialized here rather than in
                    // initializeMaker. The repeating key is then set to the same boolean.
                    if ((Boolean) value) {
                        mFaceLandmarkNode.initialize(true);
                    } else {
                        mFaceLandmarkNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_LANDMARK,
                            (Boolean) value);
                    break;
                case ENABLE_FACE_RECOGNITION:
                    if ((Boolean) value) {
                        mFaceRecognitionNode.initialize(true);
                    } else {
                        mFaceRecognitionNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_RECOGNITION,
                            (Boolean) value);
                    break;
                case REQUEST_FR_FEATURE_DATA:
                    // Passes the request straight to the recognition node; no repeating key
                    // changes and the result stays -1.
                    mFaceRecognitionNode.requestFRFeatureData((FRFeatureDataRequest) value);
                    break;
                case ENABLE_HUMAN_TRACKING:
                    // Unlike the other nodes, human tracking is initialized with two flags; the
                    // repeating key follows the requested state.
                    if ((Boolean) value) {
                        mHumanTrackingNode.initialize(true, true);
                    } else {
                        mHumanTrackingNode.deinitialize();
                    }
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING,
                            (Boolean) value);
                    break;
                case ENABLE_RELIGHT_BEAUTY:
                    // Relight and software face detection each toggle the node setting and their
                    // own repeating key.
                    mBeautyNode.setRelightEnabled((Boolean) value);
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY,
                            (Boolean) value);
                    break;
                case ENABLE_SMART_BEAUTY:
                    mBeautyNode.setSmartBeautyEnable((Boolean) value);
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    mBeautyNode.setFaceDetectionEnable((Boolean) value);
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION,
                            (Boolean) value);
                    break;
                case FACE_LANDMARK_MODE:
                    mFaceLandmarkNode.setFaceLandmarkMode((Integer) value);
                    break;
                case FACE_LANDMARK_TYPE:
                    mFaceLandmarkNode.setFaceLandmarkType((Integer) value);
                    break;
                case HUMAN_TRACKING_MODE:
                    mHumanTrackingNode.setModeConfig((Integer) value);
                    break;
                case SMART_BEAUTY_LEVEL:
                    mBeautyNode.setSmartBeautyLevel((Integer) value);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    arResult = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY,
                            mBeautyNode.needPreviewBeauty());
                    break;
                default:
                    // Keys that the superclass lists are accepted as no-ops here and return -1.
                    // Any other key throws UnsupportedOperationException, which the catch clauses
                    // below do not handle.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), arPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK,
                                "privateKey: %s is not supported in %s", arPrivateKey.toString(),
                                this.getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(ARCORE_PLUS_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return arResult;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CLog.i(ARCORE_PLUS_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();

        try {
            // All node parameters are built from the current preview callback size and camera
            // capability.
            CamCapability camCapability = mCamDevice.getCamCapability();
            BeautyNodeBase.BeautyInitParam param = new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize,
                    camCapability);
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class, param, mBeautyNodeCallback);
            // Only the beauty node is initialized and has preview beauty enabled here. The
            // tracking, landmark and recognition nodes are just created, and are activated later
            // through their ENABLE_ keys.
            mBeautyNode.initialize(true, true);
            mBeautyNode.setPreviewBeautyEnable(true);

            final HumanTrackingNodeBase.HumanTrackingInitParam initParam =
                    new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewCbSize, camCapability);
            mHumanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class, initParam, mHumanTrackingNodeCallback);

            final FaceLandmarkNodeBase.FaceLandmarkInitParam faceInitParam =
                    new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewCbSize, camCapability);
            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class, faceInitParam, mFaceLandmarkNodeCallback);

            mFaceRecognitionNode = NodeFactory.create(FaceRecognitionNodeBase.class, mMainPreviewCbSize,
                    mFaceRecognitionNodeCallback);

            // Chain keys 1 to 4 and their port types identify the four chains. Keys 1 and 2 carry
            // Image in and out on the preview port.
            mPreviewNodeChain = new NodeChain<Image, Image>(
                    new NodeChain.Key<Image, Image>(1,
                            Node.PORT_TYPE_PREVIEW) {
                    });
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Keys 3 and 4 take ImageBuffer input on the background preview port and produce no
            // output. Landmark is added before tracking, which sets their order in this chain.
            NodeChain<ImageBuffer, Void> arBgNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(3,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            arBgNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            arBgNodeChain.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mArBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(arBgNodeChain, mMainPreviewCbSize);

            // The human tracking node also sits on its preview port here, so the same instance is
            // in both a foreground chain and a background chain.
            mPreviewNodeChain2 = new NodeChain<Image, Image>(
                    new NodeChain.Key<Image, Image>(2,
                            Node.PORT_TYPE_PREVIEW) {
                    });
            mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);

            NodeChain<ImageBuffer, Void> arBgNodeChain2 = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(4,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            // The landmark node also belongs to both background chains, so its work runs whichever
            // pair is chosen for a frame.
            arBgNodeChain2.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mArBgNodeChainExecutor2 = new MakerUtils.BackgroundNodeChainExecutor(arBgNodeChain2, mMainPreviewCbSize);

            // connect nodes
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FR, mFaceRecognitionNode.INPUTPORT_CUSTOM_FR);
        } finally {
            // The lock is released in finally, so a failure while building nodes does not leave
            // preview processing blocked.
            mPreviewProcessLock.unlock();
        }
        CLog.i(ARCORE_PLUS_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(ARCORE_PLUS_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            if (mBeautyNode != null) {
                // The beauty node is released directly and then cleared, before its chain is
                // released.
                mBeautyNode.release();
                mBeautyNode = null;
            }

            // Both foreground chains are released and cleared so that the preview callback and
            // getters cannot reach them.
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mPreviewNodeChain2 != null) {
                mPreviewNodeChain2.release();
                mPreviewNodeChain2 = null;
            }

            // Both background executors are released and cleared after the chains.
            if (mArBgNodeChainExecutor != null) {
                mArBgNodeChainExecutor.release();
                mArBgNodeChainExecutor = null;
            }
            if (mArBgNodeChainExecutor2 != null) {
                mArBgNodeChainExecutor2.release();
                mArBgNodeChainExecutor2 = null;
            }

            // The recognition node is in no chain or executor, so it is released here.
            if (mFaceRecognitionNode != null) {
                mFaceRecognitionNode.release();
            }
            // The other two nodes are only dropped here and are not released directly.
            mFaceLandmarkNode = null;
            mFaceRecognitionNode = null;
            mHumanTrackingNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ARCORE_PLUS_PHOTO_TAG;
    }

    @Override
    protected String getOperationMode() {
        return "arcore";
    }

    /**
     * Getters for the private settings, keyed by private key ID.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mArCorePlusGetPrivateSettingExecutionMap
            = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
        {
            // BeautyNode
            put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, () -> mBeautyNode.getBeautyEffectIgnore());
            // Each getter reads the node field when it is called, not when the map is built, so it
            // returns values from the current nodes after a new initialize.
            put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> mBeautyNode.getEyeEnlargementLevel());
            put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
            put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, () -> mBeautyNode.getRelightDirection());
            put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, () -> mBeautyNode.getRelightLevel());
            put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
            // Orientation is read only from the beauty node, even though the setter writes it to
            // three nodes.
            put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
            put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
            put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
            // FaceLandmarkNode
            put(MakerPrivateKey.ID.ENABLE_FACE_LANDMARK, () -> mFaceLandmarkNode.isActivated());
            // FaceRecognitionNode
            put(MakerPrivateKey.ID.ENABLE_FACE_RECOGNITION, () -> mFaceRecognitionNode.isActivated());
            // HumanTrackingNode
            put(MakerPrivateKey.ID.ENABLE_HUMAN_TRACKING, () -> mHumanTrackingNode.isActivated());
            // BeautyNode
            put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
            // Smart beauty and software face detection states are read back from the beauty node.
            put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
            put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
            // FaceLandmarkNode
            put(MakerPrivateKey.ID.FACE_LANDMARK_MODE, () -> mFaceLandmarkNode.getFaceLandmarkMode());
            // Landmark mode and type are read from the landmark node, which must exist for the
            // call to succeed.
            put(MakerPrivateKey.ID.FACE_LANDMARK_TYPE, () -> mFaceLandmarkNode.getFaceLandmarkType());
            // HumanTrackingNode
            put(MakerPrivateKey.ID.HUMAN_TRACKING_MODE, () -> mHumanTrackingNode.getModeConfig());
            // BeautyNode
            put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());
        }
    };

    /**
     * Only software face detection is forwarded; the preview result, relight data and error
     * callbacks do nothing.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onPreviewProcessResult(int resultId, Object result) {
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformDataList) {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // The camera device is read once into a local. While it is null the faces are dropped,
            // and they are also dropped when no detection event callback is registered.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mSwFaceDetectionEventCallback)
                        .ifPresent(callback -> callback.onSwFaceDetection(faces, camDevice));
            }
        }
    };

    /**
     * Forwards raw landmark bytes to the landmark event callback, together with the current camera
     * device.
     */
    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback =
            new FaceLandmarkNodeBase.NodeCallback() {
                @Override
                public void onFaceLandmarkData(byte[] data) {
                    // Same rule as the other node callbacks: no camera device or no registered
                    // callback means the data is dropped.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        Optional.ofNullable(mFaceLandmarkEventCallback)
                                .ifPresent(callback -> callback.onFaceLandmarkData(data, camDevice));
                    }
                }
            };

    /**
     * Forwards recognition errors and extracted feature data to the recognition event callback.
     */
    private final FaceRecognitionNodeBase.NodeCallback mFaceRecognitionNodeCallback =
            new FaceRecognitionNodeBase.NodeCallback() {
                @Override
                public void onError(int errorNo) {
                    // The error number is passed on unchanged, together with the camera device
                    // read once at the start.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        Optional.ofNullable(mFaceRecognitionEventCallback)
                                .ifPresent(callback -> callback.onError(errorNo, camDevice));
                    }
                }

                @Override
                public void onExtractFeatureData(FaceRecognitionFeatureData[] featureDataList) {
                    // Feature data is dropped while the camera device is null or no recognition
                    // event callback is registered.
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        Optional.ofNullable(mFaceRecognitionEventCallback)
                                .ifPresent(callback -> callback.onExtractFeatureData(featureDataList, camDevice));
                    }
                }
            };

    /**
     * Forwards tracking bytes and the face and body rectangles to the tracking event callback.
     */
    private final HumanTrackingNodeBase.NodeCallback mHumanTrackingNodeCallback =
            new HumanTrackingNodeBase.NodeCallback() {
                @Override
                public void onHumanTrackingData(byte[] data, Rect[] faceInfo, Rect[] humanInfo) {
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        // Face and body counts are logged before forwarding, only while a camera
                        // device is present.
                        CLog.i(ARCORE_PLUS_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d",
                                faceInfo.length, humanInfo.length);

                        Optional.ofNullable(mHumanTrackingEventCallback)
                                .ifPresent(callback -> callback.onHumanTrackingData(data, faceInfo, humanInfo,
                                        camDevice));
                    }
                }
            };

}
