/*
 * Connects a CamDevice for video-type makers and drives its preview and record streams.
 * connectCamDevice checks a DeviceConfiguration against the device capability and copies surfaces,
 * sizes and picture-callback settings into fields. It then builds request builders and a
 * SessionConfig and asks the device for a capture session. The outcome arrives later on the
 * session state callback, which sets the session state and installs or tears down callbacks. Once
 * CONNECTED, the start methods derive per-stream request counts from the repeating mode manager
 * and the AE target FPS range. The repeating callbacks then fan each capture result out to many
 * info callbacks, and most entry points share the instance lock with the session callbacks.
 */
package com.samsung.android.camera.core2.maker;

import static com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState.CONNECTED;
import static com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState.CONNECTING;
import static com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState.CONNECT_FAILED;
import static com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState.DEVICE_CLOSED;
import static com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState.DISCONNECTED;
import static com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState.DISCONNECTING;
import static com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState.RECONNECTING;
import static com.samsung.android.camera.core2.util.ConditionChecker.checkNotNull;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.MakerPublicKey;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.BufferForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.VideoStreamConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.BlockingReference;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DebugUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.MutableReference;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base that concrete video makers extend. Public mutators are synchronized on the
 * instance, and the session state callbacks take the same monitor. So a connect, repeating start
 * or callback change never interleaves with onConfigured, onDisconnected or onDeviceClosed. The
 * repeating result callbacks and onSurfacePrepared run without that lock.
 */
abstract class VideoMakerBase extends MakerBase {

    /**
     * Both constants go unchanged to prepareBufferCallbackForwarder for the main and sub preview
     * forwarders. This happens in preparePreviewBufferCallbackForwarder and in
     * setMainPreviewCallback, so both paths build forwarders with the same concurrency and mode.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT = 2;
    protected static final int PREVIEW_BUFFER_FORWARDER_MODE = 0;
    /**
     * Cache keyed by the concrete subclass and shared by every instance of that class, filled
     * lazily by getAvailableMakerPrivateCommands. Two threads that miss at once may both build the
     * list, and the later put replaces the earlier entry.
     */
    protected static final Map<Class<? extends VideoMakerBase>, List<MakerPrivateCommand>> AVAILABLE_PRIVATE_COMMANDS_MAP =
            new ConcurrentHashMap<>();

    /**
     * Same per-subclass lazy cache as the commands map, filled by getAvailableMakerPrivateKeys
     * from getAvailableMakerPrivateKeysInternal.
     */
    protected static final Map<Class<? extends VideoMakerBase>, List<MakerPrivateKey>> AVAILABLE_PRIVATE_KEYS_MAP =
            new ConcurrentHashMap<>();

