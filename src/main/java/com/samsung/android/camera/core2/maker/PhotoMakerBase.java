/*
 * Carries a photo maker through one CamDevice session: connectCamDevice checks the configuration
 * against the capability, runs the prepare steps that fill the stream fields, builds a
 * SessionConfig from the create steps and asks the device for a capture session. The session state
 * callback then registers the device callbacks and moves the state to CONNECTED, or tears the
 * session down on configure failure, disconnect or device close. Preview, trigger and picture
 * calls check the session state and turn CamDeviceException into InvalidOperationException.
 * Preview results fan out to the maker's info callbacks, while picture, burst and thumbnail
 * results are forwarded to the maker callbacks. The session callbacks that do work, and most
 * public calls, synchronize on the maker instance, so state changes do not interleave.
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
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Handler;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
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
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.BlockingReference;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DebugUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.MutableReference;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the photo makers, the photo twin of VideoMakerBase: it connects the CamDevice with the
 * picture, thumbnail and depth streams a photo mode needs, runs the preview, and forwards the
 * CamDevice callbacks to the maker callbacks.
 */
abstract class PhotoMakerBase extends MakerBase {

    /**
     * At most two preview buffers are in flight per preview forwarder; the skip mode lets a
     * preview frame be left out, unlike the FULL mode that burst pictures use.
     */
    protected static final int PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT = 2;
    protected static final int PREVIEW_BUFFER_FORWARDER_MODE = BufferForwarder.FORWARD_MODE_SKIP;
    protected static final int BURST_PICTURE_BUFFER_FORWARDER_MAX_CONCURRENT = 2;
    /**
     * Static and keyed by the concrete maker class, so every instance of one maker class shares
     * the first list computed for it.
     */
    protected static final Map<Class<? extends PhotoMakerBase>, List<MakerPrivateCommand>> AVAILABLE_PRIVATE_COMMANDS_MAP =
            new ConcurrentHashMap<>();
    protected static final Map<Class<? extends PhotoMakerBase>, List<MakerPrivateKey>> AVAILABLE_PRIVATE_KEYS_MAP =
            new ConcurrentHashMap<>();

    /**
     * The forwarders sit in references so the shared prepare and release helpers can set or clear
     * them in place; each preview callback and the burst callback has its own.
     */
    protected final MutableReference<BufferForwarder> mMainPreviewBufferForwarderRef = new MutableReference<>(null);
    protected final MutableReference<BufferForwarder> mSubPreviewBufferForwarderRef = new MutableReference<>(null);
    protected final MutableReference<BufferForwarder> mBurstPictureBufferForwarderRef = new MutableReference<>(null);
    /**
     * Holds the most recent full preview result; each onPreviewCaptureResult replaces it, and the
     * getters read it without waiting.
     */
    protected final BlockingReference<TotalCaptureResult> mLatestRepeatingCaptureResult = new BlockingReference<>();
    protected final MakerRepeatingModeManager mRepeatingModeManager =
            new PhotoMakerRepeatingModeManager(getMakerTag());
    private final CLog.Tag PHOTO_BASE_TAG = getMakerTag();

    /**
     * Each of these holds the caller's callback wrapped in a forwarder bound to an event handler,
     * as the setters below build it.
     */
    protected MakerInterface.PictureCallback mPictureCallback;
    protected MakerInterface.ThumbnailCallback mThumbnailCallback;
    protected MakerInterface.RawPictureCallback mRawPictureCallback;

    /**
     * UNKNOWN means no stream of that kind; a subclass sets a real format before connecting, and
     * the prepare steps then give the matching size.
     */
    protected int mThumbnailCbImageFormat = ImageFormat.UNKNOWN;
    protected Size mThumbnailCbImageSize;
    protected int mPreviewDepthCbImageFormat = ImageFormat.UNKNOWN;
    protected Size mPreviewDepthCbImageSize;
    protected int mPictureDepthCbImageFormat = ImageFormat.UNKNOWN;
    protected Size mPictureDepthCbImageSize;

    /**
     * Set while the maker draws the preview itself (see producePreviewFrame).
     */
    private volatile boolean mProducePreviewFrame;
    /**
     * The maker's own producer on the preview surface, made when the HAL does not update the
     * preview, so frames the maker draws and frames the camera draws share one surface.
     */
    private volatile Surface mPrivatePreviewSurface;

    /**
     * Kept in a protected field so a subclass can replace it before onConfigured registers it with
     * the device.
     */
    protected CamDevice.PictureCallback mCamDevicePictureCallback = new CamDevice.PictureCallback() {
        @Override
        public void onShutter(Long timestamp) {
            CallbackHelper.PictureCallbackHelper.onShutter(PHOTO_BASE_TAG, mPictureCallback, timestamp, mCamDevice);
        }

        @Override
        public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability,
                                   boolean hasThumbnailImage) {
            // A JPEG that came without a thumbnail stream gives the thumbnail kept in its EXIF.
            if (pictureData.getImageInfo().getFormat() == ImageFormat.JPEG && !hasThumbnailImage) {
                // The EXIF thumbnail is handed on before the picture itself is passed to the
                // picture callback.
                sendJpegThumbnail(pictureData);
            }
            CallbackHelper.PictureCallbackHelper.onPictureTaken(PHOTO_BASE_TAG, mPictureCallback,
                    pictureData, extraBundle, mCamDevice);
        }

