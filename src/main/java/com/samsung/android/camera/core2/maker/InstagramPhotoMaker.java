/*
 * Takes still pictures while a recording session streams to preview, recorder and extra surfaces.
 * Pictures arrive through mCamDevicePictureCallback. A JPEG goes straight to the client picture
 * callback. A YUV buffer is pushed into a beauty node, whose output port is wired to a JPEG
 * encoder node, whose output reaches the client through mEncodeResultCallback. Session callbacks
 * run under the maker's monitor, advance the session state and release both nodes when the session
 * fails, closes or disconnects. Record results keep the running physical camera id current for
 * takePicture. Node creation, release and picture handling are serialized by mPictureProcessLock.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestCnt;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.sec.android.app.TraceWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Picture requests are built from three request builder maps (preview, still capture, record), and
 * the repeating stream is started through startRecordRepeating, not a preview-only path.
 */
public class InstagramPhotoMaker extends ProcessingPhotoMakerBase {
    private static final CLog.Tag INSTAGRAM_PHOTO_TAG = new CLog.Tag(
            InstagramPhotoMaker.class.getSimpleName());

    /**
     * Created in initializeMaker and set to null in releaseMaker, so takePicture and the beauty
     * private settings only work between those two calls.
     */
    private BeautyNodeBase mBeautyNode;
    /**
     * Fed by the beauty node's picture output port; its compress configuration is replaced for
     * each YUV picture before that picture enters the beauty node.
     */
    private JpegNodeBase mJpegNode;

    /**
     * Stays null until setRecordStateCallback is called; the record request callbacks below skip
     * forwarding while it is null.
     */
    private MakerInterface.RecordStateCallback mRecordStateCallback;

    @Override
    protected void prepareSurfaceConfig(DeviceConfiguration deviceParamInfo) {
        super.prepareSurfaceConfig(deviceParamInfo);
        // Stored after the base class runs so that setRepeatingKey and createSurfaceConfig see the
        // recorder surface when the session is built.
        mRecorderSurface = deviceParamInfo.getRecorderSurface();
    }

    @Override
    protected void prepareSecondPicCbConfig(CamCapability camCapability,
                                            DeviceConfiguration deviceParamInfo) {
        mSecondCompPicCbImgSizeConfig = deviceParamInfo.getSecondPicCbImgSizeConfig();
        // The base option is 2; a physical id such as "3" is combined as 2 | (3 << 16) = 196610,
        // and a non-numeric id makes Integer.parseInt throw NumberFormatException.
        mSecondCompPicCbOption = 2;
        // the physical camera id is packed into the upper 16 bits of the option
        Optional.ofNullable(mSecondCompPicCbImgSizeConfig)
                .filter(config -> config.getPhysicalId() != null)
                .ifPresent(config -> mSecondCompPicCbOption = mSecondCompPicCbOption
                        | Integer.parseInt(config.getPhysicalId()) << 16);

        // The uncompressed second picture uses the same option, so both second-picture streams
        // carry the same packed physical id.
        mSecondUnCompPicCbOption = mSecondCompPicCbOption;
    }