    /**
     * Holders passed to prepareBufferCallbackForwarder and releaseBufferCallbackForwarder. The
     * mutable wrapper lets those helpers read or replace the current forwarder for each stream
     * without this class tracking it in a plain field.
     */
    protected final MutableReference<BufferForwarder> mMainPreviewBufferForwarderRef = new MutableReference<>(null);
    protected final MutableReference<BufferForwarder> mSubPreviewBufferForwarderRef = new MutableReference<>(null);
    /**
     * Only released here, in onDisconnected and onDeviceClosed; this class prepares the main and
     * sub preview forwarders but never the burst one.
     */
    protected final MutableReference<BufferForwarder> mBurstPictureBufferForwarderRef = new MutableReference<>(null);
    /**
     * Written by both the preview and the record total-result callbacks, so it holds whichever
     * repeating result came last. It is read without the maker lock by
     * dumpLatestRepeatingCaptureResult and getLatestRepeatingCaptureResult.
     */
    protected final BlockingReference<CaptureResult> mLatestRepeatingCaptureResult = new BlockingReference<>();
    /**
     * Tracks which repeating keys are enabled and turns them into per-stream request counts for
     * the start methods. It is reset in onConfigureFailed, onDisconnected and onDeviceClosed, so a
     * new connection starts from a clean key set.
     */
    protected final MakerRepeatingModeManager mRepeatingModeManager =
            new VideoMakerRepeatingModeManager(getMakerTag());
    /**
     * A count of zero makes waitRecordSurfacePreAlloc return at once until
     * setRecordSurfacePreAlloc installs a one-count latch. The field is volatile because
     * onSurfacePrepared reads it without the maker lock, while the swap happens under it.
     */
    protected volatile CountDownLatch mRecordSurfacePreparedLatch = new CountDownLatch(0);
    private final CLog.Tag VIDEO_BASE_TAG = getMakerTag();
    /**
     * Set by setPictureCallback as a forwarder bound to an event handler and read by
     * mCamDevicePictureCallback on every shutter, picture and error event.
     */
    protected MakerInterface.PictureCallback mPictureCallback;
    /**
     * Forwarder set by setRecordStateCallback; the record state callback skips it while it is
     * null.
     */
    private MakerInterface.RecordStateCallback mRecordStateCallback;
    /**
     * Adapts device burst events to mBurstPictureCallback through the helper. Request applied is
     * reported as burst started and request removed as burst completed, each with its sequence id.
     * The shutter flag argument is ignored, and burst errors are not forwarded.
     */
    protected CamDevice.BurstPictureCallback mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
        @Override
        public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                boolean zslBurstNoHALShutterCallback) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(TAG, mBurstPictureCallback,
                    pictureData, mCamDevice);
        }

        @Override
        public void onBurstRequestApplied(int sequenceId) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(TAG, mBurstPictureCallback, sequenceId,
                    mCamDevice);
        }

        @Override
        public void onBurstRequestRemoved(int sequenceId) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(TAG, mBurstPictureCallback,
                    sequenceId, mCamDevice);
        }

        @Override
        public void onBurstRequestError(CaptureFailure failure) {
        }
    };

    /**
     * Adapts device picture events to mPictureCallback, always passing the current mCamDevice.
     * Errors reach the client only as the CaptureFailure reason code, and sequence completion is
     * not forwarded.
     */
    protected CamDevice.PictureCallback mCamDevicePictureCallback = new CamDevice.PictureCallback() {

        @Override
        public void onShutter(Long timestamp) {
            CallbackHelper.PictureCallbackHelper.onShutter(VIDEO_BASE_TAG, mPictureCallback, timestamp,
                    mCamDevice);
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, ExtraBundle jpegExtraData, CamCapability camCapability,
                boolean zslBurstNoHALShutterCallback) {
            CallbackHelper.PictureCallbackHelper.onPictureTaken(VIDEO_BASE_TAG, mPictureCallback,
                    pictureData, jpegExtraData, mCamDevice);
        }

        @Override
        public void onError(CaptureFailure failure) {
            CallbackHelper.PictureCallbackHelper.onError(VIDEO_BASE_TAG, mPictureCallback,
                    failure.getReason(), mCamDevice);
        }

        @Override
        public void onPictureSequenceCompleted(int sequenceId, long totalCount) {
        }

    };

    /**
     * Receives the outcome of createCaptureSession and later session changes. Each handler except
     * onSurfacePrepared locks the maker and logs entry and exit with its identity hash. An
     * IllegalStateException from any step is logged and swallowed, so the remaining steps in that
     * try block are skipped.
     */
    private final CamDevice.SessionStateCallback mCamDeviceSessionStateCallback
            = new CamDevice.SessionStateCallback() {
        @Override
        public void onSurfacePrepared(Surface surface) {
            // Takes no maker lock: startRecordRepeating holds it while it waits for this count
            // down. mCamDevice is read once, as onDisconnected may clear it meanwhile.
            CamDevice camDevice = mCamDevice;
            // The count down only happens on devices that need record preallocation, the same
            // capability under which setRecordSurfacePreAlloc installs a one-count latch.
            if (camDevice != null && camDevice.getCamCapability()
                    .getSamsungFeatureNeedRecordPreAlloc()) {
                CLog.i(VIDEO_BASE_TAG, "onSurfacePrepared(" + surface + ") - prepareSurface countDown");
                mRecordSurfacePreparedLatch.countDown();
            }
        }

        @Override
        public void onConfigured() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onConfigured E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
                try {
                    getCamDeviceSessionState().checkTransitState(CONNECTED);
                    // Starts record-surface preparation while the lock is held;
                    // startRecordRepeating later waits on the latch this call may replace.
                    setRecordSurfacePreAlloc();
                    mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
                    mCamDevice.setSubPreviewCallback(mCamDeviceSubPreviewCallback);
                    mCamDevice.setPictureCallback(mCamDevicePictureCallback);
                    mCamDevice.setBurstPictureCallback(mCamDeviceBurstPictureCallback);
                    // Only runs when a first compressed picture config was kept in
                    // prepareFirstPicCbConfig. The configured picture size is mapped to the
                    // nearest available thumbnail size with the same ratio. When no size matches,
                    // 0x0 is written instead. The value goes only into the picture builder for the
                    // current device id.
                    if (mFirstCompPicCbImgSizeConfig != null) {
                        Size availableThumbnailSize = ImageUtils.getNearestSizeInRatio(
                                mFirstCompPicCbImgSizeConfig.getSize(),
                                mCamDevice.getCamCapability().getJpegAvailableThumbnailSizes());
                        SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                                CaptureRequest.JPEG_THUMBNAIL_SIZE,
                                availableThumbnailSize != null ? availableThumbnailSize : new Size(0, 0));
                    }
                    joinInitializeMakerThread();
                    setCamDeviceSessionState(CONNECTED);
                    // Pauses the picture post-processing manager while a dynamic-shot-capable
                    // session is connected; onDisconnected and onDeviceClosed resume it under the
                    // same capability check.
                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable())
                        PictureProcessorManager.getInstance().pausePPP();
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onConfigured - " + e);
                }
                CLog.i(VIDEO_BASE_TAG, "onConfigured X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onConfigureFailed() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onConfigureFailed E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
                try {
                    joinInitializeMakerThread();
                    setCamDeviceSessionState(CONNECT_FAILED);
                    TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                    releaseMaker();
                    TraceWrapper.traceEnd();
                    mRepeatingModeManager.reset();
                    mCamDevice = null;
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onConfigureFailed - " + e);
                }
                CLog.i(VIDEO_BASE_TAG, "onConfigureFailed X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onReady() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onReady E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
                try {
                    joinInitializeMakerThread();
                    Optional.ofNullable(mMakerStateCallback).ifPresent(cb -> cb
                            .onCamDeviceReady(VideoMakerBase.this, mCamDevice));
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onReady - " + e);
                }
                CLog.i(VIDEO_BASE_TAG, "onReady X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onDisconnected() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onDisconnected E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
                try {
                    joinInitializeMakerThread();
                    setCamDeviceSessionState(DISCONNECTED);
                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable())
                        PictureProcessorManager.getInstance().resumePPP();
                    // The teardown runs only when the state read back after the set still equals
                    // DISCONNECTED.
                    if (getCamDeviceSessionState() == DISCONNECTED) {
                        TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                        releaseMaker();
                        TraceWrapper.traceEnd();
                        releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                        releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);
                        releaseBufferCallbackForwarder(mBurstPictureCallback, mBurstPictureBufferForwarderRef);
                        mRepeatingModeManager.reset();
                        mCamDevice = null;
                    }
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onDisconnected - " + e);
                }
                CLog.i(VIDEO_BASE_TAG, "onDisconnected X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onDeviceClosed() {
            synchronized (VideoMakerBase.this) {
                CLog.i(VIDEO_BASE_TAG, "onDeviceClosed E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
                try {
                    joinInitializeMakerThread();
                    setCamDeviceSessionState(DEVICE_CLOSED);
                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable())
                        PictureProcessorManager.getInstance().resumePPP();
                    TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
                    releaseMaker();
                    TraceWrapper.traceEnd();
                    releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                    releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);
                    releaseBufferCallbackForwarder(mBurstPictureCallback, mBurstPictureBufferForwarderRef);
                    mRepeatingModeManager.reset();
                    mCamDevice = null;
                } catch (IllegalStateException e) {
                    CLog.e(VIDEO_BASE_TAG, "onDeviceClosed - " + e);
                }
                CLog.i(VIDEO_BASE_TAG, "onDeviceClosed X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }
    };

    /**
     * Repeating callback used by startPreviewRepeating. It runs without the maker lock and reads
     * the client callback fields as they are at the moment each result arrives.
     */
    private final CamDevice.PreviewStateCallback mCamDevicePreviewStateCallback
            = new CamDevice.PreviewStateCallback() {
        @Override
        public void onPreviewPartialCaptureResult(CaptureResult partialResult, CamCapability camCapability) {
            Long sensorTimeStamp = partialResult.get(CaptureResult.SENSOR_TIMESTAMP);
            if (usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, sensorTimeStamp, partialResult);
                sendAfInfoCallback(mAfInfoCallback, sensorTimeStamp, partialResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, sensorTimeStamp, partialResult);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, sensorTimeStamp, partialResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, sensorTimeStamp, partialResult);
                }
            }
        }

        @Override
        public void onPreviewCaptureResult(TotalCaptureResult result, CamCapability camCapability) {
            // Stored before any client callback runs, so getLatestRepeatingCaptureResult sees this
            // frame even if a later send throws.
            mLatestRepeatingCaptureResult.set(result);
            VideoMakerBase.this.onPreviewResult(result, camCapability);
            Long sensorTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable()
                    || camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String runningPhysicalId = SemCaptureResult.get(result,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                // Objects.equals handles null on either side, and the field and the log change
                // only on a transition. For example, "0" then "0" logs once, and a later "2" logs
                // again.
                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(VIDEO_BASE_TAG, "onPreviewCaptureResult runningPhysicalId %s ", mRunningPhysicalId);
                }
            }
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer dFovStreamType = SemCaptureResult.get(result,
                        SemCaptureResult.SENSOR_STREAM_TYPE);
                // Same change-only tracking for the dynamic FOV stream type, done only when the
                // capability reports dynamic FOV.
                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(VIDEO_BASE_TAG, "onPreviewCaptureResult dFovStreamType %s ", mDFovStreamType);
                }
            }

            // Counterpart of the partial-result branch: the AE, AF, touch AE and DOF group is sent
            // here only when partial results are not in use.
            if (!VideoMakerBase.this.usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, sensorTimeStamp, result);
                sendAfInfoCallback(mAfInfoCallback, sensorTimeStamp, result);
                sendTouchAeStateCallback(mTouchAeStateCallback, sensorTimeStamp, result);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, sensorTimeStamp, result);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, sensorTimeStamp, result);
                }
            }
            // These sends run for every frame regardless of capability. The gated ones below are
            // skipped entirely when their capability is off, so their clients receive nothing
            // rather than empty values.
            sendDepthInfoCallback(mDepthInfoCallback, sensorTimeStamp, result);
            sendObjectTrackingInfoCallback(mObjectTrackingInfoCallback, sensorTimeStamp, result);
            sendExposureTimeCallback(mExposureTimeCallback, sensorTimeStamp, result);
            sendSensorSensitivityCallback(mSensorSensitivityCallback, sensorTimeStamp, result);
            sendLensInfoCallback(mLensInfoCallback, sensorTimeStamp, result);
            sendLensDirtyDetectCallback(mLensDirtyDetectCallback, sensorTimeStamp, result);
            sendMultiViewInfoCallback(mMultiViewInfoCallback, sensorTimeStamp, result);
            sendBrightnessValueCallback(mBrightnessValueCallback, sensorTimeStamp, result);
            sendEvCompensationValueCallback(mEvCompensationValueCallback, sensorTimeStamp, result);
            sendFaceDetectionInfoCallback(mFaceDetectionInfoCallback, sensorTimeStamp, result);
            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                sendLiveHdrStateCallback(mLiveHdrStateCallback, sensorTimeStamp, result);
            }
            if (camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
                sendDynamicShotCaptureDurationCallback(mDynamicShotCaptureDurationCallback,
                        sensorTimeStamp, result);
            }
            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                sendDynamicShotInfoCallback(mDynamicShotInfoCallback, sensorTimeStamp, result);
            }
            sendLightConditionCallback(mLightConditionCallback, sensorTimeStamp, result);
            // Bokeh info is sent when any of three bokeh capabilities is reported or when this
            // maker's index equals MAKER_INDEX_SINGLE_BOKEH, so a single-bokeh maker gets it even
            // on a device without those flags.
            if (camCapability.getSamsungFeatureBokehAvailable()
                    || camCapability.getSamsungFeatureBokehSpecialEffectAvailable()
                    || Objects.equals(getMakerIndex(), MAKER_INDEX_SINGLE_BOKEH)
                    || camCapability.getSamsungFeatureVideoBokehAvailable()) {
                sendBokehInfoCallback(mBokehInfoCallback, sensorTimeStamp, result);
            }
            sendColorTemperatureCallback(mColorTemperatureCallback, sensorTimeStamp, result);
            sendSceneDetectionInfoCallback(mSceneDetectionInfoCallback, sensorTimeStamp, result);

            if (camCapability.getSamsungFeatureBodyBeautyAvailable()) {
                sendBodyBeautyCallback(mBodyBeautyCallback, sensorTimeStamp, result);
            }

            if (camCapability.getSamsungFeatureZoomLockAvailable()) {
                sendZoomLockStateCallback(mZoomLockStateCallback, sensorTimeStamp, result);
            }

            if (camCapability.getSamsungFeatureDynamicViewingAvailable()) {
                sendDynamicViewingResultCallback(mDynamicViewingResultCallback, sensorTimeStamp, result);
            }
        }

        // Request lifecycle events are forwarded with their sequence id and the current
        // mCamDevice; a null mPreviewStateCallback silently drops them.
        @Override
        public void onPreviewRequestApplied(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onPreviewRequestApplied - sequenceId " + sequenceId);
            Optional.ofNullable(mPreviewStateCallback).ifPresent(cb -> cb
                    .onPreviewRequestApplied(sequenceId, mCamDevice));
        }

        @Override
        public void onPreviewRequestRemoved(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onPreviewRequestRemoved - sequenceId " + sequenceId);
            Optional.ofNullable(mPreviewStateCallback).ifPresent(cb -> cb
                    .onPreviewRequestRemoved(sequenceId, mCamDevice));
        }

        @Override
        public void onPreviewRequestError(CaptureFailure failure) {
            // Only the failure's sequence id reaches the client; the reason code is not forwarded
            // here.
            CLog.e(VIDEO_BASE_TAG, "onPreviewRequestError - sequenceId " + failure.getSequenceId());
            Optional.ofNullable(mPreviewStateCallback).ifPresent(cb -> cb
                    .onPreviewRequestError(failure.getSequenceId(), mCamDevice));
        }
    };

    /**
     * Repeating callback used by startRecordRepeating. It differs from the preview one by calling
     * onRecordResult, adding super slow motion info, and omitting dynamic shot capture duration
     * and scene detection info. Record request events also run the subclass hooks before the
     * client callback.
     */
    private final CamDevice.RecordStateCallback mCamDeviceRecordStateCallback
            = new CamDevice.RecordStateCallback() {
        @Override
        public void onRecordPartialCaptureResult(CaptureResult partialResult, CamCapability camCapability) {
            Long sensorTimeStamp = partialResult.get(CaptureResult.SENSOR_TIMESTAMP);

            // Same partial versus total split as the preview callback: exactly one of the two
            // handlers sends this group for a given frame.
            if (usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, sensorTimeStamp, partialResult);
                sendAfInfoCallback(mAfInfoCallback, sensorTimeStamp, partialResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, sensorTimeStamp, partialResult);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, sensorTimeStamp, partialResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, sensorTimeStamp, partialResult);
                }
            }
        }

        @Override
        public void onRecordCaptureResult(TotalCaptureResult result, CamCapability camCapability) {
            mLatestRepeatingCaptureResult.set(result);
            VideoMakerBase.this.onRecordResult(result, camCapability);
            Long sensorTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable()
                    || camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String runningPhysicalId = SemCaptureResult.get(result,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(VIDEO_BASE_TAG, "onRecordCaptureResult runningPhysicalId %s ",
                            mRunningPhysicalId);
                }
            }
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer dFovStreamType = SemCaptureResult.get(result,
                        SemCaptureResult.SENSOR_STREAM_TYPE);
                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(VIDEO_BASE_TAG, "onRecordCaptureResult dFovStreamType %s ", mDFovStreamType);
                }
            }

            if (!VideoMakerBase.this.usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, sensorTimeStamp, result);
                sendAfInfoCallback(mAfInfoCallback, sensorTimeStamp, result);
                sendTouchAeStateCallback(mTouchAeStateCallback, sensorTimeStamp, result);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, sensorTimeStamp, result);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, sensorTimeStamp, result);
                }
            }
            sendDepthInfoCallback(mDepthInfoCallback, sensorTimeStamp, result);
            sendObjectTrackingInfoCallback(mObjectTrackingInfoCallback, sensorTimeStamp, result);
            sendExposureTimeCallback(mExposureTimeCallback, sensorTimeStamp, result);
            sendSensorSensitivityCallback(mSensorSensitivityCallback, sensorTimeStamp, result);
            sendLensInfoCallback(mLensInfoCallback, sensorTimeStamp, result);
            sendLensDirtyDetectCallback(mLensDirtyDetectCallback, sensorTimeStamp, result);
            sendMultiViewInfoCallback(mMultiViewInfoCallback, sensorTimeStamp, result);
            sendBrightnessValueCallback(mBrightnessValueCallback, sensorTimeStamp, result);
            sendEvCompensationValueCallback(mEvCompensationValueCallback, sensorTimeStamp, result);
            sendFaceDetectionInfoCallback(mFaceDetectionInfoCallback, sensorTimeStamp, result);
            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                sendLiveHdrStateCallback(mLiveHdrStateCallback, sensorTimeStamp, result);
            }
            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                sendDynamicShotInfoCallback(mDynamicShotInfoCallback, sensorTimeStamp, result);
            }
            sendLightConditionCallback(mLightConditionCallback, sensorTimeStamp, result);
            // Super slow motion info is sent when either the super slow motion or the FRC slow
            // motion capability is reported.
            if (camCapability.getSamsungFeatureSuperSlowMotionAvailable()
                    || camCapability.getSamsungFeatureFrcSsmAvailable()) {
                sendSuperSlowMotionInfoCallback(mSuperSlowMotionInfoCallback, sensorTimeStamp, result);
            }

            if (camCapability.getSamsungFeatureBokehAvailable()
                    || camCapability.getSamsungFeatureBokehSpecialEffectAvailable()
                    || Objects.equals(getMakerIndex(), MAKER_INDEX_SINGLE_BOKEH)
                    || camCapability.getSamsungFeatureVideoBokehAvailable()) {
                sendBokehInfoCallback(mBokehInfoCallback, sensorTimeStamp, result);
            }
            sendColorTemperatureCallback(mColorTemperatureCallback, sensorTimeStamp, result);
            if (camCapability.getSamsungFeatureBodyBeautyAvailable()) {
                sendBodyBeautyCallback(mBodyBeautyCallback, sensorTimeStamp, result);
            }

            if (camCapability.getSamsungFeatureZoomLockAvailable()) {
                sendZoomLockStateCallback(mZoomLockStateCallback, sensorTimeStamp, result);
            }

            if (camCapability.getSamsungFeatureDynamicViewingAvailable()) {
                sendDynamicViewingResultCallback(mDynamicViewingResultCallback, sensorTimeStamp, result);
            }
        }

        @Override
        public void onRecordRequestApplied(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onRecordRequestApplied - sequenceId " + sequenceId);
            // The subclass hook runs first, so a subclass sees the applied sequence id before the
            // client's record state callback does.
            VideoMakerBase.this.onRecordRequestApplied(sequenceId);
            Optional.ofNullable(mRecordStateCallback).ifPresent(cb -> cb
                    .onRecordRequestApplied(sequenceId, mCamDevice));
        }

        @Override
        public void onRecordRequestRemoved(int sequenceId) {
            CLog.v(VIDEO_BASE_TAG, "onRecordRequestRemoved - sequenceId " + sequenceId);
            // Same order as applied: hook first, then the optional client callback.
            VideoMakerBase.this.onRecordRequestRemoved(sequenceId);
            Optional.ofNullable(mRecordStateCallback).ifPresent(cb -> cb
                    .onRecordRequestRemoved(sequenceId, mCamDevice));
        }

        @Override
        public void onRecordRequestError(CaptureFailure failure) {
            CLog.e(VIDEO_BASE_TAG, "onRecordRequestError - sequenceId " + failure.getSequenceId());
            Optional.ofNullable(mRecordStateCallback).ifPresent(cb -> cb
                    .onRecordRequestError(failure.getSequenceId(), mCamDevice));
        }
    };

    /**
     * MakerBase's constructor receives the context before this null check runs, so a null context
     * fails only after the superclass has been built.
     */
    protected VideoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);
        checkNotNull(context, "context");
    }

    /**
     * Attaches a preview surface to an already connected session. The surface must match the size
     * recorded in prepareSurfaceConfig. For example, after connecting with 1920x1080, a 1280x720
     * surface throws IllegalArgumentException before the device is touched. The preview-surface
     * repeating key is enabled, but repeating is not restarted here.
     */
    @Override
    public synchronized void addMainPreviewSurface(Surface mainPreviewSurface)
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "addMainPreviewSurface - %s", mainPreviewSurface);
        checkNotNull(mainPreviewSurface, "mainPreviewSurface");
        getCamDeviceSessionState().checkState(CONNECTED);
        Size mainPreviewSurfaceSize;
        try {
            mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(mainPreviewSurface);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail", e);
        }
        // When connect recorded no preview size the field is null, so a measured size cannot equal
        // it and every surface is rejected.
        if (!Objects.equals(mMainPreviewSurfaceSize, mainPreviewSurfaceSize)) {
            throw new IllegalArgumentException(String.format(Locale.UK, "mainPreviewSurfaceSize %s is not " +
                    "equal with previous size %s getting in connectCamDevice", mainPreviewSurfaceSize,
                    mMainPreviewSurfaceSize));
        }

        try {
            mCamDevice.addMainPreviewSurface(mainPreviewSurface);
        } catch (CamDeviceException e) {
            // Only the ILLEGAL_ARGUMENT type of device failure becomes IllegalArgumentException;
            // every other type is wrapped as InvalidOperationException with the cause kept.
            if (e.getType() == CamDeviceException.Type.ILLEGAL_ARGUMENT) {
                throw new IllegalArgumentException("mainPreviewSurface is invalid - " + e);
            }
            throw new InvalidOperationException("addMainPreviewSurface fail", e);
        }
        // The field is updated only after the device accepted the surface, so a failed add leaves
        // the previous surface recorded.
        mMainPreviewSurface = mainPreviewSurface;
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                true);
    }

    /**
     * Overridable null checks run first in connectCamDevice, before any size validation or state
     * change.
     */
    protected void checkValidConnection(CamDevice camDevice, DeviceConfiguration deviceConfiguration) {
        CLog.v(TAG, "checkValidConnection");
        checkNotNull(camDevice, "camDevice");
        checkNotNull(deviceConfiguration, "deviceConfiguration");
        checkNotNull(deviceConfiguration.getParameters(), "parameters " +
                "in deviceConfiguration");
    }

    /**
     * Validates each element present in the configuration against the device capability lists and
     * skips absent ones. It runs in connectCamDevice before the state check and before any field
     * is written, so a rejected configuration leaves the maker unchanged. Any mismatch throws
     * IllegalArgumentException.
     */
    protected final void checkAvailableDeviceConfiguration(CamDevice camDevice, DeviceConfiguration
            deviceConfiguration) {
        CLog.v(VIDEO_BASE_TAG, "checkAvailableDeviceConfiguration");
        CamCapability camCapability = camDevice.getCamCapability();
        final Integer streamTypeFinal;
        // The stream type filters the size lists only on devices with sensor crop and without
        // dynamic FOV. Otherwise null is passed to every size query below.
        if (!camCapability.getSamsungFeatureDynamicFovAvailable()
                && camCapability.getSamsungFeatureSensorCropAvailable()) {
            streamTypeFinal = deviceConfiguration.getParameters().getStreamType().getValue();
        } else {
            streamTypeFinal = null;
        }
        // A surface whose buffer queue is abandoned is reported here as IllegalArgumentException,
        // whereas prepareSurfaceConfig wraps the same condition as InvalidOperationException.
        Optional.ofNullable(deviceConfiguration.getMainPreviewSurface()).ifPresent(previewSurface -> {
            Size previewSize;
            try {
                previewSize = NativeUtils.getSurfaceSize(previewSurface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for previewSurface fail - " + e);
            }
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamTypeFinal).contains(previewSize)) {
                throw new IllegalArgumentException
                        (String.format(Locale.UK, "previewSize(%s) is not available", previewSize));
            }
        });
        // An explicit preview size is checked independently of the surface; when both are given,
        // both must be in the list, but they are not compared with each other.
        Optional.ofNullable(deviceConfiguration.getMainPreviewSurfaceSize()).ifPresent(previewSize -> {
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamTypeFinal).contains(previewSize)) {
                throw new IllegalArgumentException
                        (String.format(Locale.UK, "previewSize(%s) is not available", previewSize));
            }
        });
        // The recorder size only has to equal the size of some available video configuration;
        // other fields of that configuration are not compared, and the scan stops at the first
        // match.
        Optional.ofNullable(deviceConfiguration.getRecorderSurface()).ifPresent(recorderSurface -> {
            Size recorderSurfaceSize;
            try {
                recorderSurfaceSize = NativeUtils.getSurfaceSize(recorderSurface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for recorderSurface fail - " + e);
            }
            boolean contain = false;
            for (VideoStreamConfig availableVideoStreamConfig : camCapability.getSamsungScalerAvailableVideoConfigurations()) {
                if (Objects.equals(availableVideoStreamConfig.getSize(), recorderSurfaceSize)) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                throw new IllegalArgumentException
                        (String.format(Locale.UK, "recorderSurfaceSize(%s) is not available",
                                recorderSurfaceSize));
            }
        });
        // Extra surfaces are checked against the preview size list, not against picture or video
        // sizes.
        Optional.ofNullable(deviceConfiguration.getExtraSurface()).ifPresent(extraSurface -> {
            Size extraSurfaceSize;
            try {
                extraSurfaceSize = NativeUtils.getSurfaceSize(extraSurface);
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("getSurfaceSize for extraSurface fail - " + e);
            }
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamTypeFinal).contains
                    (extraSurfaceSize)) {
                throw new IllegalArgumentException
                        (String.format(Locale.UK, "extraSurfaceSize(%s) is not available", extraSurfaceSize));
            }
        });
        Optional.ofNullable(deviceConfiguration.getMainPreviewCbSize()).ifPresent(previewCbSize -> {
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamTypeFinal).contains
                    (previewCbSize)) {
                throw new IllegalArgumentException
                        (String.format(Locale.UK, "mainPreviewCbSize(%s) is not available", previewCbSize));
            }
        });
        Optional.ofNullable(deviceConfiguration.getSubPreviewCbSize()).ifPresent(previewCbSize -> {
            if (!camCapability.getSamsungScalerAvailablePreviewSizes(streamTypeFinal).contains
                    (previewCbSize)) {
                throw new IllegalArgumentException
                        (String.format(Locale.UK, "subPreviewCbSize(%s) is not available", previewCbSize));
            }
        });
        // A picture size is checked only when the config carries a non-null size and at least one
        // of the first compressed and uncompressed formats is known. The same format test in
        // prepareFirstPicCbConfig decides whether the config is kept, so an unchecked size is
        // never stored.
        Optional.ofNullable(deviceConfiguration.getFirstPicCbImgSizeConfig())
                .filter(pictureSizeConfig -> pictureSizeConfig.getSize() != null)
                .ifPresent(pictureSizeConfig -> {
                    if (!(mFirstCompPicCbImageFormat == ImageFormat.UNKNOWN &&
                            mFirstUnCompPicCbImageFormat == ImageFormat.UNKNOWN)) {
                        if (!camCapability.getSamsungScalerAvailableJpegPictureSizes(streamTypeFinal)
                                .contains(pictureSizeConfig.getSize())) {
                            throw new IllegalArgumentException
                                    (String.format(Locale.UK, "pictureSize(%s) is not available",
                                            pictureSizeConfig.getSize()));
                        }
                    }
                });
        Optional.ofNullable(deviceConfiguration.getSecondPicCbImgSizeConfig())
                .filter(pictureSizeConfig -> pictureSizeConfig.getSize() != null)
                .ifPresent(pictureSizeConfig -> {
                    if (!(mSecondCompPicCbImageFormat == ImageFormat.UNKNOWN &&
                            mSecondUnCompPicCbImageFormat == ImageFormat.UNKNOWN)) {
                        if (!camCapability.getSamsungScalerAvailableJpegPictureSizes(streamTypeFinal)
                                .contains(pictureSizeConfig.getSize())) {
                            throw new IllegalArgumentException
                                    (String.format(Locale.UK, "pictureSize(%s) is not available",
                                            pictureSizeConfig.getSize()));
                        }
                    }
                });
        Optional.ofNullable(deviceConfiguration.getThirdPicCbImgSizeConfig())
                .filter(pictureSizeConfig -> pictureSizeConfig.getSize() != null)
                .ifPresent(pictureSizeConfig -> {
                    if (!(mThirdCompPicCbImageFormat == ImageFormat.UNKNOWN
                            && mThirdUnCompPicCbImageFormat == ImageFormat.UNKNOWN)) {
                        if (!camCapability.getSamsungScalerAvailableJpegPictureSizes(streamTypeFinal)
                                .contains(pictureSizeConfig.getSize())) {
                            throw new IllegalArgumentException
                                    (String.format(Locale.UK, "pictureSize(%s) is not available",
                                            pictureSizeConfig.getSize()));
                        }
                    }
                });
    }

    /**
     * An explicit preview size wins over the measured size. For example, a configured 1920x1080
     * with a 1280x720 surface records 1920x1080. All four fields are overwritten, so a reconnect
     * without a recorder or extra surface clears the previous ones.
     */
    protected void prepareSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        Size mainPreviewSurfaceSize = null;
        if (deviceConfiguration.getMainPreviewSurfaceSize() != null) {
            mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        } else if (deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail ", e);
            }
        }
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mRecorderSurface = deviceConfiguration.getRecorderSurface();
        mExtraSurface = deviceConfiguration.getExtraSurface();
    }

    /**
     * Must run after prepareSurfaceConfig because both callback sizes default to the main preview
     * surface size. For example, with no callback sizes and a 1920x1080 preview, both become
     * 1920x1080; with neither available they stay null.
     */
    protected void preparePreviewCbConfig(DeviceConfiguration deviceConfiguration) {
        mMainPreviewCbSize = Optional.ofNullable(deviceConfiguration.getMainPreviewCbSize())
                .orElse(mMainPreviewSurfaceSize);
        mSubPreviewCbSize = Optional.ofNullable(deviceConfiguration.getSubPreviewCbSize())
                .orElse(mMainPreviewSurfaceSize);
    }

    /**
     * When both first picture formats are UNKNOWN the config field is left as it was rather than
     * cleared.
     */
    protected void prepareFirstPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        if (!(mFirstCompPicCbImageFormat == ImageFormat.UNKNOWN &&
                mFirstUnCompPicCbImageFormat == ImageFormat.UNKNOWN))
            mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
    }

    /**
     * With a known second format the option starts at 2, and a numeric physical id is added above
     * bit 16. For example, id "3" gives 2 | (3 << 16) = 196610. A non-numeric id makes
     * Integer.parseInt throw NumberFormatException. When both formats are UNKNOWN nothing is
     * reassigned, and the uncompressed option still copies whatever the compressed option already
     * held.
     */
    protected void prepareSecondPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        if (!(mSecondCompPicCbImageFormat == ImageFormat.UNKNOWN
                && mSecondUnCompPicCbImageFormat == ImageFormat.UNKNOWN)) {
            mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();
            mSecondCompPicCbOption = 2;
            // physical camera id goes into the upper bits of the option
            Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                    .filter(picImgSizeConfig -> picImgSizeConfig.getPhysicalId() != null)
                    .ifPresent(picImgSizeConfig -> {
                        mSecondCompPicCbOption = mSecondCompPicCbOption |
                                (Integer.parseInt(picImgSizeConfig.getPhysicalId()) << 16);
                    });
        }
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;
    }

    /**
     * Same rule as the second picture config: option 2 plus any physical id shifted by 16, and the
     * uncompressed option always copies the compressed one.
     */
    protected void prepareThirdPicCbConfig(DeviceConfiguration deviceConfiguration) {
        if (!(mThirdCompPicCbImageFormat == ImageFormat.UNKNOWN
                && mThirdUnCompPicCbImageFormat == ImageFormat.UNKNOWN)) {
            mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();
            mThirdCompPicCbOption = 2;
            Optional.ofNullable(mThirdCompPicCbImgSizeConfig)
                    .filter(picImgSizeConfig -> picImgSizeConfig.getPhysicalId() != null)
                    .ifPresent(picImgSizeConfig -> {
                        mThirdCompPicCbOption = mThirdCompPicCbOption |
                                (Integer.parseInt(picImgSizeConfig.getPhysicalId()) << 16);
                    });
        }
        mThirdUnCompPicCbOption = mThirdCompPicCbOption;
    }

    /**
     * Assembled only from fields set by prepareSurfaceConfig and the option fields, so it must run
     * after the prepare steps. Null surfaces are passed through as they are.
     */
    protected CamDevice.SessionConfig.SurfaceConfig createSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        CamDevice.SessionConfig.PreviewSurfaceConfig previewSurfaceConfig = new CamDevice.SessionConfig
                .PreviewSurfaceConfig(mMainPreviewSurface, mMainPreviewSurfaceOption,
                null, mMainPreviewSurfaceSize, deviceConfiguration.getMainPreviewSurfaceSource());
        CamDevice.SessionConfig.DefaultSurfaceConfig recordSurfaceConfig = new CamDevice.SessionConfig
                .DefaultSurfaceConfig(mRecorderSurface, mRecordSurfaceOption, null);
        CamDevice.SessionConfig.ExtraSurfaceConfig extraSurfaceConfig = new CamDevice.SessionConfig
                .ExtraSurfaceConfig(mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal);
        return new CamDevice.SessionConfig.SurfaceConfig(previewSurfaceConfig,
                recordSurfaceConfig, extraSurfaceConfig);
    }

    /**
     * The main preview callback slot is filled only when the capability reports video preview
     * callback support. The sub slot is always null here even though preparePreviewCbConfig
     * computes a sub size.
     */
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig(CamCapability camCapability) {
        CamDevice.SessionConfig.ImageCbConfig mainPreviewCbConfig = camCapability.getSamsungFeatureVideoPreviewCb() ?
                new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat,
                        mMainPreviewCbSize, mMainPreviewCbOption, null)
                : null;
        return new CamDevice.SessionConfig
                .PreviewCbConfig(mainPreviewCbConfig, null);
    }

    /**
     * Both the compressed and the uncompressed configs take their size from the compressed size
     * config, and a null config gives a null size.
     */
    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        CamDevice.SessionConfig.ImageCbConfig compPicCallbackConfig =
                new CamDevice.SessionConfig.ImageCbConfig
                        (mFirstCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig != null ?
                                mFirstCompPicCbImgSizeConfig.getSize() : null, mFirstCompPicCbOption,
                                null);
        CamDevice.SessionConfig.ImageCbConfig unCompPicCallbackConfig =
                new CamDevice.SessionConfig.ImageCbConfig
                        (mFirstUnCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig != null ?
                                mFirstCompPicCbImgSizeConfig.getSize() : null, mFirstUnCompPicCbOption,
                                null);
        return new CamDevice.SessionConfig.PicCbConfig
                (compPicCallbackConfig, unCompPicCallbackConfig, null);
    }

    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        CamDevice.SessionConfig.ImageCbConfig compPicCallbackConfig =
                new CamDevice.SessionConfig.ImageCbConfig
                        (mSecondCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig != null ?
                                mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondCompPicCbOption,
                                null);
        CamDevice.SessionConfig.ImageCbConfig unCompPicCallbackConfig =
                new CamDevice.SessionConfig.ImageCbConfig
                        (mSecondUnCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig != null ?
                                mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondUnCompPicCbOption,
                                null);

        return new CamDevice.SessionConfig.PicCbConfig
                (compPicCallbackConfig, unCompPicCallbackConfig, null);
    }

    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        CamDevice.SessionConfig.ImageCbConfig compPicCallbackConfig =
                new CamDevice.SessionConfig.ImageCbConfig
                        (mThirdCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig != null ?
                                mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdCompPicCbOption,
                                null);
        CamDevice.SessionConfig.ImageCbConfig unCompPicCallbackConfig =
                new CamDevice.SessionConfig.ImageCbConfig
                        (mThirdUnCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig != null ?
                                mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdUnCompPicCbOption,
                                null);
        return new CamDevice.SessionConfig.PicCbConfig
                (compPicCallbackConfig, unCompPicCallbackConfig, null);
    }

    /**
     * Hands the device the three builder maps that createMakerRequestBuilder filled during
     * connectCamDevice.
     */
    protected CamDevice.SessionConfig.BuilderConfig createBuilderConfig() {
        return new CamDevice.SessionConfig
                .BuilderConfig(mPreviewRequestBuilderMap, mPictureRequestBuilderMap, mRecordRequestBuilderMap);
    }

    /**
     * Preview and record keys follow whether their surfaces exist. The extra-surface key is
     * touched only when the HAL updates preview; otherwise its earlier state is kept.
     */
    protected void setRepeatingKey(CamCapability camCapability) {
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager
                .REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager
                .REPEATING_KEY_RECORD_SURFACE, mRecorderSurface != null);
        if (mPreviewUpdateByHal) {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager
                    .REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);
        }
    }

    /**
     * Validates first, then records callbacks and configuration and requests an asynchronous
     * session. The state is set to CONNECTING or RECONNECTING only after createCaptureSession
     * returns without throwing. Because this method holds the maker lock, a session callback on
     * another thread waits until the state has been set.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
            MakerInterface.StateCallback stateCallback, Handler eventHandler) throws CamAccessException {
        CLog.i(VIDEO_BASE_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(stateCallback)));
        checkValidConnection(camDevice, deviceConfiguration);
        checkNotNull(stateCallback, "callback");
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);
        // A reconnect is detected when the given device equals the currently held one; any other
        // device is treated as a fresh connect.
        boolean isReconnect = camDevice.equals(mCamDevice);
        // Only checks that the transition is allowed; the state itself is set at the end, after
        // the session request succeeds.
        getCamDeviceSessionState().checkTransitState(isReconnect ? RECONNECTING : CONNECTING);
        // Client state callbacks are delivered on the given handler, or on the maker's default
        // handler when it is null.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(stateCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));

        CamCapability camCapability = camDevice.getCamCapability();
        // Assigned before createMakerRequestBuilder, which reads mCamDevice and would otherwise
        // build nothing.
        mCamDevice = camDevice;
        prepareSurfaceConfig(deviceConfiguration);
        preparePreviewCbConfig(deviceConfiguration);
        prepareFirstPicCbConfig(camCapability, deviceConfiguration);
        prepareSecondPicCbConfig(camCapability, deviceConfiguration);
        prepareThirdPicCbConfig(deviceConfiguration);
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();
        createMakerRequestBuilder();
        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(), deviceConfiguration
                .getParameters().getSessionKeys());
        // On reconnect, processes are disabled and the previous maker resources released before a
        // new initialize thread starts, so the two never overlap.
        if (isReconnect) {
            enableProcesses(false);
            TraceWrapper.traceBegin(VIDEO_BASE_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }
        // The initialize thread runs while the session is being created; it is joined in every
        // session state handler and in both failure paths below.
        startInitializeMakerThread();
        try {
            CamDevice.SessionConfig.SurfaceConfig surfaceConfig = createSurfaceConfig(deviceConfiguration);
            CamDevice.SessionConfig.PreviewCbConfig previewCbConfig = createPreviewCbConfig(camCapability);
            CamDevice.SessionConfig.PicCbConfig firstPicCbConfig = createFirstPicCbConfig();
            CamDevice.SessionConfig.PicCbConfig secondPicCbConfig = createSecondPicCbConfig();
            CamDevice.SessionConfig.PicCbConfig thirdPicCbConfig = createThirdPicCbConfig();
            CamDevice.SessionConfig.BuilderConfig builderConfig = createBuilderConfig();
            CamDevice.SessionConfig sessionConfig = new CamDevice.SessionConfig
                    (surfaceConfig, previewCbConfig, firstPicCbConfig, secondPicCbConfig, thirdPicCbConfig,
                            builderConfig, buildCameraParameter(deviceConfiguration.getParameters()),
                            mCamDeviceSessionStateCallback);
            camDevice.createCaptureSession(sessionConfig);
        } catch (CamDeviceException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }
        setRepeatingKey(camCapability);
        setCamDeviceSessionState(isReconnect ? RECONNECTING : CONNECTING);
    }

    @Override
    public synchronized void disconnectCamDevice() {
        CLog.v(VIDEO_BASE_TAG, "disconnectCamDevice");
        getCamDeviceSessionState().checkTransitState(DISCONNECTING);
        try {
            mCamDevice.closeCaptureSession();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("closeCaptureSession fail", e);
        }
        setCamDeviceSessionState(DISCONNECTING);
    }

    @Override
    public void dumpLatestRepeatingCaptureResult() {
        final CaptureResult captureResult = mLatestRepeatingCaptureResult.getNow();
        DebugUtils.dumpCaptureResult(captureResult);
    }

    @Override
    public List<MakerPrivateCommand> getAvailableMakerPrivateCommands() {
        List<MakerPrivateCommand> supportedMakerPrivateCommands = AVAILABLE_PRIVATE_COMMANDS_MAP
                .get(getClass());
        if (supportedMakerPrivateCommands == null) {
            supportedMakerPrivateCommands = Arrays.asList(getAvailableMakerPrivateCommandsInternal());
            AVAILABLE_PRIVATE_COMMANDS_MAP.put(getClass(), supportedMakerPrivateCommands);
        }
        return supportedMakerPrivateCommands;
    }

    @Override
    public List<MakerPrivateKey> getAvailableMakerPrivateKeys() {
        List<MakerPrivateKey> supportedMakerPrivateKeys = AVAILABLE_PRIVATE_KEYS_MAP.get(getClass
                ());
        if (supportedMakerPrivateKeys == null) {
            supportedMakerPrivateKeys = Arrays.asList(getAvailableMakerPrivateKeysInternal());
            AVAILABLE_PRIVATE_KEYS_MAP.put(getClass(), supportedMakerPrivateKeys);
        }
        return supportedMakerPrivateKeys;
    }

    @Override
    public CaptureResult getLatestRepeatingCaptureResult() {
        return mLatestRepeatingCaptureResult.getNow();
    }

    @Override
    public int getMakerType() {
        return 2;
    }

    @Override
    public PicCbImgSizeConfig getFirstPicCbImgSizeConfig() {
        return mFirstCompPicCbImgSizeConfig;
    }

    @Override
    public PicCbImgSizeConfig getSecondPicCbImgSizeConfig() {
        return mSecondCompPicCbImgSizeConfig;
    }

    @Override
    public synchronized <T> T getPublicSetting(CaptureRequest.Key<T> key) {
        getCamDeviceSessionState().checkState(CONNECTED);
        CaptureRequest.Builder pReqBuilder = null;
        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> mapEntry : mRecordRequestBuilderMap.entrySet()) {
            if (Objects.equals(mapEntry.getKey().first,mCamDevice.getId())) {
                pReqBuilder = mapEntry.getValue();
                break;
            }
        }
        if (pReqBuilder != null) {
            return SemCaptureRequest.get(pReqBuilder, key);
        }
        return null;
    }

    @Override
    public synchronized Surface getMainPreviewSurface() {
        return mMainPreviewSurface;
    }

    @Override
    public synchronized int restartPreviewRepeating()
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "restartPreviewRepeating");
        getCamDeviceSessionState().checkState(CONNECTED);
        try {
            return mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("restartPreviewRepeating fail", e);
        }
    }

    @Override
    public void setPictureCallback(MakerInterface.PictureCallback pictureCallback, Handler eventHandler) {
        CLog.v(VIDEO_BASE_TAG, "setPictureCallback " + pictureCallback);
        mPictureCallback = CallbackForwarder.PictureCallbackForwarder.newInstance(pictureCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public synchronized int setPrivateCommand(MakerPrivateCommand privateCommand) {
        CLog.v(VIDEO_BASE_TAG, "setPrivateCommand - %s", privateCommand);
        checkNotNull(privateCommand, "privateCommand");
        getCamDeviceSessionState().checkState(CONNECTED);
        return setPrivateCommandInternal(privateCommand);
    }

    @Override
    public synchronized <T> void setTrigger(CaptureRequest.Key<T> key, T value) throws
            CamAccessException {
        checkNotNull(key, "CaptureRequest key");
        CLog.v(VIDEO_BASE_TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(value));
        getCamDeviceSessionState().checkState(CONNECTED);
        try {
            mCamDevice.setTrigger(key, value);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setTrigger fail", e);
        }
    }

    @Override
    public void setRecordStateCallback(MakerInterface.RecordStateCallback recordStateCallback, Handler
            eventHandler) {
        CLog.v(VIDEO_BASE_TAG, "setRecordStateCallback(%s)", Integer.toHexString(System
                .identityHashCode(recordStateCallback)));
        mRecordStateCallback = CallbackForwarder.RecordStateCallbackForwarder.newInstance(recordStateCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "startPreviewRepeating");
        getCamDeviceSessionState().checkState(CONNECTED);
        preparePreviewBufferCallbackForwarder();
        // getPublicSetting is synchronized too, and re-entering it here is allowed because Java
        // monitors are reentrant.
        Range<Integer> fpsRange = Optional.ofNullable(getPublicSetting(MakerPublicKey
                .REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        mRepeatingModeManager.calculateRepeatingCount(fpsRange.getUpper());
        try {
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount
                            (MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                    .setSubPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount
                            (MakerRepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                    .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount
                            (MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .setExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode
                            .EXTRA_SURFACE))
                    .build(), mCamDevicePreviewStateCallback);
        } catch (CamDeviceException e) {
            CLog.e(VIDEO_BASE_TAG, "startPreviewRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    /**
     * Called from onConfigured with the lock already held. Preparation runs only when a recorder
     * surface exists, the device needs preallocation and the surface is at least 7000 wide. For
     * example, 7680x4320 is prepared, while 3840x2160 is skipped and leaves the latch as it was.
     */
    private synchronized void setRecordSurfacePreAlloc() {
        if (mRecorderSurface != null && mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
            try {
                Size recordSurfaceSize = NativeUtils.getSurfaceSize(mRecorderSurface);
                if (recordSurfaceSize.getWidth() >= 7000) {
                    CLog.i(VIDEO_BASE_TAG, "setRecordSurfacePreAlloc - prepareSurface " + recordSurfaceSize);
                    // A fresh one-count latch is made before prepareSurface so that
                    // onSurfacePrepared releases this latch and not an earlier one.
                    mRecordSurfacePreparedLatch = new CountDownLatch(1);
                    mCamDevice.prepareSurface(mRecorderSurface);
                }
            } catch (CamAccessException | CamDeviceException | NativeUtils.BufferQueueAbandonedException e) {
                CLog.e(VIDEO_BASE_TAG, "setRecordSurfacePreAlloc - prepareSurface failed : "
                        + e.toString());
                // Counting down on failure lets startRecordRepeating proceed at once instead of
                // waiting out its timeout.
                mRecordSurfacePreparedLatch.countDown(); // unblock waitRecordSurfacePreAlloc
            }
        }
    }

    /**
     * Waits while holding the maker lock; onSurfacePrepared counts down without it, so the wait
     * ends as soon as the surface is prepared.
     */
    protected synchronized void waitRecordSurfacePreAlloc() {
        // Returns immediately when the latch is already zero: the initial latch, one already
        // counted down, or preallocation skipped. A timeout or interrupt only logs, and
        // startRecordRepeating then starts recording anyway. Other synchronized maker calls and
        // the session handlers block for up to the 5 s.
        if (mRecordSurfacePreparedLatch.getCount() != 0
                && mCamDevice.getCamCapability().getSamsungFeatureNeedRecordPreAlloc()) {
            try {
                CLog.i(VIDEO_BASE_TAG, "waitRecordSurfacePreAlloc - prepareSurface wait E");
                if (!mRecordSurfacePreparedLatch.await(5, TimeUnit.SECONDS)) {
                    CLog.e(TAG, "waitRecordSurfacePreAlloc - can't wait for preparing of surface is done for 5 sec");
                }
            } catch (InterruptedException e) {
                CLog.e(TAG, "waitRecordSurfacePreAlloc - getting interrupt during wait for preparing of surface is done");
            }
            CLog.i(VIDEO_BASE_TAG, "waitRecordSurfacePreAlloc - prepareSurface wait X");
        }
    }

    /**
     * Buffer sizes come from the padded NV21 size of each callback size. An
     * IllegalArgumentException from preparation is rethrown as InvalidOperationException, so
     * callers see one failure type.
     */
    protected synchronized void preparePreviewBufferCallbackForwarder() {
        try {
            prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewCbSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            prepareBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mSubPreviewCbSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }
    }

    @Override
    public synchronized int startRecordRepeating()
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "startRecordRepeating");
        getCamDeviceSessionState().checkState(CONNECTED);
        // Waiting first means the record stream is not requested before its surface preparation
        // finished or the wait timed out.
        waitRecordSurfacePreAlloc();
        preparePreviewBufferCallbackForwarder();

        Range<Integer> fpsRange = Optional.ofNullable(getPublicSetting(MakerPublicKey
                .REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        mRepeatingModeManager.calculateRepeatingCount(fpsRange.getUpper());
        try {
            return mCamDevice.startRecordRepeating(CamDeviceRequestCnt.create()
                    .setRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode
                            .RECORD_SURFACE))
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount
                            (MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                    .setSubPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount
                            (MakerRepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                    .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount
                            (MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .setExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode
                            .EXTRA_SURFACE))
                    .build(), mCamDeviceRecordStateCallback);
        } catch (CamDeviceException e) {
            CLog.e(VIDEO_BASE_TAG, "startRecordRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    @Override
    public synchronized void stopRepeating() throws CamAccessException {
        CLog.i(VIDEO_BASE_TAG, "stopRepeating");
        getCamDeviceSessionState().checkState(CONNECTED);
        try {
            mCamDevice.stopRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopRepeating fail", e);
        }
    }

    /**
     * Every pair is applied even after one reports a change, because the flags are ORed, and
     * repeating restarts at most once. Unlike applyRepeatingKey, no frame-rate backup is taken. It
     * returns -1 when nothing changed or the repeating state id is neither 1 nor 2.
     */
    @SafeVarargs
    protected final int applyMultiRepeatingKey(Pair<MakerRepeatingModeManager.RepeatingKey, Boolean>... repeatingKeyPair)
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "applyMultiRepeatingKey");
        boolean repeatingKeyChanged = false;
        int response = -1;
        for (Pair<MakerRepeatingModeManager.RepeatingKey, Boolean> p : repeatingKeyPair) {
            CLog.v(VIDEO_BASE_TAG, "applyMultiRepeatingKey - %s, enable %b", p.first, p
                    .second);
            repeatingKeyChanged |= mRepeatingModeManager.enableRepeatingKey(p.first, p
                    .second);
        }
        if (repeatingKeyChanged) {
            // repeating state id 1: preview repeating, 2: record repeating
            int repeatingStateId = mCamDevice.getRepeatingState().getId();
            if (repeatingStateId == 1) {
                response = startPreviewRepeating();
            } else if (repeatingStateId == 2) {
                response = startRecordRepeating();
            }
        }
        return response;
    }

    /**
     * The current max repeating frame rate is backed up for the key before enabling it at the
     * given frame rate. Repeating restarts in its current mode only when the key's state changed;
     * otherwise -1 is returned.
     */
    protected final int applyRepeatingKey(
            MakerRepeatingModeManager.RepeatingKey repeatingKey,
            MakerRepeatingModeManager.FrameRate frameRate, boolean enable) throws CamAccessException {
        CLog.v(TAG, "applyRepeatingKey - %s, frameRate %s, enable %b", repeatingKey, frameRate, enable);
        int response = -1;
        mRepeatingModeManager.backUpCurMaxRepeatingFrameRate(repeatingKey);
        boolean repeatingKeyChanged = mRepeatingModeManager.enableRepeatingKey(repeatingKey, frameRate, enable);
        if (repeatingKeyChanged) {
            int repeatingStateId = mCamDevice.getRepeatingState().getId();
            if (repeatingStateId == 1) {
                response = startPreviewRepeating();
            } else if (repeatingStateId == 2) {
                response = startRecordRepeating();
            }
        }
        return response;
    }

    /**
     * Same as the frame-rate overload but without a frame rate. The restart goes through the
     * synchronized start methods, so their CONNECTED check applies here too.
     */
    protected final int applyRepeatingKey(
            MakerRepeatingModeManager.RepeatingKey repeatingKey, boolean enable)
            throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "applyRepeatingKey - %s, enable %b", repeatingKey, enable);
        int response = -1;
        mRepeatingModeManager.backUpCurMaxRepeatingFrameRate(repeatingKey);
        boolean repeatingKeyChanged = mRepeatingModeManager.enableRepeatingKey(repeatingKey, enable);
        if (repeatingKeyChanged) {
            int repeatingStateId = mCamDevice.getRepeatingState().getId();
            if (repeatingStateId == 1) {
                response = startPreviewRepeating();
            } else if (repeatingStateId == 2) {
                response = startRecordRepeating();
            }
        }
        return response;
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, CameraDevice.TEMPLATE_PREVIEW, null);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, CameraDevice.TEMPLATE_RECORD, null);
            createRequestBuilder(mCamDevice, mRecordRequestBuilderMap, CameraDevice.TEMPLATE_RECORD, null);
        } else {
            CLog.e(VIDEO_BASE_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    /**
     * Lets subclasses start repeating with the same result fan-out this class uses.
     */
    protected CamDevice.PreviewStateCallback getCamDevicePreviewStateCallback() {
        return mCamDevicePreviewStateCallback;
    }

    protected CamDevice.RecordStateCallback getCamDeviceRecordStateCallback() {
        return mCamDeviceRecordStateCallback;
    }

    /**
     * No-op hook called from the record callback before the client's record state callback;
     * subclasses can override it to react to applied sequence ids.
     */
    protected void onRecordRequestApplied(int sequenceId) {
    }

    /**
     * No-op hook called from the record callback before the client callback when a record request
     * is removed.
     */
    protected void onRecordRequestRemoved(int sequenceId) {
    }

    /**
     * The client callback is always wrapped in two forwarders. When CONNECTED, the buffer
     * forwarder is prepared now and the key change may restart the current repeating, whose result
     * is returned. Otherwise only the key state is recorded and -1 is returned. A null callback
     * disables the key.
     */
    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback,
            Handler eventHandler) throws CamAccessException {
        CLog.v(VIDEO_BASE_TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode
                (previewCallback)));
        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance
                (CallbackForwarder.PreviewCallbackForwarder.newInstance(previewCallback, Optional.ofNullable
                        (eventHandler).orElse(mEventHandler)));
        if (getCamDeviceSessionState().compareState(CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mMainPreviewCbSize),
                        PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
            } catch (IllegalArgumentException e) {
                CLog.e(VIDEO_BASE_TAG, "setMainPreviewCallback - IllegalArgumentException: " + e.getMessage());
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }
            return applyRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK,
                    previewCallback != null);
        } else {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager
                    .REPEATING_KEY_MAIN_PREVIEW_CALLBACK, previewCallback != null);
            return -1;
        }
    }

    /**
     * Package-private access for code in this package that needs to drive the session callback
     * directly.
     */
    CamDevice.SessionStateCallback getCamDeviceSessionStateCallback() {
        return mCamDeviceSessionStateCallback;
    }

    /**
     * This and the next three state hooks only log in this class.
     */
    @Override
    protected void onCamDeviceConnectFailed() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceConnectFailed");
    }

    @Override
    protected void onCamDeviceConnected() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceConnected");
    }

    @Override
    protected void onCamDeviceDisconnected() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceDisconnected");
    }

    @Override
    protected void onCamDeviceClosed() {
        CLog.v(VIDEO_BASE_TAG, "onCamDeviceClosed");
    }

    @Override
    protected void initializeMaker() {
        CLog.i(VIDEO_BASE_TAG, "initializeMaker");
    }

    /**
     * Only logs here. It is called on reconnect, on session creation failure and from the
     * configure-failed, disconnect and close handlers, so an override must tolerate being called
     * from each of those paths.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(VIDEO_BASE_TAG, "releaseMaker");
    }

    /**
     * Adds three repeating keys with ids 1 to 3, each tied to RepeatingMode.MAIN_PREVIEW_CALLBACK.
     * Enabling any of them feeds the main preview callback request count used by both start
     * methods.
     */
    protected static class VideoMakerRepeatingModeManager extends MakerRepeatingModeManager {
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_EVENT_DRIVEN =
                new RepeatingKey(1, "EVENT_DRIVEN", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_PALM_DETECTION =
                new RepeatingKey(2, "PALM_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_HAND_GESTURE_DETECTION =
                new RepeatingKey(3, "HAND_GESTURE_DETECTION",
                        RepeatingMode.MAIN_PREVIEW_CALLBACK);

        public VideoMakerRepeatingModeManager(CLog.Tag userTag) {
            super(userTag);
        }
    }
}
