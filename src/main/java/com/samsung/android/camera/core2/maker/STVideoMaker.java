/*
 * Runs a video maker that passes each YUV_420_888 main preview frame through a background node
 * chain holding a DmcPalmNode, then hands the frame to the client preview callback. Single and
 * burst still captures of uncompressed YUV frames go to the ST picture callback. initializeMaker
 * builds the node, chain and executor, and releaseMaker tears them down. Both hold
 * mPreviewProcessLock, the same lock the preview callback holds while it uses the executor.
 * Palm-related private keys are read through a map of lambdas and written through a switch, and
 * palm mode changes also toggle a repeating key kept by the base class.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Range;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

public class STVideoMaker extends VideoMakerBase {
    private static final CLog.Tag ST_VIDEO_TAG = new CLog.Tag(STVideoMaker.class.getSimpleName());

    /**
     * Null until initializeMaker and again after releaseMaker; the private-setting lambdas read it
     * at call time, so they fail while it is null.
     */
    private DmcPalmNode mDmcPalmNode;
    /**
     * Built in initializeMaker over a one-node chain sized to mMainPreviewCbSize; used by the
     * preview callback and released in releaseMaker.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSTBgNodeChainExecutor;

    protected STVideoMaker(@NonNull Handler handler, @NonNull Context context) {
        super(handler, context);

        // All three callback streams use the same YUV format, so the node chain and the picture
        // callbacks receive YUV buffers.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            // A frame is processed only when lockIfFlagEnabled returns true; otherwise it reaches
            // neither the node chain nor the client callback. Unlock runs only on that path,
            // paired with the successful lock.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The chain runs before the client callback, so the palm node sees the frame
                    // first; each frame gets a new ExtraBundle.
                    mSTBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(ST_VIDEO_TAG, mMainPreviewCallback,
                            previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onPictureTaken(@NonNull ImageBuffer pictureData, @Nullable ExtraBundle metadata,
                                       @NonNull CamCapability camCapability, boolean canBeShareCandidate) {
                // A single capture needs no further processing here, so the unprocessed picture is
                // reported and completion is signalled at once with null results.
                CallbackHelper.STPictureCallbackHelper.onUnProcessedPictureTaken(ST_VIDEO_TAG, mSTPictureCallback,
                        pictureData, metadata, mCamDevice);
                CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_VIDEO_TAG, mSTPictureCallback,
                        null, null, null, mCamDevice);
            }

            @Override
            public void onShutter(@Nullable Long timeStamp) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_VIDEO_TAG, mSTPictureCallback, timeStamp, mCamDevice);
            }

            @Override
            public void onError(@NonNull CaptureFailure failure) {
                CallbackHelper.STPictureCallbackHelper
                        .onError(ST_VIDEO_TAG, mSTPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CallbackHelper.STPictureCallbackHelper.onPictureSequenceCompleted(ST_VIDEO_TAG, mSTPictureCallback, sequenceId, frameNumber, mCamDevice);
            }
        };

        // Burst frames get no per-picture completion. The shutter is reported when a request is
        // applied, with no timestamp, and the sequence end is reported on removal with frame
        // number -1.
        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstRequestError(@NonNull CaptureFailure failure) {
                CallbackHelper.STPictureCallbackHelper.onError(ST_VIDEO_TAG, mSTPictureCallback, failure.getReason(),
                        mCamDevice);
            }

            @Override
            public void onBurstPictureTaken(@NonNull ImageBuffer pictureData, @NonNull CamCapability camCapability,
                                            boolean canBeShareCandidate) {
                // Burst frames carry no capture metadata, so an empty bundle is passed in its
                // place.
                CallbackHelper.STPictureCallbackHelper.onUnProcessedPictureTaken(ST_VIDEO_TAG, mSTPictureCallback,
                        pictureData, ExtraBundle.obtain(), mCamDevice);
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_VIDEO_TAG, mSTPictureCallback, null, mCamDevice);
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CallbackHelper.STPictureCallbackHelper.onPictureSequenceCompleted(ST_VIDEO_TAG, mSTPictureCallback,
                        sequenceId, -1L, mCamDevice);
            }
        };
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(ST_VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo,
                mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Prefers the running physical id and falls back to the logical camera id; either must
        // parse as an integer or parseInt throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        final CamDeviceRequestOptions.Builder sTVideoRequestOptionsBuilder =
                CamDeviceRequestOptions.createRequestOptions();

        final CamCapability camCapability = mCamDevice.getCamCapability();
        // Dynamic-shot hints, the preview target and the capture physical id are added only when
        // the capability reports support; otherwise the request asks only for the first
        // uncompressed picture.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            sTVideoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            sTVideoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                sTVideoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }
            // Whether the preview stream joins this capture is derived from the dynamic-shot extra
            // info rather than fixed.
            sTVideoRequestOptionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(
                    dynamicShotInfo.getDsExtraInfo()));
            sTVideoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        sTVideoRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);

        try {
            mCamDevice.takePicture(sTVideoRequestOptionsBuilder.build());
        } catch (CamDeviceException cde) {
            throw new InvalidOperationException("takePicture fail", cde);
        }
    }

    /**
     * Lists only the keys this maker adds; keys of the base class are resolved through super in
     * getPrivateSettingInternal.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[]{
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE
        };
    }

    /**
     * Double-brace initialisation makes an anonymous EnumMap subclass. Each lambda reads
     * mDmcPalmNode when called, so a null node throws at call time, not when the map is built.
     */
    private final EnumMap<MakerPrivateKey.ID, Callable<Object>> mSTVideoGetPrivateSettingExecutionMap
            = new EnumMap<MakerPrivateKey.ID, Callable<Object>>(MakerPrivateKey.ID.class) {{
        put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mDmcPalmNode.getDeviceOrientation());
        put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
        put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
        put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
    }};

    @Override
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey) {
        // Base-class keys are served first, so the map below only has to cover the four
        // palm-related keys.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        try {
            // requireNonNull throws for a key missing from the map. That exception, a null-node
            // failure or any error from the getter is turned into UnsupportedOperationException.
            // The cast to T is unchecked.
            return (T) Objects.requireNonNull(mSTVideoGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                    privateKey.toString(), this.getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey, @NonNull T value) {
        // Stays -1 unless applyRepeatingKey returns a value, so orientation and interval writes,
        // and any write swallowed by the catch below, all return -1.
        int sideEffect = -1;
        try {
            switch (privateKey.getID()) {
                case DEVICE_ORIENTATION: {
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    break;
                }
                case ENABLE_PALM_DETECTION: {
                    // true selects palm mode 2 and false mode 0, then the repeating key is toggled
                    // with the same boolean.
                    if ((boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    sideEffect = applyRepeatingKey(
                                    VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                                    (boolean) value);
                    break;
                }
                case PALM_DETECTION_INTERVAL: {
                    // The value must be a Long; any other boxed type raises ClassCastException,
                    // which is logged below and yields -1.
                    mDmcPalmNode.setInterval((Long)value);
                    break;
                }
                case PALM_DETECTION_MODE: {
                    // setMode's boolean result, not the requested mode, decides whether the palm
                    // repeating key is enabled.
                    boolean enable = mDmcPalmNode.setMode((Integer)value);
                    sideEffect = applyRepeatingKey(
                                    VideoMakerBase.VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, enable);
                    break;
                }
                default: {
                    // Not in the catch list below, so this exception propagates to the caller.
                    throw new UnsupportedOperationException(String.format(Locale.UK,
                            "privateKey: %s is not supported in %s",
                            privateKey.toString(), this.getClass().getSimpleName()));
                }
            }
        } catch (IllegalStateException | ClassCastException e) {
            // Type and state failures are logged and swallowed. Because applyRepeatingKey is the
            // last step of each case, sideEffect is still -1 when they occur.
            CLog.w(ST_VIDEO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException accessException) {
            // Failure to apply the repeating key surfaces as an unchecked
            // InvalidOperationException.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", accessException);
        }
        return sideEffect;
    }

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect result) {
            // The event callback is read on every result, so palm rects are silently dropped while
            // it is null.
            Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(cb ->
                    cb.onPalmDetection(timeStamp, result, mCamDevice));
        }
    };

    @Override
    protected void initializeMaker() {
        CLog.i(ST_VIDEO_TAG, "initializeMaker E");
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Holding the preview lock here keeps the preview callback from running the executor while
        // the node and executor are being replaced.
        mPreviewProcessLock.lock();
        try {
            // The node and the executor are both sized by mMainPreviewCbSize, so that size must be
            // set before initializeMaker runs. The chain built next holds only this node on the
            // background-preview port.
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            // create node chain
            NodeChain<ImageBuffer, Void> sTBgPrevNodeChain = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});

            // add nodes
            sTBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // create executor for node chain
            mSTBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(sTBgPrevNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(ST_VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(ST_VIDEO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            // The null check lets a second release, or a release without initialisation, skip the
            // executor.
            if (mSTBgNodeChainExecutor != null) {
                mSTBgNodeChainExecutor.release();
                mSTBgNodeChainExecutor = null;
            }

            // After this, palm private getters throw UnsupportedOperationException until
            // initializeMaker runs again.
            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // The front index is returned only for a front-facing lens; a null device or any other
        // facing yields the rear index.
        return mCamDevice != null && Objects.equals(mCamDevice.getCamCapability().getLensFacing(),
                CameraCharacteristics.LENS_FACING_FRONT)
                ? MAKER_INDEX_ST_FRONT : MAKER_INDEX_ST_REAR;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ST_VIDEO_TAG;
    }

    @Override
    public synchronized int startBurstPicRecordRepeating(@NonNull DynamicShotInfo dynamicShotInfo,
                                                         int firstPicFps, int secondPicFps) throws CamAccessException {
        // At least one rate must be positive. A negative rate paired with a positive one passes
        // this check but is rejected by checkNonnegative below.
        if ((firstPicFps <= 0) && (secondPicFps <= 0)) {
            throw new InvalidOperationException("startBurstPicRecordRepeating fail - " +
                    "either firstPicFps or secondPicFps must be a positive value.");
        }
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNonnegative(firstPicFps, "firstPicFps");
        ConditionChecker.checkNonnegative(secondPicFps, "secondPicFps");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // ensure target fps
        final Range<Integer> aeTargetFpsRange = getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE);
        // Unlike startRecordRepeating, a missing AE range is an error here and not defaulted.
        if (aeTargetFpsRange == null) {
            throw new InvalidOperationException("startBurstPicRecordRepeating fail - aeTargetFpsRange is null");
        }
        final int maxAeTargetFps = aeTargetFpsRange.getUpper();
        // Each nonzero rate must divide the max AE fps. For max 30, rates 10 and 15 pass, while 20
        // fails because 30 % 20 = 10.
        if ((((firstPicFps == 0) || (maxAeTargetFps % firstPicFps == 0))
                && ((secondPicFps == 0) || (maxAeTargetFps % secondPicFps == 0)))) {
            // do nothing
        } else {
            throw new InvalidOperationException("startBurstPicRecordRepeating fail - " +
                    "firstPicFps and secondPicFps must be divisors of maxAeTargetFps");
        }

        final CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        // AE mode and the capture hint are set once on the builder, before the loop, and are meant
        // for every request in the list.
        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);

        // With max 30, first 10 and second 15: unitFps = gcd(30, gcd(10, 15)) = 5, burstTargetFps
        // = lcm(10, 15) = 30, and requestSize = lcm(30, 30) / 5 = 6.
        final int unitFps = CalculationUtils.gcd(maxAeTargetFps,
                CalculationUtils.gcd(firstPicFps, secondPicFps));
        final int burstTargetFps = (firstPicFps == 0)
                ? secondPicFps
                : ((secondPicFps == 0) ? firstPicFps : CalculationUtils.lcm(firstPicFps, secondPicFps));
        final int requestSize = CalculationUtils.lcm(maxAeTargetFps, burstTargetFps) / unitFps;

        final List<CamDeviceRequestOptions> requestOptionsList = new ArrayList<>();
        // Continuing the example, first pictures fall every 6 / (10 / 5) = 3 requests (i = 0, 3)
        // and second pictures every 6 / (15 / 5) = 2 (i = 0, 2, 4). That gives 2 and 3 pictures
        // per 6 frames at 30 fps, which is 10 and 15 fps.
        for (int i = 0; i < requestSize; ++i) {
            // Every request in the cycle carries the preview stream, whether or not it also takes
            // a picture.
            requestOptionsBuilder.setPreview(true);
            if (firstPicFps > 0 && i % (requestSize / (firstPicFps/unitFps)) == 0) {
                requestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
            }
            if (secondPicFps > 0 && i % (requestSize / (secondPicFps/unitFps)) == 0) {
                requestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP, true);
            }
            requestOptionsList.add(requestOptionsBuilder.build());
            // Stream flags are cleared after each build, so a picture flag set for one slot does
            // not carry into the next request.
            requestOptionsBuilder.clearStreamOption();
        }

        try {
            // Returns the value the device gives for the submitted repeating burst list.
            return mCamDevice.startBurstPicRecordRepeating(requestOptionsList);
        } catch (CamDeviceException cde) {
            throw new InvalidOperationException("startBurstPicRecordRepeating fail", cde);
        }
    }

    @Override
    public int stopBurstPicRecordRepeating() throws CamAccessException {
        CLog.v(TAG, "stopBurstPicRecordRepeating");
        // Needs a connected session; a device failure is wrapped as an unchecked
        // InvalidOperationException.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        try {
            return mCamDevice.stopBurstPicRecordRepeating();
        } catch (CamDeviceException cde) {
            throw new InvalidOperationException("stopBurstPicRecordRepeating fail", cde);
        }
    }

    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(ST_VIDEO_TAG, "startRecordRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // Waits for record-surface pre-allocation and prepares the preview buffer forwarder before
        // any repeating request is started.
        waitRecordSurfacePreAlloc();

        preparePreviewBufferCallbackForwarder();

        // Falls back to a fixed 30-30 range when no AE target range has been set.
        final Range<Integer> aeTargetFpsRange = Optional.ofNullable(
                getPublicSetting(MakerPublicKey.REQUEST_CONTROL_AE_TARGET_FPS_RANGE))
                        .orElse(new Range<>(30, 30));
        // Repeating counts must be recomputed from the max fps before the record and preview
        // counts below are read.
        mRepeatingModeManager.calculateRepeatingCount(aeTargetFpsRange.getUpper());

        try {
            return mCamDevice.startRecordRepeating(CamDeviceRequestCnt.create()
                            .setRecordRequestCnt(mRepeatingModeManager
                                    .getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.RECORD_SURFACE))
                            .setMainPreviewRequestCnt(mRepeatingModeManager
                                    .getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                            .build(),
                    getCamDeviceRecordStateCallback());
        } catch (CamDeviceException cde) {
            // Logs the cause before rethrowing it wrapped in an unchecked
            // InvalidOperationException.
            CLog.e(ST_VIDEO_TAG, "startRecordRepeating fail: " + cde.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", cde);
        }
    }
}
