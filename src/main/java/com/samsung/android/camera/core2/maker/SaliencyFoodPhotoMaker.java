/*
 * Runs a food-shot flow in which a seed point starts an autofocus watch, and the first preview
 * frame captured after focus settles is pushed through a background saliency node chain. The
 * resulting region is then reported to the food event callback. A two-stage sequencer links the
 * steps: setSeedPoint starts "DETECT_AF", onPreviewResult moves to "GET_DATA" with the AF result
 * as its data, and the preview callback ends it after handing one frame to the chain.
 * initializeMaker must run before setSeedPoint or frame processing, and releaseMaker tears the
 * chain down under the same preview lock. takePicture requests a first-composite JPEG, adding
 * dynamic-shot hints when the device supports them.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.Sequencer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

class SaliencyFoodPhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag SALIENCY_FOOD_PHOTO_TAG = new CLog.Tag(SaliencyFoodPhotoMaker.class.getSimpleName());
    /**
     * Enabled and reset only through the sequencer callbacks when "DETECT_AF" starts, and disabled
     * when that stage completes.
     */
    private final AfDetector mAfDetector;
    /**
     * Two stages in order: "DETECT_AF" waits for an AF outcome, and "GET_DATA" carries that
     * AfResult until a late enough preview frame is processed.
     */
    private final Sequencer mFoodResultRegionSequencer;
    /**
     * Drops the region when no camera device is set, since the event callback needs a device to
     * report against.
     */
    private final FoodNodeBase.NodeCallback mSaliencyFoodCallback;
    /**
     * Only FOOD_SHOT_FOCUS_POSITION has a getter. Reading it before initializeMaker dereferences a
     * null node, and getPrivateSettingInternal turns that into UnsupportedOperationException.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mSaliencyFoodGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
        {
            put(MakerPrivateKey.ID.FOOD_SHOT_FOCUS_POSITION, () -> mSaliencyFoodNode.getSeedPoint());
        }
    };
    /**
     * Both the executor and the node are created in initializeMaker and nulled in releaseMaker
     * while mPreviewProcessLock is held.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSaliencyFoodBgNodeChainExecutor;
    private SaliencyFoodNodeBase mSaliencyFoodNode;

    public SaliencyFoodPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        mAfDetector = new AfDetector();
        mFoodResultRegionSequencer = new Sequencer("FoodResultRegionSequencer", "DETECT_AF", "GET_DATA");
        mSaliencyFoodCallback = new FoodNodeBase.NodeCallback() {
            @Override
            public void onFoodResultRegion(int[] foodResultRegion) {
                // Reads the field once, so the device that passed the null check is the same one
                // handed to the callback.
                CamDevice camDevice = mCamDevice;
                if (camDevice != null) {
                    Optional.ofNullable(mFoodEventCallback).ifPresent(callback -> callback.onFoodResultRegion(foodResultRegion, camDevice));
                }
            }
        };

        // Preview and thumbnail callbacks use YUV, and the first composite picture is delivered as
        // JPEG.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            // If the lock is not taken, the whole frame is skipped, including the forward to the
            // app preview callback.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    if (mFoodResultRegionSequencer.isValidSequence("GET_DATA")) {
                        AfDetector.AfResult afResult = (AfDetector.AfResult) mFoodResultRegionSequencer.getSequenceData("GET_DATA");
                        // Frames older than the AF result are ignored so the node sees a focused
                        // image. For example, with AF timestamp 5000, a frame at 4990 is skipped
                        // and one at 5010 is processed. The stage stays open until a frame
                        // qualifies.
                        if (afResult != null && previewData.getTimestamp() >= afResult.timeStamp) {
                            mSaliencyFoodBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                            try {
                                mFoodResultRegionSequencer.endSequence("GET_DATA");
                            } catch (IllegalArgumentException | InvalidOperationException e) {
                                CLog.w(SALIENCY_FOOD_PHOTO_TAG, "onPreviewFrame - " + e);
                            }
                        }
                    }
                    // Every frame that got the lock reaches the app callback, whether or not food
                    // processing ran on it.
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(SALIENCY_FOOD_PHOTO_TAG,
                            mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Starting "DETECT_AF" clears any old trigger or result and enables detection. Completing
        // that stage disables detection so later results are ignored.
        mFoodResultRegionSequencer.setSequenceCallback(new Sequencer.SequenceCallback() {
            @Override
            public void onSequenceComplete(String sequence) {
                switch (sequence) {
                    case "DETECT_AF":
                        mAfDetector.enableDetection(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSequenceStarted(String sequence) {
                switch (sequence) {
                    case "DETECT_AF":
                        mAfDetector.enableDetection(true);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // Requires a connected session before any request is built.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // A running physical id overrides the logical camera id. Either value must parse as an
        // integer, or NumberFormatException is thrown.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder saliencyFoodRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        CamCapability camCapability = mCamDevice.getCamCapability();
        boolean dynamicInfoAvailable = camCapability.getSamsungFeatureDynamicShotInfoAvailable();
        // Dynamic-shot keys, the capture physical id and the preview flag are set only when the
        // capability reports dynamic shot info. Otherwise the builder defaults stand.
        if (dynamicInfoAvailable) {
            saliencyFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            saliencyFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());

            boolean dynamicDeviceInfoAvailable = camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable();
            if (dynamicDeviceInfoAvailable) {
                saliencyFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }

            saliencyFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);

            // The extra info decides whether the capture also targets the preview stream.
            boolean isPreviewCallbackEnabled = PublicMetadata.getDsExtraInfoNeedPreviewTarget(
                    dynamicShotInfo.getDsExtraInfo());
            saliencyFoodRequestOptionsBuilder.setPreview(isPreviewCallbackEnabled);
        }

        saliencyFoodRequestOptionsBuilder.setPicture(
                CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);

        try {
            mCamDevice.takePicture(saliencyFoodRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // A device failure is rethrown as InvalidOperationException, keeping the original as
            // its cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        // AF results are examined only while "DETECT_AF" is the active stage.
        if (mFoodResultRegionSequencer.isValidSequence("DETECT_AF")) {
            // This returns true at most once per detection run: on the first non-scanning AF state
            // after a trigger start.
            if (mAfDetector.checkAfState(result)) {
                AfDetector.AfResult saliencyFoodAfResult = mAfDetector.getAfResult();
                if (saliencyFoodAfResult != null) {
                    int afState = saliencyFoodAfResult.afState;
                    // Both focused states move the flow on to frame processing. Any other settled
                    // state, such as NOT_FOCUSED_LOCKED or INACTIVE, sends the node's default
                    // region and abandons the sequence, so no frame is processed for this seed
                    // point.
                    if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                            || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        // Focused: process the next preview frame at or after the AF result timestamp
                        try {
                            mFoodResultRegionSequencer.endSequence("DETECT_AF");
                            // The AfResult travels as stage data so the preview callback can
                            // compare frame timestamps against it.
                            mFoodResultRegionSequencer.startSequence("GET_DATA", saliencyFoodAfResult);
                        } catch (IllegalArgumentException | InvalidOperationException e) {
                            CLog.w(SALIENCY_FOOD_PHOTO_TAG, "onPreviewResult - " + e);
                        }
                    } else {
                        SaliencyFoodNodeBase saliencyFoodNode = mSaliencyFoodNode;
                        MakerInterface.FoodEventCallback eventCallback = mFoodEventCallback;
                        if (saliencyFoodNode != null && eventCallback != null) {
                            int[] defaultFoodResultRegion = saliencyFoodNode.getDefaultFoodResultRegion();
                            if (defaultFoodResultRegion != null) {
                                eventCallback.onFoodResultRegion(defaultFoodResultRegion, mCamDevice);
                            }
                        }
                        mFoodResultRegionSequencer.clearSequence();
                    }
                }
            }
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION
        };
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        try {
            // A missing map entry yields a NullPointerException through requireNonNull. That and
            // any getter failure are all reported as UnsupportedOperationException.
            return (T) Objects.requireNonNull(mSaliencyFoodGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                    privateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        switch (privateKey.getID()) {
            case FOOD_SHOT_FOCUS_POSITION:
                // The value must be a PointF; any other type fails the cast.
                setSeedPoint((PointF) value);
                return -1;
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }
    }

    /**
     * Passes the point to the node, then restarts the flow from "DETECT_AF". Clearing first drops
     * any pending "GET_DATA" from an earlier point, so a stale AF result cannot trigger
     * processing. Requires initializeMaker to have created the node.
     */
    private void setSeedPoint(PointF position) {
        CLog.v(SALIENCY_FOOD_PHOTO_TAG, "setSeedPoint - %s", position);
        mSaliencyFoodNode.setSeedPoint(position);
        try {
            mFoodResultRegionSequencer.clearSequence();
            mFoodResultRegionSequencer.startSequence("DETECT_AF");
        } catch (IllegalArgumentException | InvalidOperationException e) {
            CLog.e(SALIENCY_FOOD_PHOTO_TAG, "setSeedPoint fail - " + e);
        }
    }

    @Override
    protected void initializeMaker() {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "initializeMaker E");
        // Held so that a preview frame cannot run while the node and executor are only partly
        // built.
        mPreviewProcessLock.lock();
        try {
            mSaliencyFoodNode = NodeFactory.create(SaliencyFoodNodeBase.class, mMainPreviewCbSize,
                    mSaliencyFoodCallback);
            mSaliencyFoodNode.initialize(true);

            // The chain has a single node, the saliency node on the background-preview port, and
            // the executor feeds preview-sized buffers into it.
            NodeChain<ImageBuffer, Void> saliencyFoodBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(2,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });

            saliencyFoodBgPrevNodeChain.addNode(mSaliencyFoodNode, SaliencyFoodNodeBase.class,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mSaliencyFoodBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(saliencyFoodBgPrevNodeChain,
                    mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        // The food repeating key is enabled only after the chain is ready to accept frames.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FOOD_MAKER, true);
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(SALIENCY_FOOD_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            // Clearing the sequence before nulling the executor means no "GET_DATA" stage is left
            // for the preview callback to act on. Holding the lock keeps any running callback from
            // overlapping the teardown.
            mFoodResultRegionSequencer.clearSequence();
            if (mSaliencyFoodBgNodeChainExecutor != null) {
                mSaliencyFoodBgNodeChainExecutor.release();
                mSaliencyFoodBgNodeChainExecutor = null;
            }
            mSaliencyFoodNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_FOOD;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return SALIENCY_FOOD_PHOTO_TAG;
    }

    /**
     * Records one AF outcome per detection run. Its methods synchronize on the detector, so
     * enabling, checking and reading do not interleave.
     */
    private static class AfDetector {
        private AfResult mAfResult;
        private boolean mAfTriggered;
        private boolean mDetectionStarted;

        private synchronized boolean checkAfState(CaptureResult result) {
            if (!mDetectionStarted) {
                return false;
            }

            // The trigger is latched: once any result shows CONTROL_AF_TRIGGER_START, it stays set
            // until enableDetection resets it.
            if (!mAfTriggered) {
                mAfTriggered = Objects.equals(SemCaptureResult.get(result, CaptureResult.CONTROL_AF_TRIGGER),
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
            }

            // After the trigger, the first result that has both state and timestamp and is not
            // scanning gets stored. Once stored, later calls return false. For example, results in
            // the order START (ACTIVE_SCAN), ACTIVE_SCAN, FOCUSED_LOCKED at 5000 yield true only
            // on the third, with AfResult(FOCUSED_LOCKED, 5000).
            if (mAfTriggered && mAfResult == null) {
                Integer afState = SemCaptureResult.get(result, CaptureResult.CONTROL_AF_STATE);
                Long timeStamp = SemCaptureResult.get(result, CaptureResult.SENSOR_TIMESTAMP);

                if (afState != null && timeStamp != null
                        && !(Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)
                        || Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN))) {
                    mAfResult = new AfResult(afState, timeStamp);
                    CLog.i(SALIENCY_FOOD_PHOTO_TAG, "AF Result Detected - state %d, timeStamp %d",
                            mAfResult.afState, mAfResult.timeStamp);
                    return true;
                }
            }

            return false;
        }

        /**
         * Enabling and disabling both clear the trigger and result, so each run starts fresh.
         */
        public synchronized void enableDetection(boolean isEnabled) {
            mAfTriggered = false;
            mAfResult = null;
            mDetectionStarted = isEnabled;
        }

        synchronized AfResult getAfResult() {
            return mAfResult;
        }

        /**
         * Holds the AF state and sensor timestamp of the recorded result, read by onPreviewResult
         * and the preview callback.
         */
        public static class AfResult {
            public int afState;
            public long timeStamp;

            public AfResult(int afState, long timeStamp) {
                this.afState = afState;
                this.timeStamp = timeStamp;
            }
        }
    }
}