    public InstagramPhotoMaker(Handler eventHandler, Context context) {
        super(eventHandler, context);

        // Every compressed slot delivers JPEG and every uncompressed slot delivers YUV_420_888;
        // the YUV path is the one routed through the beauty and JPEG nodes.
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Routes each delivered picture by its actual buffer format rather than by what was
        // requested.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure captureFailure) {
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onError %d", captureFailure.getReason());

                CallbackHelper.PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG,
                        mPictureCallback, captureFailure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - "
                        + "sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(final ImageBuffer pictureData, final ExtraBundle captureResultBundle,
                                       final CamCapability camCapability, final boolean hasThumbnailImage) {
                CLog.i(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken - "
                        + "pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // When the lock is not taken this way, the picture is dropped and the client gets
                // an error with reason 0 instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo pictureInfo = pictureData.getImageInfo();
                        switch (pictureInfo.getFormat()) {
                            case ImageFormat.YUV_420_888:
                                // The encoder is configured before the buffer is pushed, because
                                // the beauty node hands its output straight to the JPEG node
                                // through the connected ports.
                                JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
                                compressConfiguration.compressType = 0;
                                compressConfiguration.camCapability = camCapability;
                                compressConfiguration.addThumbnail = true;
                                // Row stride and height slice come from the buffer itself, so the
                                // encoder walks padded rows and planes with the real layout, not
                                // the nominal width and height.
                                compressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                compressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(compressConfiguration);
                                // Only the beauty node's input is set here; the encoded result
                                // comes back later through mEncodeResultCallback, not from this
                                // call.
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData);
                                break;
                            case ImageFormat.JPEG:
                                // A JPEG without an embedded thumbnail gets one sent separately
                                // before the picture itself, so the thumbnail callback still
                                // fires.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(INSTAGRAM_PHOTO_TAG, mPictureCallback,
                                        pictureData, captureResultBundle, mCamDevice);
                                break;
                            default:
                                // Any other format is only logged; the client receives neither a
                                // picture nor an error for it.
                                CLog.e(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat"
                                        + pictureInfo.getFormat());
                        }
                    } finally {
                        // Released in finally so that releaseMaker, which takes the same lock, is
                        // not blocked by an exception in picture handling.
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(INSTAGRAM_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(final Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(INSTAGRAM_PHOTO_TAG, mPictureCallback, timeStamp,
                        mCamDevice);
            }
        };

        // Each handler synchronizes on the maker instance, so session transitions cannot
        // interleave with the synchronized takePicture, startRecordRepeating or
        // createMakerRequestBuilder.
        mCamDeviceSessionStateCallback = new CamDevice.SessionStateCallback() {
            @Override
            public void onConfigureFailed() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigureFailed E");
                    try {
                        // Each handler calls joinInitializeMakerThread before changing state or
                        // releasing nodes, so releaseMaker does not run alongside initializeMaker.
                        joinInitializeMakerThread();
                        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.CONNECT_FAILED);
                        TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                        releaseMaker();
                        TraceWrapper.traceEnd();
                        // The repeating manager is reset and mCamDevice cleared after release;
                        // later calls fail the CONNECTED state check instead of using a stale
                        // device.
                        mRepeatingModeManager.reset();
                        mCamDevice = null;
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onConfigureFailed - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigureFailed X");
                }
            }

            @Override
            public void onConfigured() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigured E " + this);
                    try {
                        // If this transition is not allowed, checkTransitState throws
                        // IllegalStateException, which is caught below. None of the device
                        // callbacks are then installed and the state stays as it was.
                        getCamDeviceSessionState().checkTransitState(MakerUtils.CamDeviceSessionState.CONNECTED);
                        mCamDevice.setMainPreviewCallback(mCamDeviceMainPreviewCallback);
                        mCamDevice.setPictureCallback(mCamDevicePictureCallback);
                        mCamDevice.setMultiPictureCallback(mCamDeviceMultiPictureCallback);
                        mCamDevice.setThumbnailCallback(mCamDeviceThumbnailCallback);

                        CamCapability camCapability = mCamDevice.getCamCapability();
                        Size thumbnailSize;
                        // The thumbnail follows the requested thumbnail size if one was set,
                        // otherwise the first compressed picture size. In both cases the nearest
                        // supported JPEG thumbnail size with the same ratio is chosen.
                        if (mThumbnailCbImageSize != null) {
                            thumbnailSize = ImageUtils.getNearestSizeInRatio(mThumbnailCbImageSize,
                                    camCapability.getJpegAvailableThumbnailSizes());
                        } else {
                            thumbnailSize = ImageUtils.getNearestSizeInRatio(mFirstCompPicCbImgSizeConfig.getSize(),
                                    camCapability.getJpegAvailableThumbnailSizes());
                        }
                        // When no supported size matches, 0x0 is written, which in Camera2 means
                        // the JPEG carries no thumbnail.
                        SemCaptureRequest.set(mPictureRequestBuilderMap, mCamDevice.getId(),
                                CaptureRequest.JPEG_THUMBNAIL_SIZE,
                                thumbnailSize == null ? new Size(0, 0) : thumbnailSize);

                        joinInitializeMakerThread();
                        // The state becomes CONNECTED only after the callbacks and thumbnail size
                        // are in place, so takePicture cannot run against a half-configured
                        // session.
                        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.CONNECTED);
                        // Post-processing is paused only for dynamic-shot devices; onDeviceClosed
                        // and onDisconnected resume it under the same capability check, keeping
                        // pause and resume paired.
                        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                            PictureProcessorManager.getInstance().pausePPP();
                        }
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onConfigured - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onConfigured X " + this);
                }
            }

            @Override
            public void onDeviceClosed() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDeviceClosed E " + this);
                    try {
                        joinInitializeMakerThread();
                        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DEVICE_CLOSED);
                        // The capability is read before mCamDevice is cleared further down, so the
                        // resume check still has a device to ask.
                        if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                            PictureProcessorManager.getInstance().resumePPP();
                        }
                        TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                        releaseMaker();
                        TraceWrapper.traceEnd();
                        releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                        releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);
                        mRepeatingModeManager.reset();
                        mCamDevice = null;
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onDeviceClosed - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDeviceClosed X " + this);
                }
            }

            @Override
            public void onDisconnected() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDisconnected E " + this);
                    try {
                        joinInitializeMakerThread();
                        setCamDeviceSessionState(MakerUtils.CamDeviceSessionState.DISCONNECTED);
                        if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
                            PictureProcessorManager.getInstance().resumePPP();
                        }
                        // Release runs only if the state really reads DISCONNECTED after the set
                        // call; otherwise the nodes, forwarders and device are kept.
                        if (getCamDeviceSessionState() == MakerUtils.CamDeviceSessionState.DISCONNECTED) {
                            TraceWrapper.traceBegin(INSTAGRAM_PHOTO_TAG + "-releaseMaker");
                            releaseMaker();
                            TraceWrapper.traceEnd();
                            releaseBufferCallbackForwarder(mMainPreviewCallback, mMainPreviewBufferForwarderRef);
                            releaseBufferCallbackForwarder(mSubPreviewCallback, mSubPreviewBufferForwarderRef);
                            mRepeatingModeManager.reset();
                            mCamDevice = null;
                        }
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onDisconnected - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onDisconnected X " + this);
                }
            }

            @Override
            public void onReady() {
                synchronized (InstagramPhotoMaker.this) {
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onReady E " + this);
                    try {
                        joinInitializeMakerThread();
                        // The maker state callback is optional; with none registered, onReady only
                        // logs.
                        Optional.ofNullable(mMakerStateCallback)
                                .ifPresent(cb -> cb.onCamDeviceReady(InstagramPhotoMaker.this, mCamDevice));
                    } catch (IllegalStateException e) {
                        CLog.e(INSTAGRAM_PHOTO_TAG, "onReady - " + e);
                    }
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onReady X " + this);
                }
            }

            @Override
            public void onSurfacePrepared(Surface surface) {
            }
        };
    }

    @Override
    protected CamDevice.SessionConfig.SurfaceConfig createSurfaceConfig(
            DeviceConfiguration deviceParamInfo) {
        // The session has preview, recorder and extra surfaces only; there is no preview buffer
        // callback or depth stream, matching the two null configs below.
        return new CamDevice.SessionConfig.SurfaceConfig(
                new CamDevice.SessionConfig.PreviewSurfaceConfig(
                        mMainPreviewSurface, mMainPreviewSurfaceOption, null,
                        mMainPreviewSurfaceSize, deviceParamInfo.getMainPreviewSurfaceSource()),
                new CamDevice.SessionConfig.DefaultSurfaceConfig(
                        mRecorderSurface, mRecordSurfaceOption, null),
                new CamDevice.SessionConfig.ExtraSurfaceConfig(
                        mExtraSurface, mExtraSurfaceOption, null, mPreviewUpdateByHal));
    }

    @Override
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig(
            CamCapability camCapability) {
        // No preview callback stream is configured, which is consistent with
        // setMainPreviewCallback always throwing.
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.DepthCbConfig createDepthCbConfig() {
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.BuilderConfig createBuilderConfig() {
        return new CamDevice.SessionConfig.BuilderConfig(
                mPreviewRequestBuilderMap, mPictureRequestBuilderMap, mRecordRequestBuilderMap);
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        // Each repeating key is enabled only when its surface exists, so the repeating counts used
        // in startRecordRepeating cover only configured surfaces.
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_RECORD_SURFACE,
                mRecorderSurface != null);
        mRepeatingModeManager.enableRepeatingKey(MakerRepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE,
                mExtraSurface != null);
    }

    @Override
    public synchronized int startRecordRepeating() throws CamAccessException {
        CLog.v(INSTAGRAM_PHOTO_TAG, "startRecordRepeating");
        // Throws unless the session is CONNECTED; a CamDeviceException from the device is rethrown
        // as InvalidOperationException with the cause kept.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        try {
            // Record results for this stream go to mCamDeviceRecordStateCallback, which is where
            // mRunningPhysicalId gets updated.
            return mCamDevice.startRecordRepeating(CamDeviceRequestCnt.create()
                    .setRecordRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.RECORD_SURFACE))
                    .setMainPreviewRequestCnt(mRepeatingModeManager.getRepeatingCount(MakerRepeatingModeManager.RepeatingMode.PREVIEW_SURFACE))
                    .build(), mCamDeviceRecordStateCallback);
        } catch (CamDeviceException e) {
            CLog.e(INSTAGRAM_PHOTO_TAG, "startRecordRepeating fail: " + e.getMessage());
            throw new InvalidOperationException("startRecordRepeating fail", e);
        }
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(INSTAGRAM_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Uses the physical id last reported by the record results, or falls back to the logical
        // camera id. Either value must be a decimal integer string.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder camDeviceRequestOptionsBuilder =
                CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        // dynamicShotInfo is read only inside this branch, so it may be null on devices without
        // dynamic-shot support.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            camDeviceRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            camDeviceRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                camDeviceRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }
            camDeviceRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID,
                    mCapturePhysicalId);
            // Whether the capture also targets preview is decided from the dynamic-shot extra
            // info.
            camDeviceRequestOptionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(
                    dynamicShotInfo.getDsExtraInfo()));
        }

        // With beauty on, an uncompressed YUV picture is requested so onPictureTaken routes it
        // through the beauty and JPEG nodes. Otherwise the device JPEG is requested and its
        // embedded thumbnail is asked for only when a thumbnail size was set.
        if (mBeautyNode.needPictureBeauty()) {
            camDeviceRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP),
                    PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            camDeviceRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                    PictureDataInfo.PicFormat.COMP, true);
            camDeviceRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            // A CamDeviceException is wrapped in InvalidOperationException; the session state is
            // left unchanged.
            mCamDevice.takePicture(camDeviceRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public int setMainPreviewCallback(MakerInterface.PreviewCallback previewCallback, Handler handler) throws
            UnsupportedOperationException {
        // Always throws, because this maker configures no preview callback stream.
        throw new UnsupportedOperationException("InstagramPhotoMaker cannot support setMainPreviewCallback");
    }

    @Override
    public void setRecordStateCallback(MakerInterface.RecordStateCallback recordStateCallback,
                                       Handler handler) {
        CLog.v(INSTAGRAM_PHOTO_TAG, "setRecordStateCallback - " + recordStateCallback);
        // A null handler falls back to mEventHandler. Passing a new callback replaces the previous
        // forwarder.
        mRecordStateCallback = CallbackForwarder.RecordStateCallbackForwarder.newInstance(
                recordStateCallback, Optional.ofNullable(handler).orElse(mEventHandler));
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // One builder map is filled per template: preview, still capture and record. With no
        // device, the maps are left untouched and only an error is logged.
        if (mCamDevice != null) {
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, CameraDevice.TEMPLATE_PREVIEW, null);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, CameraDevice.TEMPLATE_STILL_CAPTURE, null);
            createRequestBuilder(mCamDevice, mRecordRequestBuilderMap, CameraDevice.TEMPLATE_RECORD, null);
        } else {
            CLog.e(INSTAGRAM_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // Built once and cached. For example, 5 parent keys give a 7-entry array, with the retouch
        // level at index 5 and the device orientation at index 6.
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] privateKeys = {MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    MakerPrivateKey.DEVICE_ORIENTATION};
            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentPrivateKeys.length + privateKeys.length];
            System.arraycopy(parentPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentPrivateKeys.length);
            System.arraycopy(privateKeys, 0, mAvailableMakerPrivateKeys, parentPrivateKeys.length, privateKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    /**
     * The lambdas read mBeautyNode when they are called, so they always use the node that is
     * current at that moment.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mInstagramGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {{
                put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
                put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
            }};

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> key) {
        // Keys known to the base class are answered there first; only the remaining keys reach the
        // map below.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), key)) {
            return super.getPrivateSettingInternal(key);
        }

        try {
            // An unknown id makes requireNonNull throw, and a getter failure such as a null beauty
            // node also throws. Both are turned into the same UnsupportedOperationException.
            return (T) Objects.requireNonNull(mInstagramGetPrivateSettingExecutionMap.get(key.getID()))
                    .call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK,
                    "privateKey: %s is not supported in %s", key.toString(), this.getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> key, T value) {
        // The intelligent guide key is refused with -1 before the base class sees it.
        if (key.getName().equals(MakerPrivateKey.ENABLE_INTELLIGENT_GUIDE.getName())) {
            return -1;
        }

        // The base class handles every other key first, and its result is returned whatever
        // happens in the switch below.
        int result = super.setPrivateSettingInternal(key, value);

        try {
            switch (key.getID()) {
                // A value that is not an Integer raises ClassCastException, which is only logged,
                // so the caller still receives the base result.
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    break;
                case DEVICE_ORIENTATION:
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    break;
                default:
                    // A key unknown to both this class and the base class throws
                    // UnsupportedOperationException, which the catch below does not intercept.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), key)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK,
                                "privateKey: %s is not supported in %s", key.toString(), this.getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(INSTAGRAM_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        }
        return result;
    }

    @Override
    protected void initializeMaker() {
        // The base class initializes first. The node graph is then built under mPictureProcessLock
        // so that onPictureTaken cannot push into a half-built graph.
        super.initializeMaker();

        CLog.i(INSTAGRAM_PHOTO_TAG, "initializeMaker E");
        mPictureProcessLock.lock();
        CamCapability camCapability = mCamDevice.getCamCapability();
        try {
            // The beauty node is sized from mMainPreviewCbSize and the device capability.
            mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                    new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability, true),
                    mBeautyNodeCallback);
            mBeautyNode.initialize(true, true);

            mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            mJpegNode.initialize(true, true);

            // The ports are connected and the output callback is set before the lock is released,
            // so the first YUV picture already flows beauty to JPEG to client.
            Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
            Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
        } finally {
            mPictureProcessLock.unlock();
        }

        CLog.i(INSTAGRAM_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // The nodes are released under the picture lock and then nulled, so a second call finds
        // both null and does nothing more with them.
        super.releaseMaker();
        CLog.i(INSTAGRAM_PHOTO_TAG, "releaseMaker");
        mPictureProcessLock.lock();
        try {
            if (mBeautyNode != null) {
                mBeautyNode.release();
                mBeautyNode = null;
            }
            if (mJpegNode != null) {
                mJpegNode.release();
                mJpegNode = null;
            }
        } finally {
            mPictureProcessLock.unlock();
        }
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return INSTAGRAM_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_INSTAGRAM_PHOTO;
    }

    @Override
    public int getMakerType() {
        // The constant 2 is returned as the maker type.
        return 2;
    }

    private final CamDevice.RecordStateCallback mCamDeviceRecordStateCallback
            = new CamDevice.RecordStateCallback() {
        @Override
        public void onRecordCaptureResult(TotalCaptureResult captureResult, CamCapability camCapability) {
            // Keeps the latest full record result for later reads.
            mLatestRepeatingCaptureResult.set(captureResult);
            Long timeStamp = captureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            // The running physical id is tracked only on devices with second-picture or
            // dynamic-shot support, and is logged only when it changes. takePicture uses it as the
            // capture physical id.
            if (camCapability.getSamsungFeatureSecondPictureConfigAvailable()
                    || camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                String runningPhysicalId = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_RUNNING_PHYSICAL_ID);
                if (!Objects.equals(runningPhysicalId, mRunningPhysicalId)) {
                    mRunningPhysicalId = runningPhysicalId;
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onRecordCaptureResult runningPhysicalId %s ", runningPhysicalId);
                }
            }

            // The dynamic-FOV stream type is stored only on devices that support it; takePicture
            // logs it with each capture.
            if (camCapability.getSamsungFeatureDynamicFovAvailable()) {
                Integer dFovStreamType = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE);
                if (!Objects.equals(dFovStreamType, mDFovStreamType)) {
                    mDFovStreamType = dFovStreamType;
                    CLog.i(INSTAGRAM_PHOTO_TAG, "onRecordCaptureResult dFovStreamType %s ", dFovStreamType);
                }
            }

            // AE, AF, touch-AE and DOF info are sent from full results only when partial results
            // are not used. Otherwise onRecordPartialCaptureResult sends them, so each is sent
            // from one path only.
            if (!usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, timeStamp, captureResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, captureResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, captureResult);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, captureResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, captureResult);
                }
            }
            sendObjectTrackingInfoCallback(mObjectTrackingInfoCallback, timeStamp, captureResult);
            sendExposureTimeCallback(mExposureTimeCallback, timeStamp, captureResult);
            sendSensorSensitivityCallback(mSensorSensitivityCallback, timeStamp, captureResult);
            sendLensInfoCallback(mLensInfoCallback, timeStamp, captureResult);
            sendLensDirtyDetectCallback(mLensDirtyDetectCallback, timeStamp, captureResult);
            sendBrightnessValueCallback(mBrightnessValueCallback, timeStamp, captureResult);
            sendEvCompensationValueCallback(mEvCompensationValueCallback, timeStamp, captureResult);
            sendFaceDetectionInfoCallback(mFaceDetectionInfoCallback, timeStamp, captureResult);
            if (camCapability.getSamsungControlLiveHdrAvailable()) {
                sendLiveHdrStateCallback(mLiveHdrStateCallback, timeStamp, captureResult);
            }
            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                sendDynamicShotInfoCallback(mDynamicShotInfoCallback, timeStamp, captureResult);
            }
            sendLightConditionCallback(mLightConditionCallback, timeStamp, captureResult);
            if (camCapability.getSamsungFeatureSuperSlowMotionAvailable()
                    || camCapability.getSamsungFeatureFrcSsmAvailable()) {
                sendSuperSlowMotionInfoCallback(mSuperSlowMotionInfoCallback, timeStamp, captureResult);
            }
            // Bokeh info is sent when any bokeh capability is present, or when this maker's index
            // equals the single-bokeh index.
            if (camCapability.getSamsungFeatureBokehAvailable()
                    || camCapability.getSamsungFeatureBokehSpecialEffectAvailable()
                    || getMakerIndex() == MAKER_INDEX_SINGLE_BOKEH
                    || camCapability.getSamsungFeatureVideoBokehAvailable()) {
                sendBokehInfoCallback(mBokehInfoCallback, timeStamp, captureResult);
            }
        }

        @Override
        public void onRecordPartialCaptureResult(CaptureResult partialCaptureResult, CamCapability camCapability) {
            Long timeStamp = partialCaptureResult.get(CaptureResult.SENSOR_TIMESTAMP);

            // This is the counterpart of the check in onRecordCaptureResult; partial results are
            // otherwise ignored.
            if (usePartialCaptureResult()) {
                sendAeInfoCallback(mAeInfoCallback, timeStamp, partialCaptureResult);
                sendAfInfoCallback(mAfInfoCallback, timeStamp, partialCaptureResult);
                sendTouchAeStateCallback(mTouchAeStateCallback, timeStamp, partialCaptureResult);
                if (camCapability.getSamsungControlPafAvailable()) {
                    sendDofSingleInfoCallback(mDofSingleInfoCallback, timeStamp, partialCaptureResult);
                    sendDofMultiInfoCallback(mDofMultiInfoCallback, timeStamp, partialCaptureResult);
                }
            }
        }

        @Override
        public void onRecordRequestApplied(int sequenceId) {
            CLog.v(INSTAGRAM_PHOTO_TAG, "onRecordRequestApplied - sequenceId " + sequenceId);
            // Applied, error and removed events reach the client only after
            // setRecordStateCallback; before that they are only logged.
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(cb -> cb.onRecordRequestApplied(sequenceId, mCamDevice));
        }

        @Override
        public void onRecordRequestError(CaptureFailure captureFailure) {
            CLog.e(INSTAGRAM_PHOTO_TAG, "onRecordRequestError - sequenceId " + captureFailure.getSequenceId());
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(cb -> cb.onRecordRequestError(captureFailure.getSequenceId(), mCamDevice));
        }

        @Override
        public void onRecordRequestRemoved(int sequenceId) {
            CLog.v(INSTAGRAM_PHOTO_TAG, "onRecordRequestRemoved - sequenceId " + sequenceId);
            Optional.ofNullable(mRecordStateCallback)
                    .ifPresent(cb -> cb.onRecordRequestRemoved(sequenceId, mCamDevice));
        }
    };

    /**
     * Receives the JPEG node's encoded output, which is the final result of the YUV path started
     * in onPictureTaken.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback =
            (data, extraBundle) -> {
                CLog.v(INSTAGRAM_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
                sendPictureData(INSTAGRAM_PHOTO_TAG, mPictureCallback, data, extraBundle);
            };


    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onPreviewProcessResult(int cmd, Object result) {
        }

        @Override
        public void onError() {
            // A beauty failure becomes a picture error with reason 0, the same reason used for the
            // locked-out case.
            CallbackHelper.PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onRelightData(RelightTransformData[] relightData) {
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int code) {
            CallbackHelper.PictureCallbackHelper.onError(INSTAGRAM_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int percent) {
            // Encoder progress fills the last tenth of the scale using integer division: 0 becomes
            // 90, 55 becomes 95 and 100 becomes 100.
            CallbackHelper.PictureCallbackHelper.onProgress(INSTAGRAM_PHOTO_TAG,
                    mPictureCallback, 90 + percent / 10, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnailBuffer, int format, Size thumbnailSize) {
            // The thumbnail gets timestamp 0, and its stride info uses the thumbnail width as row
            // stride and its height as height slice, that is, an unpadded layout.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(INSTAGRAM_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnailBuffer, new ImageInfo(thumbnailSize, format, 0L,
                            null, new ImageInfo.StrideInfo(thumbnailSize, thumbnailSize.getWidth(),
                            thumbnailSize.getHeight()))), mCamDevice);
        }
    };
}
