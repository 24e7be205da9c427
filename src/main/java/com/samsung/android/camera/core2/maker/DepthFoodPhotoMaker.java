/*
 * Runs a food-shot preview pipeline. After a seed point is set, it waits for autofocus to settle,
 * then feeds one preview frame and one preview depth frame, each taken at or after that moment,
 * into a depth food node. Pictures are still taken as ordinary JPEG first-composite captures. A
 * Sequencer holds the state: setSeedPoint starts "DETECT_AF", which switches the AfDetector on.
 * onPreviewResult then either starts "GET_DATA" with the AF result or, if focus failed, reports
 * the node's default region and clears the sequence. Regions the node reports through
 * mDepthFoodCallback go to the food event callback together with the current device.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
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
import com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.Sequencer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

class DepthFoodPhotoMaker extends PhotoMakerBase {

    private static final CLog.Tag DEPTH_FOOD_PHOTO_TAG = new CLog.Tag(DepthFoodPhotoMaker.class.getSimpleName());
    /**
     * Maps each readable private key to a handler. The lambda reads mDepthFoodNode when it is
     * called, not when the map is built, so it uses whichever node initializeMaker last created.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mDepthFoodGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
        {
            put(MakerPrivateKey.ID.FOOD_SHOT_FOCUS_POSITION, () -> mDepthFoodNode.getSeedPoint());
        }
    };
    private final AfDetector mAfDetector = new AfDetector();
    /**
     * The constructor registers "GET_PREVIEW" and "GET_PREVIEW_DEPTH" as conditions of "GET_DATA",
     * and the two preview callbacks end them one at a time.
     */
    private final Sequencer mFoodResultRegionSequencer = new Sequencer("FoodResultRegionSequencer", "DETECT_AF", "GET_DATA");
    private NodeChain<Image, Image> mPreviewNodeChain;
    private DepthFoodNodeBase mDepthFoodNode;
    private final FoodNodeBase.NodeCallback mDepthFoodCallback = new FoodNodeBase.NodeCallback() {
        @Override
        public void onFoodResultRegion(int[] regionData) {
            // The device is copied to a local so the null check and the callback see the same
            // reference; with no device, the region is dropped.
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFoodEventCallback).
                        ifPresent(callback -> callback.onFoodResultRegion(regionData, camDevice));
            }
        }
    };

    public DepthFoodPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mPreviewDepthCbImageFormat = 32;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Every preview frame that gets the lock is passed to the app callback. A frame goes
        // through the food node chain as well only when "GET_DATA" is still waiting on
        // "GET_PREVIEW" and the frame is not older than the settled AF result.
        mCamDeviceMainPreviewCallback = (image, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    if (mFoodResultRegionSequencer.isValidSequence("GET_DATA", "GET_PREVIEW")) {
                        final AfDetector.AfResult afResult = (AfDetector.AfResult) mFoodResultRegionSequencer.getSequenceData("GET_DATA");
                        // Frames exposed before focus settled are dropped: with an AF result
                        // stamped 1000, a frame at 990 is skipped and the next one at 1033 is
                        // processed.
                        if ((afResult != null) && (image.getTimestamp() >= afResult.timeStamp)) {
                            mPreviewNodeChain.process(image);
                            try {
                                // A failure to close the preview condition is only logged, and the
                                // app still receives the frame below.
                                mFoodResultRegionSequencer.endSequence("GET_DATA", "GET_PREVIEW");
                            } catch (IllegalArgumentException | InvalidOperationException e) {
                                CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewFrame - " + e);
                            }
                        }
                    }
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(DEPTH_FOOD_PHOTO_TAG, mMainPreviewCallback, image, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };
        // Uses the same timestamp gate as the preview callback, but the depth frame is not
        // forwarded to the app. Its direct buffer is wrapped with the image's info and set on the
        // node's depth-map input port.
        mCamDevicePreviewDepthCallback = (image, camCapability) -> {
            if (mPreviewDepthProcessLock.lockIfFlagEnabled()) {
                try {
                    if (mFoodResultRegionSequencer.isValidSequence("GET_DATA", "GET_PREVIEW_DEPTH")) {
                        final AfDetector.AfResult afResult = (AfDetector.AfResult) mFoodResultRegionSequencer.getSequenceData("GET_DATA");
                        if ((afResult != null) && (image.getTimestamp() >= afResult.timeStamp)) {
                            Node.set(mDepthFoodNode.INPUTPORT_DEPTHMAP, ImageBuffer.wrap(NativeUtils.getDirectBufferfromImage(image), new ImageInfo(image, null)));
                            try {
                                mFoodResultRegionSequencer.endSequence("GET_DATA", "GET_PREVIEW_DEPTH");
                            } catch (IllegalArgumentException | InvalidOperationException e) {
                                CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewDepth - " + e);
                            }
                        }
                    }
                } finally {
                    mPreviewDepthProcessLock.unlock();
                }
            }
        };

        mFoodResultRegionSequencer.addCondition("GET_DATA", "GET_PREVIEW", "GET_PREVIEW_DEPTH");
        // Ties AF detection to the "DETECT_AF" step. Starting or completing that step calls
        // enableDetection, which resets the trigger and result, so an AF result from an earlier
        // seed point never carries over.
        mFoodResultRegionSequencer.setSequenceCallback(new Sequencer.SequenceCallback() {
            @Override
            public void onSequenceComplete(String sequenceId) {
                switch (sequenceId) {
                    case "DETECT_AF":
                        mAfDetector.enableDetection(false);
                        break;
                }
            }

            @Override
            public void onSequenceStarted(String sequenceId) {
                switch (sequenceId) {
                    case "DETECT_AF":
                        mAfDetector.enableDetection(true);
                        break;
                }
            }
        });
    }

    @Override
    public synchronized void takePicture(final DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Falls back to the device's camera id when no running physical id is set; whichever is
        // used must be a decimal string, or parseInt throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        final CamDeviceRequestOptions.Builder depthFoodRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        final CamCapability camCapability = mCamDevice.getCamCapability();
        // The dynamic-shot keys and the physical id are sent only when the capability flag is set.
        // Device info needs a second flag, and the extra info decides whether a preview target is
        // attached.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            depthFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            depthFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                depthFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            depthFoodRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            depthFoodRequestOptionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        depthFoodRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
        depthFoodRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        depthFoodRequestOptionsBuilder.setPicDepth(mPictureDepthCbImageSize != null);
        try {
            mCamDevice.takePicture(depthFoodRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        if (mFoodResultRegionSequencer.isValidSequence("DETECT_AF")) {
            if (mAfDetector.checkAfState(captureResult)) {
                final AfDetector.AfResult afResult = mAfDetector.getAfResult();
                if (afResult != null) {
                    // Any settled state other than passive focused or focused locked counts as a
                    // failure. For example, NOT_FOCUSED_LOCKED sends the node's default region, if
                    // it has one, and clears the sequence without starting "GET_DATA".
                    if ((afResult.afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                            && (afResult.afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)) {
                        final DepthFoodNodeBase depthFoodNode = mDepthFoodNode;
                        final MakerInterface.FoodEventCallback eventCallback = mFoodEventCallback;
                        if ((depthFoodNode != null) && (eventCallback != null)) {
                            final int[] defaultFoodResultRegion = depthFoodNode.getDefaultFoodResultRegion();
                            if (defaultFoodResultRegion != null) {
                                eventCallback.onFoodResultRegion(defaultFoodResultRegion, mCamDevice);
                            }
                        }
                        mFoodResultRegionSequencer.clearSequence();
                    } else {
                        try {
                            // On success, "DETECT_AF" ends before "GET_DATA" starts. "GET_DATA"
                            // carries the AfResult whose timestamp both preview callbacks compare
                            // against.
                            mFoodResultRegionSequencer.endSequence("DETECT_AF");
                            mFoodResultRegionSequencer.startSequence("GET_DATA", afResult);
                        } catch (IllegalArgumentException | InvalidOperationException e) {
                            CLog.w(DEPTH_FOOD_PHOTO_TAG, "onPreviewResult - " + e);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{MakerPrivateKey.FOOD_SHOT_FOCUS_POSITION};
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> key) {
        try {
            final Callable<Object> executionHandler = mDepthFoodGetPrivateSettingExecutionMap.get(key.getID());
            return (T) Objects.requireNonNull(executionHandler).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                    key.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> key, T value) {
        switch (key.getID()) {
            case FOOD_SHOT_FOCUS_POSITION:
                setSeedPoint((PointF) value);
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                        key.toString(), getClass().getSimpleName()));
        }
        return -1;
    }

    /**
     * Hands the point to the node, then clears any sequence in progress and restarts from
     * "DETECT_AF", so a new point abandons an older pending detection. Sequencer errors are
     * logged, not thrown.
     */
    private void setSeedPoint(PointF seedPoint) {
        CLog.v(DEPTH_FOOD_PHOTO_TAG, "setSeedPoint - %s", seedPoint);
        mDepthFoodNode.setSeedPoint(seedPoint);
        try {
            mFoodResultRegionSequencer.clearSequence();
            mFoodResultRegionSequencer.startSequence("DETECT_AF");
        } catch (IllegalArgumentException | InvalidOperationException e) {
            CLog.e(DEPTH_FOOD_PHOTO_TAG, "setSeedPoint fail - " + e);
        }
    }

    @Override
    protected void initializeMaker() {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        mPreviewDepthProcessLock.lock();
        try {
            mDepthFoodNode = NodeFactory.create(DepthFoodNodeBase.class, mMainPreviewCbSize, mPreviewDepthCbImageSize, mDepthFoodCallback);
            mDepthFoodNode.initialize(true);
            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
            });
            mPreviewNodeChain.addNode(mDepthFoodNode, DepthFoodNodeBase.class, Node.PORT_TYPE_PREVIEW);
        } finally {
            mPreviewDepthProcessLock.unlock();
            mPreviewProcessLock.unlock();
        }
        // The repeating keys for the food maker and for preview depth are switched on only after
        // the pipeline exists.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_FOOD_MAKER, true);
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PREVIEW_DEPTH, true);
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(DEPTH_FOOD_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        mPreviewDepthProcessLock.lock();
        try {
            mFoodResultRegionSequencer.clearSequence();
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            mDepthFoodNode = null;
        } finally {
            mPreviewDepthProcessLock.unlock();
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_FOOD;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return DEPTH_FOOD_PHOTO_TAG;
    }

    /**
     * Records the first settled autofocus state that follows an AF trigger, once per detection
     * window. Its methods are synchronized, so a reset in enableDetection cannot interleave with
     * checkAfState.
     */
    private static class AfDetector {

        private boolean mDetectionStarted;
        private boolean mAfTriggered;
        private AfResult mAfResult;

        private static class AfResult {
            private int afState;
            private long timeStamp;

            private AfResult(int afState, long timeStamp) {
                this.afState = afState;
                this.timeStamp = timeStamp;
            }
        }

        /**
         * Returns true only for the result that first fills mAfResult. The trigger is latched, so
         * later results are still checked after it disappears. For example, START with ACTIVE_SCAN
         * gives false; then FOCUSED_LOCKED at 1000 records (FOCUSED_LOCKED, 1000) and gives true.
         */
        private synchronized boolean checkAfState(CaptureResult captureResult) {
            if (!mDetectionStarted) {
                return false;
            }
            if (!mAfTriggered) {
                mAfTriggered = Objects.equals(SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_TRIGGER),
                        CaptureResult.CONTROL_AF_TRIGGER_START);
            }
            if (mAfTriggered && (mAfResult == null)) {
                final Integer afState = SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_STATE);
                final Long timeStamp = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP);
                // Scanning states mean focus is still moving, so they are skipped. A result
                // missing its state or timestamp is skipped as well.
                if ((afState != null) && (timeStamp != null) && !Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
                        && !Objects.equals(afState, CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN)) {
                    mAfResult = new AfResult(afState, timeStamp);
                    CLog.i(DEPTH_FOOD_PHOTO_TAG, "AF Result Detected - state %d, timeStamp %d", mAfResult.afState, mAfResult.timeStamp);
                    return true;
                }
            }
            return false;
        }

        private synchronized void enableDetection(boolean enable) {
            mAfTriggered = false;
            mAfResult = null;
            mDetectionStarted = enable;
        }

        synchronized AfResult getAfResult() {
            return mAfResult;
        }
    }
}
