/*
 * Video maker that adds still snapshots during recording and runs palm and hand-gesture detection
 * on preview frames in the background. initializeMaker builds a DmcPalmNode and a hand-gesture
 * node, puts both on one background-preview chain and wraps that chain in an executor. Each main
 * preview frame goes to that executor and then to the app's preview callback. Private settings
 * read from and write to the two nodes, and turning either detector on or off also switches a
 * repeating-request key through applyRepeatingKey. mPreviewProcessLock is taken around node setup,
 * around teardown in releaseMaker and around each frame's processing.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

class VideoMaker extends VideoMakerBase {

    private static final CLog.Tag VIDEO_TAG = new CLog.Tag(VideoMaker.class.getSimpleName());

    private DmcPalmNode mDmcPalmNode;
    private HandGestureNodeBase mHandGestureNode;
    private MakerUtils.BackgroundNodeChainExecutor mBackgroundNodeChainExecutor;

    /**
     * Maps each readable private key to a lambda over the current nodes. The lambdas read the
     * fields at call time, so a get before initializeMaker or after releaseMaker hits a null node,
     * and getPrivateSettingInternal turns that NullPointerException into
     * UnsupportedOperationException.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mVideoGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
                {
                    put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mDmcPalmNode.getDeviceOrientation());
                    put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
                    put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
                    put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
                    put(MakerPrivateKey.ID.ENABLE_HAND_GESTURE_DETECTION, () -> mHandGestureNode.isActivated());
                    put(MakerPrivateKey.ID.HAND_GESTURE_DETECTION_INTERVAL, () -> mHandGestureNode.getInterval());
                }
            };

    public VideoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;

        // A frame is processed only when lockIfFlagEnabled succeeds; otherwise it is skipped
        // entirely, and the app callback does not see it either. The detection chain runs first,
        // with an empty ExtraBundle, before the frame is handed to the app callback.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mBackgroundNodeChainExecutor.execute(previewData, new ExtraBundle());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(VIDEO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Running physical id if set, else the logical camera id, parsed as an integer; a
        // non-numeric id throws NumberFormatException here.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder videoRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        // The physical id goes into the request only when dynamic-shot info is supported.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            videoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        try {
            // Preview joins the snapshot request unless the capability marks video snapshots as
            // taken without preview.
            if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
                videoRequestOptionsBuilder.setPreview(true);
            }
            // getPicType picks the request type for the compressed format, and that compressed
            // picture is requested.
            videoRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                    PictureDataInfo.PicFormat.COMP, true);

            mCamDevice.takePicture(videoRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * These six keys match the six map entries above and the six switch cases below; a key listed
     * here but missing there would make get or set throw UnsupportedOperationException.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[] {
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE,
                MakerPrivateKey.ENABLE_HAND_GESTURE_DETECTION,
                MakerPrivateKey.HAND_GESTURE_DETECTION_INTERVAL
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        try {
            // requireNonNull turns an unmapped key into a NullPointerException, which, like any
            // exception from the lambda, is reported as UnsupportedOperationException. The cast to
            // T is unchecked, so a type mismatch only shows where the caller uses the value.
            return (T) Objects.requireNonNull(mVideoGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK,
                    "privateKey: %s is not supported in %s",
                    privateKey.toString(), this.getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // Stays -1 for keys that only update a node and whenever a caught exception stops the
        // switch; only the repeating-key cases overwrite it with applyRepeatingKey's result.
        int result = -1;
        try {
            switch (privateKey.getID()) {
                case DEVICE_ORIENTATION:
                    // One orientation value feeds both detectors.
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mHandGestureNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // Enabling sets palm mode 2 and disabling sets mode 0; the repeating
                    // palm-detection key then follows the same boolean.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    result = applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // Here the boolean returned by setMode, not the mode number, decides whether
                    // the repeating key is on.
                    boolean repeatingEnable = mDmcPalmNode.setMode((Integer) value);
                    result = applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                case ENABLE_HAND_GESTURE_DETECTION:
                    if ((Boolean) value) {
                        // Enabling initializes the gesture node with both flags true; disabling
                        // deinitializes it. The repeating gesture key follows the boolean either
                        // way.
                        mHandGestureNode.initialize(true, true);
                    } else {
                        mHandGestureNode.deinitialize();
                    }
                    result = applyRepeatingKey(VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_HAND_GESTURE_DETECTION, (Boolean) value);
                    break;
                case HAND_GESTURE_DETECTION_INTERVAL:
                    mHandGestureNode.setInterval((Long) value);
                    break;
                // UnsupportedOperationException is not among the caught types below, so for any
                // other key it reaches the caller.
                default:
                    throw new UnsupportedOperationException(String.format(Locale.UK,
                            "privateKey: %s is not supported in %s",
                            privateKey.toString(), this.getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(VIDEO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return result;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(VIDEO_TAG, "initializeMaker E");
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Setup runs under the same lock the preview callback takes, and the unlock in finally
        // still happens if a node constructor throws.
        mPreviewProcessLock.lock();
        try {
            // Both nodes take mMainPreviewCbSize as it stands now; the palm node also gets lens
            // facing, sensor orientation and mPalmNodeCallback.
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);
            mHandGestureNode = NodeFactory.create(HandGestureNodeBase.class,
                    new HandGestureNodeBase.HandGestureInitParam(mMainPreviewCbSize, camCapability), mHandGestureCallback);

            // Both nodes go on the background-preview port of one chain, which the executor runs
            // for every preview frame.
            NodeChain<ImageBuffer, Void> backgroundPreviewNodeChain =
                    new NodeChain<ImageBuffer, Void>(new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            backgroundPreviewNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundPreviewNodeChain.addNode(mHandGestureNode, HandGestureNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor takes the same preview callback size as the nodes.
            mBackgroundNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(backgroundPreviewNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(VIDEO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            // The null check lets releaseMaker run twice, or before initializeMaker, without
            // failing.
            if (mBackgroundNodeChainExecutor != null) {
                mBackgroundNodeChainExecutor.release();
                mBackgroundNodeChainExecutor = null;
            }

            // Nodes are only dropped here, not released one by one; while they are null,
            // private-setting calls fail until initializeMaker runs again.
            mDmcPalmNode = null;
            mHandGestureNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return VIDEO_TAG;
    }

    /**
     * Palm and gesture results are forwarded only while a camera device is attached and the app
     * has registered the matching event callback. mCamDevice is read once into a local so that the
     * null check and the call use the same device.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(callback -> callback.onPalmDetection(timestamp, rect, camDevice));
            }
        }
    };

    private final HandGestureNodeBase.NodeCallback mHandGestureCallback = new HandGestureNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mHandGestureEventCallback).ifPresent(callback -> callback.onError(error, camDevice));
            }
        }

        @Override
        public void onGestureDetected(byte[] gestureData) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mHandGestureEventCallback).ifPresent(callback -> callback.onGestureDetected(gestureData, camDevice));
            }
        }
    };
}