        @Override
        public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
            CLog.i(PHOTO_BASE_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                    sequenceId, frameNumber);
        }

        @Override
        public void onError(CaptureFailure failure) {
            // Only the failure reason reaches the maker callback, not the CaptureFailure.
            CallbackHelper.PictureCallbackHelper.onError(PHOTO_BASE_TAG, mPictureCallback,
                    failure.getReason(), mCamDevice);
        }
    };

    /**
     * Maps the device's burst events to the maker's burst callback: an applied request becomes a
     * burst start and a removed one a burst completion.
     */
    protected CamDevice.BurstPictureCallback mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
        @Override
        public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                                        boolean hasThumbnailImage) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(PHOTO_BASE_TAG, mBurstPictureCallback,
                    pictureData, mCamDevice);
        }

        @Override
        public void onBurstRequestError(CaptureFailure failure) {
            // A burst request error reaches no maker callback; it is only logged with its sequence
            // id.
            CLog.e(PHOTO_BASE_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", failure.getSequenceId());
        }

        @Override
        public void onBurstRequestApplied(int sequenceId) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(PHOTO_BASE_TAG, mBurstPictureCallback,
                    sequenceId, mCamDevice);
        }

        @Override
        public void onBurstRequestRemoved(int sequenceId) {
            CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(PHOTO_BASE_TAG, mBurstPictureCallback,
                    sequenceId, mCamDevice);
        }
    };

    /**
     * Only the processing makers take multi pictures; they set this callback.
     */
    protected CamDevice.MultiPictureCallback mCamDeviceMultiPictureCallback;

    /**
     * Thumbnails from the thumbnail stream go straight to the maker callback; JPEG EXIF thumbnails
     * take the sendJpegThumbnail path instead.
     */
    protected CamDevice.ThumbnailCallback mCamDeviceThumbnailCallback = (thumbnailData, camCapability) ->
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PHOTO_BASE_TAG, mThumbnailCallback,
                    thumbnailData, mCamDevice);

    /**
     * The depth streams have no maker callback to go to. These defaults only log, but they are
     * set so that a capture asking for depth finds a callback on the session.
     */
    protected CamDevice.PictureDepthCallback mCamDevicePictureDepthCallback = (depthData, camCapability) ->
            CLog.v(PHOTO_BASE_TAG, "PictureDepthCallback onPictureDepth - depthData %s", depthData);

    protected CamDevice.PreviewDepthCallback mCamDevicePreviewDepthCallback = (image, camCapability) ->
            CLog.v(PHOTO_BASE_TAG, "PreviewDepthCallback onPreviewDepth - timestamp %d", image.getTimestamp());

    /**
     * Every callback except onSurfacePrepared locks the maker and waits for the initializing
     * thread before touching maker state, so it never races initializeMaker or a public call.
     */
    protected CamDevice.SessionStateCallback mCamDeviceSessionStateCallback = new CamDevice.SessionStateCallback() {
        @Override
        public void onSurfacePrepared(Surface surface) {
        }

        @Override
        public void onConfigured() {
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onConfigured E - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
                try {
                    // When checkTransitState refuses the move by throwing IllegalStateException,
                    // the catch below logs it and none of the registration, the thumbnail size or
                    // the state change happens.
                    getCamDeviceSessionState().checkTransitState(CONNECTED);
                    // The fields are read now, so callbacks a subclass set in its constructor are
                    // the ones registered.
                    mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
                    mCamDevice.setSubPreviewCallback(mCamDeviceSubPreviewCallback);
                    mCamDevice.setPreviewDepthCallback(mCamDevicePreviewDepthCallback);
                    mCamDevice.setPictureCallback(mCamDevicePictureCallback);
                    // This field may be null for makers that take no multi pictures; it is passed
                    // on as it stands.
                    mCamDevice.setMultiPictureCallback(mCamDeviceMultiPictureCallback);
                    mCamDevice.setBurstPictureCallback(mCamDeviceBurstPictureCallback);
                    mCamDevice.setThumbnailCallback(mCamDeviceThumbnailCallback);
                    mCamDevice.setPictureDepthCallback(mCamDevicePictureDepthCallback);

                    CamCapability camCapability = mCamDevice.getCamCapability();
                    // The JPEG thumbnail follows the thumbnail stream size when there is one, and
                    // the first picture size otherwise; 0x0 when no available size fits the ratio.
                    Size thumbnailSize = null;
                    if (mThumbnailCbImageSize != null) {
                        thumbnailSize = ImageUtils.getNearestSizeInRatio(mThumbnailCbImageSize,
                                camCapability.getJpegAvailableThumbnailSizes());
                    } else if (mFirstCompPicCbImgSizeConfig != null) {
                        thumbnailSize = ImageUtils.getNearestSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                                camCapability.getJpegAvailableThumbnailSizes());
                    }
                    // The size is written into the picture builders of the device's own id. Per
                    // the camera2 API a 0x0 JPEG thumbnail size means the JPEG carries no EXIF
                    // thumbnail, so sendJpegThumbnail then finds none and sends nothing.
                    SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                            CaptureRequest.JPEG_THUMBNAIL_SIZE,
                            thumbnailSize != null ? thumbnailSize : new Size(0, 0));

                    // Waits for the initializing thread started in connectCamDevice, so the maker
                    // is ready before it is reported connected.
                    joinInitializeMakerThread();
                    // The state becomes CONNECTED only after the callbacks and the thumbnail size
                    // are in place, so calls that check for CONNECTED find a fully set up session.
                    setCamDeviceSessionState(CONNECTED);
                    // Paused while connected; onDisconnected and onDeviceClosed resume it.
                    if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().pausePPP();
                    }
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onConfigured - " + e);
                }
                CLog.i(PHOTO_BASE_TAG, "onConfigured X - sessionStateCallback(%s)",
                        Integer.toHexString(System.identityHashCode(this)));
            }
        }

        @Override
        public void onConfigureFailed() {
            // A failed configure ends the session: the maker is released, the repeating keys are
            // reset and the device is dropped, so a later connect starts from nothing.
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onConfigureFailed E");
                try {
                    joinInitializeMakerThread();
                    setCamDeviceSessionState(CONNECT_FAILED);
                    TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
                    releaseMaker();
                    TraceWrapper.traceEnd();
                    mRepeatingModeManager.reset();
                    // With the device cleared, any later call that reaches mCamDevice needs a new
                    // connect first.
                    mCamDevice = null;
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onConfigureFailed - " + e);
                }
                CLog.i(PHOTO_BASE_TAG, "onConfigureFailed X");
            }
        }

        @Override
        public void onReady() {
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onReady E");
                try {
                    joinInitializeMakerThread();
                    // The maker state callback may not be set yet, so the Optional skips the call
                    // rather than failing.
                    Optional.ofNullable(mMakerStateCallback).ifPresent(cb -> cb
                            .onCamDeviceReady(PhotoMakerBase.this, mCamDevice));
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onReady - " + e);
                }
                CLog.i(PHOTO_BASE_TAG, "onReady X");
            }
        }

        @Override
        public void onDisconnected() {
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onDisconnected E");
                try {
                    joinInitializeMakerThread();
                    // The resume of the processor manager balances the pause done in onConfigured
                    // for the same capability flag, and it runs before the session is released.
                    setCamDeviceSessionState(DISCONNECTED);
                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().resumePPP();
                    }
                    // A disconnect during a reconnect keeps the maker for the new session.
                    if (getCamDeviceSessionState() == DISCONNECTED) {
                        releaseSession();
                    }
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onDisconnected - " + e);
                }
                CLog.i(PHOTO_BASE_TAG, "onDisconnected X");
            }
        }

        @Override
        public void onDeviceClosed() {
            synchronized (PhotoMakerBase.this) {
                CLog.i(PHOTO_BASE_TAG, "onDeviceClosed E");
                try {
                    joinInitializeMakerThread();
                    // A closed device always ends the session, unlike a disconnect, which may be
                    // part of a reconnect.
                    setCamDeviceSessionState(DEVICE_CLOSED);
                    if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                        PictureProcessorManager.getInstance().resumePPP();
                    }
                    releaseSession();
                } catch (IllegalStateException e) {
                    CLog.e(PHOTO_BASE_TAG, "onDeviceClosed - " + e);
                }
                CLog.i(PHOTO_BASE_TAG, "onDeviceClosed X");
            }
        }
    };

    private final CamDevice.PreviewStateCallback mCamDevicePreviewStateCallback = new CamDevice.PreviewStateCallback() {
        @Override
        public void onPreviewPartialCaptureResult(CaptureResult partialResult, CamCapability camCapability) {
            // The timestamp may be absent from a partial result, so it is kept as a nullable Long
            // and passed on as it is.
            Long sensorTimeStamp = partialResult.get(CaptureResult.SENSOR_TIMESTAMP);
            // With partial results the fast AE, AF, touch AE and DoF values come from here, and
            // onPreviewCaptureResult leaves them out.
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
            // The result is stored before any callback runs, so a callback that asks for the
            // latest repeating result gets this one.
            mLatestRepeatingCaptureResult.set(result);
            // The subclass hook sees each full result before the info callbacks are sent.
            PhotoMakerBase.this.onPreviewResult(result, camCapability);
            Long sensorTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable()
                    || camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String runningPhysicalId = SemCaptureResult.get(result,
                        SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                // Objects.equals copes with a null id on either side; the field changes, and a log
                // line is written, only when the running physical camera changes.
                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(PHOTO_BASE_TAG, "onPreviewCaptureResult runningPhysicalId %s ", mRunningPhysicalId);
                }
            }
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer dFovStreamType = SemCaptureResult.get(result, SemCaptureResult.SENSOR_STREAM_TYPE);
                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(PHOTO_BASE_TAG, "onPreviewCaptureResult dFovStreamType %s ", mDFovStreamType);
                }
            }

            // The counterpart of the partial path: without partial results these values come from
            // the full result, so each reaches its callback from exactly one of the two paths.
            if (!usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, sensorTimeStamp, result);
                sendAfInfoCallback(mAfInfoCallback, sensorTimeStamp, result);
                sendTouchAeStateCallback(mTouchAeStateCallback, sensorTimeStamp, result);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, sensorTimeStamp, result);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, sensorTimeStamp, result);
                }
            }
            // The callbacks from here on are sent for every full result, some of them only when
            // the capability offers the feature.
            sendDepthInfoCallback(mDepthInfoCallback, sensorTimeStamp, result);
            sendObjectTrackingInfoCallback(mObjectTrackingInfoCallback, sensorTimeStamp, result);
            sendExposureTimeCallback(mExposureTimeCallback, sensorTimeStamp, result);
            sendSensorSensitivityCallback(mSensorSensitivityCallback, sensorTimeStamp, result);
            sendLensInfoCallback(mLensInfoCallback, sensorTimeStamp, result);
            sendLensDirtyDetectCallback(mLensDirtyDetectCallback, sensorTimeStamp, result);
            sendBrightnessValueCallback(mBrightnessValueCallback, sensorTimeStamp, result);
            sendEvCompensationValueCallback(mEvCompensationValueCallback, sensorTimeStamp, result);
            sendFaceDetectionInfoCallback(mFaceDetectionInfoCallback, sensorTimeStamp, result);
            // Still capture progress and burst shot fps are photo values; they have no video
            // counterpart.
            sendStillCaptureProgressCallback(mStillCaptureProgressCallback, sensorTimeStamp, result);
            sendBurstShotFpsCallback(mBurstShotFpsCallback, sensorTimeStamp, result);
            if (camCapability.getSamsungFeatureLensSuggestionAvailable()) {
                sendLensSuggestionCallback(mLensSuggestionCallback, sensorTimeStamp, result);
            }
            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                sendLiveHdrStateCallback(mLiveHdrStateCallback, sensorTimeStamp, result);
            }
            if (camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
                sendDynamicShotCaptureDurationCallback(mDynamicShotCaptureDurationCallback, sensorTimeStamp, result);
            }
            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                sendDynamicShotInfoCallback(mDynamicShotInfoCallback, sensorTimeStamp, result);
            }
            sendLightConditionCallback(mLightConditionCallback, sensorTimeStamp, result);
            // The single bokeh maker gets bokeh info even when the capability lists neither bokeh
            // feature.
            if (camCapability.getSamsungFeatureBokehAvailable()
                    || camCapability.getSamsungFeatureBokehSpecialEffectAvailable()
                    || Objects.equals(getMakerIndex(), MAKER_INDEX_SINGLE_BOKEH)) {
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

        @Override
        public void onPreviewRequestApplied(int sequenceId) {
            CLog.v(PHOTO_BASE_TAG, "onPreviewRequestApplied - sequenceId " + sequenceId);
            // The preview state callbacks are optional; with none set, applied, removed and error
            // events are only logged.
            Optional.ofNullable(mPreviewStateCallback).ifPresent(cb -> cb
                    .onPreviewRequestApplied(sequenceId, mCamDevice));
        }

        @Override
        public void onPreviewRequestRemoved(int sequenceId) {
            CLog.v(PHOTO_BASE_TAG, "onPreviewRequestRemoved - sequenceId " + sequenceId);
            Optional.ofNullable(mPreviewStateCallback).ifPresent(cb -> cb
                    .onPreviewRequestRemoved(sequenceId, mCamDevice));
        }

        @Override
        public void onPreviewRequestError(CaptureFailure failure) {
            CLog.e(PHOTO_BASE_TAG, "onPreviewRequestError - sequenceId " + failure.getSequenceId());
            Optional.ofNullable(mPreviewStateCallback).ifPresent(cb -> cb
                    .onPreviewRequestError(failure.getSequenceId(), mCamDevice));
        }
    };

    /**
     * The context is checked only after the super constructor has been given it.
     */
    protected PhotoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);
        checkNotNull(context, "context");
    }

    /**
     * Releases what a session held, once the session is gone for good.
     */
    private void releaseSession() {
        TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
        releaseMaker();
        TraceWrapper.traceEnd();
        releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
        releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);
        releaseBufferCallbackForwarder(mBurstPictureCallback, mBurstPictureBufferForwarderRef);
        mRepeatingModeManager.reset();
        // Passing null releases the current private preview surface, if there is one.
        setPrivatePreviewSurface(null);
        mCamDevice = null;
    }

    // Connection and its configuration steps
    // ================================================================================================================

    protected void checkValidConnection(CamDevice camDevice, DeviceConfiguration deviceConfiguration) {
        // Throws from checkNotNull before any state changes, so a bad connect leaves the maker as
        // it was.
        CLog.v(PHOTO_BASE_TAG, "checkValidConnection");
        checkNotNull(camDevice, "camDevice");
        checkNotNull(deviceConfiguration, "deviceConfiguration");
        checkNotNull(deviceConfiguration.getParameters(), "parameters in deviceConfiguration");
        // Every photo mode sizes its pictures, or its stitching, from the first picture config.
        checkNotNull(deviceConfiguration.getFirstPicCbImgSizeConfig(), "firstPicCbImgSizeConfig in deviceConfiguration");
    }

    /**
     * Every size the configuration gives must be one the capability lists; the first one that is
     * not throws IllegalArgumentException before anything changes.
     */
    private void checkAvailableDeviceConfiguration(CamDevice camDevice, DeviceConfiguration deviceConfiguration) {
        CLog.v(PHOTO_BASE_TAG, "checkAvailableDeviceConfiguration");
        CamCapability camCapability = camDevice.getCamCapability();
        // The stream type narrows the lookups only with sensor crop and without dynamic FOV.
        final Integer streamType = (!camCapability.getSamsungFeatureDynamicFovAvailable()
                && camCapability.getSamsungFeatureSensorCropAvailable())
                ? deviceConfiguration.getParameters().getStreamType().getValue() : null;
        List<Size> previewSizes = camCapability.getSamsungScalerAvailablePreviewSizes(streamType);
        // The preview surface is checked by both its own size and the explicit size, and the extra
        // surface and both callback sizes are checked against the same preview size list.
        checkAvailableSize("previewSize", getSurfaceSize(deviceConfiguration.getMainPreviewSurface()), previewSizes);
        checkAvailableSize("previewSize", deviceConfiguration.getMainPreviewSurfaceSize(), previewSizes);
        checkAvailableSize("extraSurfaceSize", getSurfaceSize(deviceConfiguration.getExtraSurface()), previewSizes);
        checkAvailableSize("mainPreviewCbSize", deviceConfiguration.getMainPreviewCbSize(), previewSizes);
        checkAvailableSize("subPreviewCbSize", deviceConfiguration.getSubPreviewCbSize(), previewSizes);
        // Picture sizes are checked only for the slots that have a compressed or uncompressed
        // format.
        List<Size> pictureSizes = camCapability.getSamsungScalerAvailableJpegPictureSizes(streamType);
        if (mFirstCompPicCbImageFormat != ImageFormat.UNKNOWN || mFirstUnCompPicCbImageFormat != ImageFormat.UNKNOWN) {
            checkAvailableSize("pictureSize", getSize(deviceConfiguration.getFirstPicCbImgSizeConfig()), pictureSizes);
        }
        if (mSecondCompPicCbImageFormat != ImageFormat.UNKNOWN || mSecondUnCompPicCbImageFormat != ImageFormat.UNKNOWN) {
            checkAvailableSize("pictureSize", getSize(deviceConfiguration.getSecondPicCbImgSizeConfig()), pictureSizes);
        }
        if (mThirdCompPicCbImageFormat != ImageFormat.UNKNOWN || mThirdUnCompPicCbImageFormat != ImageFormat.UNKNOWN) {
            checkAvailableSize("pictureSize", getSize(deviceConfiguration.getThirdPicCbImgSizeConfig()), pictureSizes);
        }
    }

    private static void checkAvailableSize(String name, Size size, List<Size> availableSizes) {
        // A null size passes, so optional surfaces and configs that are not given are never
        // rejected.
        if (size != null && !availableSizes.contains(size)) {
            throw new IllegalArgumentException(String.format(Locale.UK, "%s(%s) is not available", name, size));
        }
    }

    private static Size getSurfaceSize(Surface surface) {
        if (surface == null) {
            return null;
        }
        try {
            // An abandoned buffer queue is reported as a bad argument, so the caller sees the
            // surface itself as invalid.
            return NativeUtils.getSurfaceSize(surface);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            throw new IllegalArgumentException("getSurfaceSize fail - " + e);
        }
    }

    private static Size getSize(PicCbImgSizeConfig picCbImgSizeConfig) {
        return picCbImgSizeConfig != null ? picCbImgSizeConfig.getSize() : null;
    }

    protected void prepareSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        // When neither a size nor a surface is given, the preview surface size stays null, and
        // later steps that fall back to it get null too.
        Size mainPreviewSurfaceSize = deviceConfiguration.getMainPreviewSurfaceSize();
        // An explicit size wins over the surface's own size, so a deferred surface can be given
        // later with addMainPreviewSurface.
        if (mainPreviewSurfaceSize == null && deviceConfiguration.getMainPreviewSurface() != null) {
            try {
                mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(deviceConfiguration.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail ", e);
            }
        }
        mMainPreviewSurface = deviceConfiguration.getMainPreviewSurface();
        mMainPreviewSurfaceSize = mainPreviewSurfaceSize;
        mExtraSurface = deviceConfiguration.getExtraSurface();
        // When the camera does not update the preview itself, the maker needs its own producer on
        // the preview surface; a missing flip mode counts as 0.
        if (!mPreviewUpdateByHal) {
            int flipMode = Optional.ofNullable(deviceConfiguration.getParameters().getSensorFlipMode())
                    .map(DeviceConfiguration.Parameters.SensorFlipMode::getValue).orElse(0);
            // Reads mCamDevice, so connectCamDevice must set the device before this step runs.
            setPrivatePreviewSurface(createPrivatePreviewSurface(mMainPreviewSurface, mCamDevice.getCamCapability(), flipMode));
        }
    }

    /**
     * The maker's producer on the preview surface, with NV21 frames turned for display by the
     * lens facing and the sensor orientation. The flip mode is given for makers that turn the
     * frames by it; this default does not.
     */
    protected Surface createPrivatePreviewSurface(Surface previewSurface, CamCapability camCapability, int flipMode) {
        CLog.v(PHOTO_BASE_TAG, "createPrivatePreviewSurface - %s, lensFacing %d, sensorOrientation %d, flipMode %d",
                previewSurface, camCapability.getLensFacing(), camCapability.getSensorOrientation(), flipMode);
        Surface privatePreviewSurface = null;
        // With no preview surface no producer is made, and the null result releases any earlier
        // one through setPrivatePreviewSurface.
        if (previewSurface != null) {
            try {
                privatePreviewSurface = NativeUtils.createPrivateSurface(previewSurface);
                // The producer is switched to NV21 and scaled to the window before the orientation
                // is set from the lens facing and sensor orientation.
                NativeUtils.setSurfaceFormat(privatePreviewSurface, ImageFormat.NV21, true);
                NativeUtils.setScalingMode(privatePreviewSurface, NativeUtils.NATIVE_WINDOW_SCALING_MODE_SCALE_TO_WINDOW);
                NativeUtils.setSurfaceOrientation(privatePreviewSurface,
                        camCapability.getLensFacing(), camCapability.getSensorOrientation());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                throw new IllegalArgumentException("set attribute for privatePreviewSurface fail - " + e);
            }
        }
        return privatePreviewSurface;
    }

    /**
     * The new surface is published before the old one is released, so producePreviewFrame switches
     * to it or to the main surface; passing the same surface again does not release it.
     */
    private void setPrivatePreviewSurface(Surface privatePreviewSurface) {
        Surface previous = mPrivatePreviewSurface;
        mPrivatePreviewSurface = privatePreviewSurface;
        if (previous != null && previous != privatePreviewSurface) {
            previous.release();
        }
    }

    /**
     * The first picture config is set even when its formats are UNKNOWN: the stitching makers and
     * the preview callback config size their streams by it.
     */
    protected void prepareFirstPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
    }

    protected void prepareSecondPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        // A slot is configured only when at least one of its two formats is known; otherwise its
        // size config is left unchanged.
        if (!(mSecondCompPicCbImageFormat == ImageFormat.UNKNOWN
                && mSecondUnCompPicCbImageFormat == ImageFormat.UNKNOWN)) {
            mSecondCompPicCbImgSizeConfig = deviceConfiguration.getSecondPicCbImgSizeConfig();
            // The physical camera id goes into the upper bits of the option: "3" gives
            // 2 | (3 << 16).
            mSecondCompPicCbOption = 2;
            Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                    .filter(picImgSizeConfig -> picImgSizeConfig.getPhysicalId() != null)
                    .ifPresent(picImgSizeConfig -> mSecondCompPicCbOption = mSecondCompPicCbOption |
                            (Integer.parseInt(picImgSizeConfig.getPhysicalId()) << 16));
        }
        // The uncompressed option always copies the compressed one, so when both formats are
        // UNKNOWN it takes whatever mSecondCompPicCbOption already holds.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;
    }

    protected void prepareThirdPicCbConfig(DeviceConfiguration deviceConfiguration) {
        if (!(mThirdCompPicCbImageFormat == ImageFormat.UNKNOWN
                && mThirdUnCompPicCbImageFormat == ImageFormat.UNKNOWN)) {
            mThirdCompPicCbImgSizeConfig = deviceConfiguration.getThirdPicCbImgSizeConfig();
            // Same rule as the second slot: 2, with the physical id shifted into the upper bits
            // when one is given.
            mThirdCompPicCbOption = 2;
            Optional.ofNullable(mThirdCompPicCbImgSizeConfig)
                    .filter(picImgSizeConfig -> picImgSizeConfig.getPhysicalId() != null)
                    .ifPresent(picImgSizeConfig -> mThirdCompPicCbOption = mThirdCompPicCbOption |
                            (Integer.parseInt(picImgSizeConfig.getPhysicalId()) << 16));
        }
        mThirdUnCompPicCbOption = mThirdCompPicCbOption;
    }

    /**
     * RAW streams of their own sizes are set up by the makers that use them; by default there are
     * none.
     */
    protected void prepareRawPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
    }

    protected void preparePreviewCbConfig(DeviceConfiguration deviceConfiguration) {
        // A callback size that is not given falls back to the preview surface size; both main and
        // sub use the same fallback.
        mMainPreviewCbSize = Optional.ofNullable(deviceConfiguration.getMainPreviewCbSize())
                .orElse(mMainPreviewSurfaceSize);
        mSubPreviewCbSize = Optional.ofNullable(deviceConfiguration.getSubPreviewCbSize())
                .orElse(mMainPreviewSurfaceSize);
    }

    /**
     * The thumbnail stream takes the smallest available thumbnail size in the first picture's
     * ratio; there is none without a thumbnail format.
     */
    protected void prepareThumbnailCbConfig(CamCapability camCapability) {
        // For example, a first picture of 4000x3000 takes the smallest available 4:3 thumbnail
        // size; a null result here means no thumbnail stream.
        mThumbnailCbImageSize = (mThumbnailCbImageFormat != ImageFormat.UNKNOWN && mFirstCompPicCbImgSizeConfig != null)
                ? ImageUtils.getMinimumSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                        camCapability.getSamsungScalerAvailableThumbnailSizes())
                : null;
    }

    /**
     * Each depth stream with a format takes the largest depth size the capability lists for it.
     */
    protected void prepareDepthCbConfig(CamCapability camCapability) {
        // An UNKNOWN format gives a null size, which with the UNKNOWN format asks for no depth
        // stream.
        mPreviewDepthCbImageSize = (mPreviewDepthCbImageFormat != ImageFormat.UNKNOWN)
                ? ArrayUtils.getMaxSize(camCapability.getSamsungDepthAvailableDepthSizes(mPreviewDepthCbImageFormat))
                : null;
        mPictureDepthCbImageSize = (mPictureDepthCbImageFormat != ImageFormat.UNKNOWN)
                ? ArrayUtils.getMaxSize(camCapability.getSamsungDepthAvailableDepthSizes(mPictureDepthCbImageFormat))
                : null;
    }

    protected CamDevice.SessionConfig.SurfaceConfig createSurfaceConfig(DeviceConfiguration deviceConfiguration) {
        // There is no second preview surface; the extra surface config carries whether the camera
        // itself updates the preview.
        return new CamDevice.SessionConfig.SurfaceConfig(
                new CamDevice.SessionConfig.PreviewSurfaceConfig(mMainPreviewSurface, mMainPreviewSurfaceOption,
                        null, mMainPreviewSurfaceSize, deviceConfiguration.getMainPreviewSurfaceSource()),
                null,
                new CamDevice.SessionConfig.ExtraSurfaceConfig(mExtraSurface, mExtraSurfaceOption, null,
                        mPreviewUpdateByHal));
    }

    /**
     * The sub preview callback stream is configured only where the capability offers one. A
     * callback config with an UNKNOWN format asks for no stream.
     */
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig(CamCapability camCapability) {
        // Without the sub preview callback feature the sub slot is null rather than an UNKNOWN
        // config.
        return new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize,
                        mMainPreviewCbOption, null),
                camCapability.getSamsungFeatureSubPreviewCbAvailable()
                        ? new CamDevice.SessionConfig.ImageCbConfig(mSubPreviewCbImageFormat, mSubPreviewCbSize,
                                mSubPreviewCbOption, null)
                        : null);
    }

    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        return createPicCbConfig(mFirstCompPicCbImageFormat, mFirstUnCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig,
                mFirstCompPicCbOption, mFirstUnCompPicCbOption);
    }

    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        return createPicCbConfig(mSecondCompPicCbImageFormat, mSecondUnCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig,
                mSecondCompPicCbOption, mSecondUnCompPicCbOption);
    }

    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        return createPicCbConfig(mThirdCompPicCbImageFormat, mThirdUnCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig,
                mThirdCompPicCbOption, mThirdUnCompPicCbOption);
    }

    /**
     * Both streams of one picture slot share the compressed size config's size; there is no RAW
     * stream by default.
     */
    private static CamDevice.SessionConfig.PicCbConfig createPicCbConfig(int compFormat, int unCompFormat,
                                                                        PicCbImgSizeConfig sizeConfig,
                                                                        Integer compOption, Integer unCompOption) {
        // A null size config gives a null size for both streams of the slot.
        Size size = getSize(sizeConfig);
        return new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(compFormat, size, compOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(unCompFormat, size, unCompOption, null),
                null);
    }

    protected CamDevice.SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        return new CamDevice.SessionConfig.ImageCbConfig(mThumbnailCbImageFormat, mThumbnailCbImageSize,
                mThumbnailCbOption, null);
    }

    protected CamDevice.SessionConfig.DepthCbConfig createDepthCbConfig() {
        return new CamDevice.SessionConfig.DepthCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mPreviewDepthCbImageFormat, mPreviewDepthCbImageSize,
                        mPreviewDepthCbOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(mPictureDepthCbImageFormat, mPictureDepthCbImageSize,
                        mPictureDepthCbOption, null));
    }

    /**
     * A photo session has no record builders.
     */
    protected CamDevice.SessionConfig.BuilderConfig createBuilderConfig() {
        return new CamDevice.SessionConfig.BuilderConfig(mPreviewRequestBuilderMap, mPictureRequestBuilderMap, null);
    }

    protected void setRepeatingKey(CamCapability camCapability) {
        // The preview surface key is on only when a surface was given at connect time; a deferred
        // surface turns it on in addMainPreviewSurface.
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                mMainPreviewSurface != null);
        // The camera fills the extra surface only when it updates the preview; otherwise the
        // maker does (produceExtraPreviewFrame).
        if (mPreviewUpdateByHal) {
            mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE,
                    mExtraSurface != null);
        }
    }

    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback stateCallback, Handler eventHandler)
            throws CamAccessException {
        CLog.i(PHOTO_BASE_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration,
                Integer.toHexString(System.identityHashCode(stateCallback)));
        // All argument and size checks run before any field or state changes, so a rejected
        // connect leaves a connected maker untouched.
        checkValidConnection(camDevice, deviceConfiguration);
        checkNotNull(stateCallback, "callback");
        checkAvailableDeviceConfiguration(camDevice, deviceConfiguration);
        // The same device again means reconnect: the maker is released and initialized again.
        boolean isReconnect = camDevice.equals(mCamDevice);
        getCamDeviceSessionState().checkTransitState(isReconnect ? RECONNECTING : CONNECTING);
        // State callbacks are posted on the given handler, or on the maker's own event handler
        // when none is given.
        mMakerStateCallback = CallbackForwarder.StateCallbackForwarder.newInstance(stateCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));

        CamCapability camCapability = camDevice.getCamCapability();
        // The device is stored before the prepare steps, since prepareSurfaceConfig and
        // createMakerRequestBuilder read it.
        mCamDevice = camDevice;
        // The order matters: the preview callback, RAW and thumbnail steps read the first
        // picture config.
        prepareSurfaceConfig(deviceConfiguration);
        prepareFirstPicCbConfig(camCapability, deviceConfiguration);
        prepareSecondPicCbConfig(camCapability, deviceConfiguration);
        prepareThirdPicCbConfig(deviceConfiguration);
        prepareRawPicCbConfig(camCapability, deviceConfiguration);
        preparePreviewCbConfig(deviceConfiguration);
        prepareThumbnailCbConfig(camCapability);
        prepareDepthCbConfig(camCapability);
        mPictureEncodeFormat = deviceConfiguration.getPictureEncodeFormat();
        // The builders must exist before setSessionKeys writes into them and before onConfigured
        // sets the JPEG thumbnail size on the picture builders.
        createMakerRequestBuilder();
        setSessionKeys(camCapability.getAvailableSamsungSessionKeyNames(),
                deviceConfiguration.getParameters().getSessionKeys());
        if (isReconnect) {
            // On reconnect the processes stop and the maker is released before the initializing
            // thread starts it again, so initialization never runs over a live maker.
            enableProcesses(false);
            TraceWrapper.traceBegin(PHOTO_BASE_TAG + "-releaseMaker");
            releaseMaker();
            TraceWrapper.traceEnd();
        }
        // The session callbacks join the initializing thread before they touch maker state.
        startInitializeMakerThread();
        try {
            // The create steps read the fields the prepare steps filled, and the session state
            // callback is handed over so the device reports configure, ready, disconnect and close
            // back to this maker.
            CamDevice.SessionConfig sessionConfig = new CamDevice.SessionConfig(
                    createSurfaceConfig(deviceConfiguration),
                    createPreviewCbConfig(camCapability),
                    createFirstPicCbConfig(),
                    createSecondPicCbConfig(),
                    createThirdPicCbConfig(),
                    createThumbnailCbConfig(),
                    createDepthCbConfig(),
                    createBuilderConfig(),
                    buildCameraParameter(deviceConfiguration.getParameters()),
                    mCamDeviceSessionStateCallback);
            camDevice.createCaptureSession(sessionConfig);
        } catch (CamDeviceException e) {
            // The initializing thread is joined first so releaseMaker does not run while
            // initializeMaker is still at work; the session state is left as it was, since it is
            // set only at the end.
            joinInitializeMakerThread();
            releaseMaker();
            throw new InvalidOperationException("createCaptureSession fail", e);
        } catch (CamAccessException e) {
            joinInitializeMakerThread();
            releaseMaker();
            throw e;
        }
        // The state moves to CONNECTING or RECONNECTING only once the session was asked for;
        // CONNECTED follows in onConfigured.
        setRepeatingKey(camCapability);
        setCamDeviceSessionState(isReconnect ? RECONNECTING : CONNECTING);
    }

    @Override
    public synchronized void disconnectCamDevice() {
        CLog.v(PHOTO_BASE_TAG, "disconnectCamDevice");
        // Only a transition to DISCONNECTING is checked here; the session is actually released
        // later in onDisconnected.
        getCamDeviceSessionState().checkTransitState(DISCONNECTING);
        try {
            mCamDevice.closeCaptureSession();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("closeCaptureSession fail", e);
        }
        setCamDeviceSessionState(DISCONNECTING);
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // Both maps get builders for the current device, preview from the preview template and
        // pictures from the still capture template.
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, CameraDevice.TEMPLATE_PREVIEW, null);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, CameraDevice.TEMPLATE_STILL_CAPTURE, null);
        } else {
            CLog.e(PHOTO_BASE_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    /**
     * The lifecycle hooks below only log here; makers override them with their own work.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(PHOTO_BASE_TAG, "initializeMaker");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(PHOTO_BASE_TAG, "releaseMaker");
    }

    @Override
    protected void onCamDeviceConnected() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceConnected");
    }

    @Override
    protected void onCamDeviceConnectFailed() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceConnectFailed");
    }

    @Override
    protected void onCamDeviceDisconnected() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceDisconnected");
    }

    @Override
    protected void onCamDeviceClosed() {
        CLog.v(PHOTO_BASE_TAG, "onCamDeviceClosed");
    }

    // Settings and information
    // ================================================================================================================

    @Override
    public void dumpLatestRepeatingCaptureResult() {
        DebugUtils.dumpCaptureResult(mLatestRepeatingCaptureResult.getNow());
    }

    @Override
    public CaptureResult getLatestRepeatingCaptureResult() {
        return mLatestRepeatingCaptureResult.getNow();
    }

    @Override
    public int getMakerType() {
        return MakerInterface.MAKER_TYPE_PHOTO;
    }

    @Override
    public List<MakerPrivateCommand> getAvailableMakerPrivateCommands() {
        // Cached per concrete maker class.
        return AVAILABLE_PRIVATE_COMMANDS_MAP.computeIfAbsent(getClass(),
                makerClass -> Arrays.asList(getAvailableMakerPrivateCommandsInternal()));
    }

    @Override
    public List<MakerPrivateKey> getAvailableMakerPrivateKeys() {
        return AVAILABLE_PRIVATE_KEYS_MAP.computeIfAbsent(getClass(),
                makerClass -> Arrays.asList(getAvailableMakerPrivateKeysInternal()));
    }

    /**
     * Read from the preview builder, which every photo maker has; the AR makers have no other.
     */
    @Override
    public synchronized <T> T getPublicSetting(CaptureRequest.Key<T> key) {
        getCamDeviceSessionState().checkState(CONNECTED);
        // The builder map is keyed by a pair whose first item is a camera id; only the builder of
        // the device's own id is read, and null is returned when there is none or the key is
        // unset.
        for (Map.Entry<Pair<String, Set<String>>, CaptureRequest.Builder> mapEntry : mPreviewRequestBuilderMap.entrySet()) {
            if (Objects.equals(mapEntry.getKey().first, mCamDevice.getId())) {
                return SemCaptureRequest.get(mapEntry.getValue(), key);
            }
        }
        return null;
    }

    @Override
    public synchronized int setPrivateCommand(MakerPrivateCommand privateCommand) {
        CLog.v(PHOTO_BASE_TAG, "setPrivateCommand - %s", privateCommand);
        checkNotNull(privateCommand, "privateCommand");
        // Private commands need a configured session; before CONNECTED checkState refuses the
        // call.
        getCamDeviceSessionState().checkState(CONNECTED);
        return setPrivateCommandInternal(privateCommand);
    }

    @Override
    public synchronized <T> void setTrigger(CaptureRequest.Key<T> key, T value) throws CamAccessException {
        checkNotNull(key, "CaptureRequest key");
        CLog.v(PHOTO_BASE_TAG, "setTrigger - %s : %s", key, StringUtils.deepToString(value));
        getCamDeviceSessionState().checkState(CONNECTED);
        try {
            // Triggers go to the device as they are; a device failure comes back as
            // InvalidOperationException.
            mCamDevice.setTrigger(key, value);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setTrigger fail", e);
        }
    }

    @Override
    public synchronized void setAePreCaptureTrigger(int aeTrigger) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "setAePreCaptureTrigger(%d)", aeTrigger);
        getCamDeviceSessionState().checkState(CONNECTED);
        try {
            mCamDevice.setAePreCaptureTrigger(aeTrigger);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setAePreCaptureTrigger fail", e);
        }
    }

    @Override
    public synchronized void setAfAndAePreCaptureTrigger(int afTrigger, int aeTrigger) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "setAfAndAePreCaptureTrigger(%d, %d)", afTrigger, aeTrigger);
        getCamDeviceSessionState().checkState(CONNECTED);
        try {
            mCamDevice.setAfAndAePreCaptureTrigger(afTrigger, aeTrigger);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("setAfAndAePreCaptureTrigger fail", e);
        }
    }

    // Preview
    // ================================================================================================================

    @Override
    public synchronized Surface getMainPreviewSurface() {
        return mMainPreviewSurface;
    }

    @Override
    public synchronized void addMainPreviewSurface(Surface mainPreviewSurface) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "addMainPreviewSurface - %s", mainPreviewSurface);
        checkNotNull(mainPreviewSurface, "mainPreviewSurface");
        getCamDeviceSessionState().checkState(CONNECTED);
        Size mainPreviewSurfaceSize;
        try {
            // The surface size is read before anything changes, so an abandoned surface fails
            // without touching the session.
            mainPreviewSurfaceSize = NativeUtils.getSurfaceSize(mainPreviewSurface);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            throw new InvalidOperationException("getSurfaceSize for mainPreviewSurface fail", e);
        }
        // The session was configured for the size given at connect time.
        if (!Objects.equals(mMainPreviewSurfaceSize, mainPreviewSurfaceSize)) {
            throw new IllegalArgumentException(String.format(Locale.UK, "mainPreviewSurfaceSize %s is not " +
                    "equal with previous size %s getting in connectCamDevice", mainPreviewSurfaceSize,
                    mMainPreviewSurfaceSize));
        }

        try {
            mCamDevice.addMainPreviewSurface(mainPreviewSurface);
        } catch (CamDeviceException e) {
            // Only a device error of type ILLEGAL_ARGUMENT is reported as a bad surface; any other
            // type becomes InvalidOperationException.
            if (e.getType() == CamDeviceException.Type.ILLEGAL_ARGUMENT) {
                throw new IllegalArgumentException("mainPreviewSurface is invalid - " + e);
            }
            throw new InvalidOperationException("addMainPreviewSurface fail", e);
        }
        // The surface is stored only after the device accepted it.
        mMainPreviewSurface = mainPreviewSurface;
        if (!mPreviewUpdateByHal) {
            // The flip mode comes from the preview builder through getPublicSetting, which is
            // allowed here as the state was checked as CONNECTED above; an unset value counts as
            // 0.
            setPrivatePreviewSurface(createPrivatePreviewSurface(mainPreviewSurface, mCamDevice.getCamCapability(),
                    Optional.ofNullable(getPublicSetting(MakerPublicKey.SEM_REQUEST_SENSOR_SENSOR_FLIP_MODE)).orElse(0)));
        }
        // The key is only recorded; the surface joins the repeating request at the next
        // startPreviewRepeating or applyRepeatingKey.
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, true);
    }

    @Override
    public synchronized int startPreviewRepeating() throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "startPreviewRepeating");
        getCamDeviceSessionState().checkState(CONNECTED);
        // The preview forwarders are made before the repeating request starts, so the first
        // callback frames have buffers to go to.
        preparePreviewBufferCallbackForwarder();
        // Without an AE target fps range 30 fps is taken; only the upper bound sizes the counts.
        Range<Integer> fpsRange = Optional.ofNullable(getPublicSetting(MakerPublicKey
                .REQUEST_CONTROL_AE_TARGET_FPS_RANGE)).orElse(new Range<>(30, 30));
        // For example, a range of 15 to 60 fps sizes the counts for 60.
        mRepeatingModeManager.calculateRepeatingCount(fpsRange.getUpper());
        try {
            // Each stream's request count comes from the repeating manager, so streams whose keys
            // are off get the counts the manager gives for them.
            return mCamDevice.startPreviewRepeating(CamDeviceRequestCnt.create()
                    .setMainPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.MAIN_PREVIEW_CALLBACK))
                    .setSubPreviewCbRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.SUB_PREVIEW_CALLBACK))
                    .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .setPreviewDepthRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_DEPTH))
                    .setArCoreRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.PREVIEW_AR_CORE))
                    .setExtraRequestCnt(mRepeatingModeManager.getRepeatingCount(
                            MakerRepeatingModeManager.RepeatingMode.EXTRA_SURFACE))
                    .build(), mCamDevicePreviewStateCallback);
        } catch (CamDeviceException e) {
            CLog.e(PHOTO_BASE_TAG, "startPreviewRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startPreviewRepeating fail", e);
        }
    }

    @Override
    public synchronized int restartPreviewRepeating() throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "restartPreviewRepeating");
        getCamDeviceSessionState().checkState(CONNECTED);
        try {
            return mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("restartPreviewRepeating fail", e);
        }
    }

    @Override
    public synchronized void stopRepeating() throws CamAccessException {
        CLog.i(PHOTO_BASE_TAG, "stopRepeating");
        getCamDeviceSessionState().checkState(CONNECTED);
        try {
            mCamDevice.stopRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopRepeating fail", e);
        }
    }

    /**
     * A key that changes the repeating streams restarts the running repeating request; -1 when
     * nothing was restarted.
     */
    protected final int applyRepeatingKey(MakerRepeatingModeManager.RepeatingKey repeatingKey, boolean enable)
            throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "applyRepeatingKey - %s, enable %b", repeatingKey, enable);
        int response = -1;
        // The current maximum frame rate is backed up before the key changes.
        mRepeatingModeManager.backUpCurMaxRepeatingFrameRate(repeatingKey);
        if (mRepeatingModeManager.enableRepeatingKey(repeatingKey, enable)) {
            // Repeating state id 1: preview repeating, 2: record repeating (the photo maker with
            // a recorder surface)
            int repeatingStateId = mCamDevice.getRepeatingState().getId();
            // In any other repeating state nothing is restarted and -1 is returned even though the
            // key did change.
            if (repeatingStateId == 1) {
                // startPreviewRepeating checks for CONNECTED again and rebuilds the forwarders and
                // request counts for the new key set.
                response = startPreviewRepeating();
            } else if (repeatingStateId == 2) {
                response = startRecordRepeating();
            }
        }
        return response;
    }

    protected synchronized void preparePreviewBufferCallbackForwarder() {
        try {
            // Each forwarder's buffers are sized for a padded NV21 frame of its callback size; a
            // size the helper rejects comes back as InvalidOperationException.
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

    /**
     * Makers that draw the preview themselves switch this on while they do.
     */
    protected void enableProducePreviewFrame(boolean enable) {
        CLog.i(PHOTO_BASE_TAG, "enableProducePreviewFrame - %b", enable);
        // Volatile, so frame threads calling producePreviewFrame see the change without taking the
        // maker lock.
        mProducePreviewFrame = enable;
    }

    /**
     * Draws a processed frame on the preview, through the maker's own producer when there is one.
     */
    protected void producePreviewFrame(Image image) {
        // The surface is read once into a local, so the check and the draw use the same surface
        // even if setPrivatePreviewSurface swaps it in between.
        Surface surface = Optional.ofNullable(mPrivatePreviewSurface).orElse(mMainPreviewSurface);
        if (mProducePreviewFrame && image != null && surface != null) {
            produceFrame(surface, image);
        }
    }

    /**
     * Draws the unprocessed frame on the extra surface while the camera does not fill it.
     */
    protected void produceExtraPreviewFrame(Image image) {
        Surface extraSurface = mExtraSurface;
        if (image != null && extraSurface != null
                && !mRepeatingModeManager.isRepeatingModeEnabled(MakerRepeatingModeManager.RepeatingMode.EXTRA_SURFACE)) {
            produceFrame(extraSurface, image);
        }
    }

    private void produceFrame(Surface surface, Image image) {
        try {
            // A frame whose surface was abandoned is dropped and logged rather than thrown to the
            // frame thread.
            NativeUtils.produceFrameWithYuv420(surface, image);
        } catch (NativeUtils.BufferQueueAbandonedException e) {
            CLog.e(PHOTO_BASE_TAG, "produceFrame fail - " + e);
        }
    }

    // Pictures
    // ================================================================================================================

    protected int startBurstPictureRepeatingInternal(CamDeviceRequestOptions requestOptions) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "startBurstPictureRepeatingInternal - %s", requestOptions);
        try {
            // Burst pictures are JPEGs; no picture is skipped, so the forwarder copies every one.
            prepareBufferCallbackForwarder(mBurstPictureCallback, mBurstPictureBufferForwarderRef,
                    ImageUtils.estimateJpegBufferSize(getCompPictureSize(), 100),
                    BURST_PICTURE_BUFFER_FORWARDER_MAX_CONCURRENT, BufferForwarder.FORWARD_MODE_FULL);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }
        try {
            return mCamDevice.startBurstPictureRepeating(requestOptions);
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("startBurstPictureRepeating fail", e);
        }
    }

    protected int stopBurstPictureRepeatingInternal() throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "stopBurstPictureRepeatingInternal");
        try {
            return mCamDevice.stopBurstPictureRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopBurstPictureRepeating fail", e);
        }
    }

    /**
     * The size of the compressed picture the next capture takes, by the picture type in use.
     */
    protected Size getCompPictureSize() {
        // Any picture type other than SECOND and THIRD, FIRST included, uses the first slot's
        // size; a missing size config gives null.
        switch (getPicType(PictureDataInfo.PicFormat.COMP)) {
            case SECOND:
                return getSize(mSecondCompPicCbImgSizeConfig);
            case THIRD:
                return getSize(mThirdCompPicCbImgSizeConfig);
            default:
                return getSize(mFirstCompPicCbImgSizeConfig);
        }
    }

    /**
     * Sends the thumbnail kept in a JPEG's EXIF, for a JPEG that came without a thumbnail stream.
     */
    protected void sendJpegThumbnail(ImageBuffer jpeg) {
        ByteBuffer thumbnail = ImageUtils.extractThumbnailFromJpeg(jpeg);
        if (thumbnail == null) {
            // A JPEG without an EXIF thumbnail sends nothing.
            return;
        }
        byte[] thumbnailData = new byte[thumbnail.remaining()];
        // The bytes are copied out only to read the image bounds; rewind then sets the position
        // back to zero so the buffer handed on reads from its start.
        thumbnail.get(thumbnailData);
        thumbnail.rewind();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode gives the width and height without making a bitmap; per
        // BitmapFactory, when decoding fails both are -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length, options);
        CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PHOTO_BASE_TAG, mThumbnailCallback, thumbnail,
                ImageFormat.JPEG, new Size(options.outWidth, options.outHeight), mCamDevice);
    }

    // Callback setters
    // ================================================================================================================

    @Override
    public void setPictureCallback(MakerInterface.PictureCallback pictureCallback, Handler eventHandler) {
        CLog.v(PHOTO_BASE_TAG, "setPictureCallback " + pictureCallback);
        mPictureCallback = CallbackForwarder.PictureCallbackForwarder.newInstance(pictureCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public void setThumbnailCallback(MakerInterface.ThumbnailCallback thumbnailCallback, Handler eventHandler) {
        CLog.v(PHOTO_BASE_TAG, "setThumbnailCallback " + thumbnailCallback);
        mThumbnailCallback = CallbackForwarder.ThumbnailCallbackForwarder.newInstance(thumbnailCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public void setRawPictureCallback(MakerInterface.RawPictureCallback rawPictureCallback, Handler eventHandler) {
        CLog.v(PHOTO_BASE_TAG, "setRawPictureCallback " + rawPictureCallback);
        mRawPictureCallback = CallbackForwarder.RawPictureCallbackForwarder.newInstance(rawPictureCallback,
                Optional.ofNullable(eventHandler).orElse(mEventHandler));
    }

    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback,
                                                   Handler eventHandler) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
        // The caller's callback is wrapped twice: first to post on the event handler, then in a
        // buffer forwarder that gets preview frames from the buffer pool.
        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(previewCallback,
                        Optional.ofNullable(eventHandler).orElse(mEventHandler)));
        // A null callback clears the repeating key, so the main preview callback stream leaves the
        // repeating request.
        return applyPreviewCallback(mMainPreviewCallback, mMainPreviewBufferForwarderRef, mMainPreviewCbSize,
                MakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, previewCallback != null);
    }

    @Override
    public synchronized int setSubPreviewCallback(MakerInterface.PreviewCallback previewCallback,
                                                  Handler eventHandler) throws CamAccessException {
        CLog.v(PHOTO_BASE_TAG, "setSubPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(previewCallback)));
        mSubPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(previewCallback,
                        Optional.ofNullable(eventHandler).orElse(mEventHandler)));
        return applyPreviewCallback(mSubPreviewCallback, mSubPreviewBufferForwarderRef, mSubPreviewCbSize,
                MakerRepeatingModeManager.REPEATING_KEY_SUB_PREVIEW_CALLBACK, previewCallback != null);
    }

    /**
     * When connected the forwarder is made and the repeating request restarts at once; otherwise
     * only the key is kept for the next start.
     */
    private int applyPreviewCallback(BufferCallbackForwarder.PreviewBufferCallbackForwarder previewCallback,
                                     MutableReference<BufferForwarder> bufferForwarderRef, Size previewCbSize,
                                     MakerRepeatingModeManager.RepeatingKey repeatingKey, boolean enable)
            throws CamAccessException {
        // Before CONNECTED there is no device to restart, so the key is only kept for the next
        // startPreviewRepeating and -1 is returned.
        if (!getCamDeviceSessionState().compareState(CONNECTED)) {
            mRepeatingModeManager.enableRepeatingKey(repeatingKey, enable);
            return -1;
        }
        try {
            prepareBufferCallbackForwarder(previewCallback, bufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(previewCbSize),
                    PREVIEW_BUFFER_FORWARDER_MAX_CONCURRENT, PREVIEW_BUFFER_FORWARDER_MODE);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }
        // Returns the restarted request's value, or -1 when the key change needed no restart or
        // the repeating state was neither preview nor record.
        return applyRepeatingKey(repeatingKey, enable);
    }

    /**
     * The photo repeating keys. The keys that run detectors or effects on the preview callback
     * frames ask for the main preview callback; live beauty asks for the callback only, as the
     * maker then draws the preview itself.
     */
    protected static class PhotoMakerRepeatingModeManager extends MakerRepeatingModeManager {
        /**
         * Ids 1 to 20 are unique among the photo keys; only LIVE_BEAUTY uses
         * MAIN_PREVIEW_CALLBACK_ONLY, and every other key asks for MAIN_PREVIEW_CALLBACK.
         */
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_LIVE_BEAUTY =
                new RepeatingKey(1, "LIVE_BEAUTY", RepeatingMode.MAIN_PREVIEW_CALLBACK_ONLY);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_PALM_DETECTION =
                new RepeatingKey(2, "PALM_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_SCENE_DETECTION =
                new RepeatingKey(3, "SCENE_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_QR_CODE_DETECTION =
                new RepeatingKey(4, "QR_CODE_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_SW_FACE_DETECTION =
                new RepeatingKey(5, "SW_FACE_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_RELIGHT_BEAUTY =
                new RepeatingKey(6, "RELIGHT_BEAUTY", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_FACE_LANDMARK =
                new RepeatingKey(7, "FACE_LANDMARK", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_FACE_ALIGNMENT =
                new RepeatingKey(8, "FACE_ALIGNMENT", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_FACE_RECOGNITION =
                new RepeatingKey(9, "FACE_RECOGNITION", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_FACIAL_ATTRIBUTE =
                new RepeatingKey(10, "FACIAL_ATTRIBUTE", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_HUMAN_TRACKING =
                new RepeatingKey(11, "HUMAN_TRACKING", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_GESTURE_DETECTION =
                new RepeatingKey(12, "GESTURE_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_COMPOSITION_GUIDE =
                new RepeatingKey(13, "COMPOSITION_GUIDE", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_DISTANCE_MEASURE =
                new RepeatingKey(14, "DISTANCE_MEASURE", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_LABS_CAPTURE_MODE =
                new RepeatingKey(15, "LABS_CAPTURE_MODE", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_EVENT_DRIVEN =
                new RepeatingKey(16, "EVENT_DRIVEN", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_FLAW_DETECTION =
                new RepeatingKey(17, "FLAW_DETECTION", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_FOOD_MAKER =
                new RepeatingKey(18, "FOOD_MAKER", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_STITCHING_MAKER =
                new RepeatingKey(19, "STITCHING_MAKER", RepeatingMode.MAIN_PREVIEW_CALLBACK);
        protected static final MakerRepeatingModeManager.RepeatingKey REPEATING_KEY_INTELLIGENT_GUIDE =
                new RepeatingKey(20, "INTELLIGENT_GUIDE", RepeatingMode.MAIN_PREVIEW_CALLBACK);

        /**
         * The tag is the maker's own, so the manager's logs carry the maker's name.
         */
        public PhotoMakerRepeatingModeManager(CLog.Tag userTag) {
            super(userTag);
        }
    }
}
