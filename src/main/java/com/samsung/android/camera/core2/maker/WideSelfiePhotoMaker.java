/*
 * Builds wide selfie photos from preview frames rather than from still captures. Each preview
 * callback frame goes first to a background chain holding the palm detection node, then to a
 * preview chain holding the stitching node, then to the app's preview callback. When the stitching
 * node reports a finished panorama, processPicture wraps its YUV buffer and pushes it through
 * beauty, JPEG, converter and SEF nodes, whose output file is reported through the wide selfie
 * event callback. Stitching progress is mapped to 0–95, JPEG progress to 95–99, and the final file
 * to 100. Nodes are created in initializeMaker and cleared in releaseMaker under the preview lock,
 * with the picture lock nested inside, so callbacks and public methods must run only between those
 * two calls.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.BufferCallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackForwarder;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.wideselfie.WideSelfieNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.JpegUtils;
import com.samsung.android.camera.core2.util.NativeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Picture, thumbnail and depth stream configs are all null here, so the only still output is the
 * panorama the stitching node builds from preview callback frames.
 */
class WideSelfiePhotoMaker extends PhotoMakerBase {

    private static final CLog.Tag WIDE_SELFIE_PHOTO_TAG = new CLog.Tag(WideSelfiePhotoMaker.class.getSimpleName());
    /**
     * getImageScaleRate divides the preview callback width by one of these two constants, chosen
     * by whether the aspect ratio is 4:3; for example 1280 / 320 = 4, and 1920 / 256 = 7 after
     * integer division.
     */
    private static final int BASE_SCALED_WIDTH_RATIO_4_3 = 320;
    private static final int BASE_SCALED_WIDTH_RATIO_16_9 = 256;

    /**
     * Runs the background chain that holds mDmcPalmNode on every accepted preview frame; it is
     * null until initializeMaker and after releaseMaker.
     */
    private MakerUtils.BackgroundNodeChainExecutor mWideSelfieBgNodeChainExecutor;
    /**
     * Holds only mWideSelfieNode, fed with each preview frame after the background executor has
     * seen it.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    /**
     * Beauty, JPEG, converter and SEF nodes are wired in that order in initializeMaker to form the
     * picture chain, and they are created and released only while mPictureProcessLock is held.
     */
    private BeautyNodeBase mBeautyNode;
    private JpegNodeBase mJpegNode;
    private ConverterNode mConverterNode;
    private SefNode mSefNode;
    private WideSelfieNodeBase mWideSelfieNode;
    private DmcPalmNode mDmcPalmNode;

    /**
     * The getters read the node fields when they are called, not when the map is built, so a
     * lookup before initializeMaker or after releaseMaker fails on a null field;
     * getPrivateSettingInternal turns that into UnsupportedOperationException. Setting a value
     * goes through the switch in setPrivateSettingInternal, not through this map.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mWideSelfieGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
                {
                    put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL,
                            () -> mBeautyNode.getBeautyFaceRetouchLevel());
                    put(MakerPrivateKey.ID.ENABLE_FLIP_STITCHING,
                            () -> mWideSelfieNode.getFlipStitchingEnable());
                    put(MakerPrivateKey.ID.ENABLE_MOTION_STITCHING,
                            () -> mWideSelfieNode.getMotionStitchingEnable());
                    put(MakerPrivateKey.ID.DEVICE_ORIENTATION,
                            () -> mWideSelfieNode.getDeviceOrientation());
                    put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION,
                            () -> mDmcPalmNode.isActivated());
                    put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL,
                            () -> mDmcPalmNode.getInterval());
                    put(MakerPrivateKey.ID.PALM_DETECTION_MODE,
                            () -> mDmcPalmNode.getMode());
                }
            };

    /**
     * Only onError matters here; it reports the generic code -1, and face, preview result and
     * relight data from the beauty node are dropped.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            // The beauty node's failure is not told apart from other node failures; every picture
            // chain node reports -1.
            postErrorCallback(-1);
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            //ignore this callback
        }

        @Override
        public void onPreviewProcessResult(int type, Object result) {
            //ignore this callback
        }

        @Override
        public void onRelightData(RelightTransformData[] data) {
            //ignore this callback
        }
    };

    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    /**
     * Forwards palm rectangles together with the current device.
     */
    private final DmcPalmNode.NodeCallback mDmcPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect palmRect) {
            // Reads mCamDevice into a local once, so the null check and the forwarded device are
            // the same reference even if the field changes meanwhile.
            CamDevice device = mCamDevice;
            if (device == null) {
                return;
            }

            Optional.ofNullable(mPalmDetectionEventCallback)
                    .ifPresent(palmDetectionEvent -> palmDetectionEvent.onPalmDetection(timeStamp, palmRect, device));
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onThumbnail(DirectBuffer directBuffer, int format, Size size) {
            //ignore this callback
        }

        // Maps JPEG progress into 95–99: 0 gives 95, 50 gives 4 × 0.5 + 95 = 97, and 100 gives 99.
        // The value 100 is sent only by mOutPortPictureCallback once the file is ready.
        @Override
        public void onProgress(int progress) {
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(eventCallback -> eventCallback.onProgressStitching((int) (4 * (progress / 100.f) + 95), mCamDevice));
        }

        @Override
        public void onError(int errorCode) {
            // The node's own errorCode is ignored, and -1 is posted instead.
            postErrorCallback(-1);
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            postErrorCallback(-1);
        }
    };

    private final WideSelfieNodeBase.NodeCallback mWideSelfieNodeCallback = new WideSelfieNodeBase.NodeCallback() {
        // Scales stitching progress into 0–95: 50 gives 95 × 0.5 = 47.5, which the cast truncates
        // to 47, and 100 gives 95. This leaves room for the JPEG range that follows.
        @Override
        public void onWideSelfieProgressStitching(int progress) {
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(eventCallback -> eventCallback.onProgressStitching((int) (95 * (progress / 100.f)), mCamDevice));
        }

        @Override
        public void onWideSelfieNeedStillCapture(WideSelfieNodeBase node) {
            //ignore this callback
        }

        @Override
        public void onWideSelfieStillCapturePoint(Point point) {
            //ignore this callback
        }

        @Override
        public void onWideSelfieCaptureResult(DirectBuffer directBuffer, Size size, File tempMp4, byte[] sefInfo) {
            // Starts the picture chain with the stitched buffer; the temporary MP4 and SEF info,
            // either of which may be null, are passed on for the motion SEF step.
            processPicture(directBuffer, size, tempMp4, sefInfo);
        }

        @Override
        public void onWideSelfieThumbnailData(DirectBuffer thumbnailData, Size thumbnailSize) {
            // The thumbnail is wrapped as YUV_420_888 with timestamp 0 and no capture result, and
            // its stride info is derived from the size alone.
            CallbackHelper.ThumbnailCallbackHelper
                    .onThumbnailTaken(WIDE_SELFIE_PHOTO_TAG,
                            mThumbnailCallback,
                            ImageBuffer.wrap(thumbnailData,
                                    new ImageInfo(thumbnailSize, ImageFormat.YUV_420_888, 0L, null,
                                            new ImageInfo.StrideInfo(thumbnailSize))),
                            mCamDevice);
        }

        @Override
        public void onWideSelfieNotify(int msgIndex) {
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(eventCallback -> {
                        // Maps the node's message index to an event: 0 is captured, 1 is max
                        // frames captured, 2 is move slowly. Any other index is dropped silently.
                        switch (msgIndex) {
                            case 0:
                                eventCallback.onCaptured(mCamDevice);
                                break;
                            case 2:
                                eventCallback.onMoveSlowly(mCamDevice);
                                break;
                            case 1:
                                eventCallback.onCapturedMaxFrames(mCamDevice);
                                break;
                            default:
                                break;
                        }
                    });
        }

        @Override
        public void onWideSelfieDirectionChanged(int direction) {
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(eventCallback -> eventCallback.onDirectionChanged(direction, mCamDevice));
        }

        @Override
        public void onWideSelfieRectChanged(byte[] rectInfo) {
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(eventCallback -> eventCallback.onRectChanged(rectInfo, mCamDevice));
        }

        @Override
        public void onWideSelfieUIImageData(byte[] uiImage) {
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(eventCallback -> eventCallback.onUIImageData(uiImage, mCamDevice));
        }

        @Override
        public void onWideSelfieLivePreviewData(byte[] previewData) {
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(eventCallback -> eventCallback.onLivePreviewData(previewData, mCamDevice));
        }

        @Override
        public void onWideSelfieError(int error) {
            // Unlike the picture chain nodes, the stitching node's own error code is forwarded
            // unchanged.
            Optional.ofNullable(mWideSelfieEventCallback)
                    .ifPresent(eventCallback -> eventCallback.onError(error, mCamDevice));
        }
    };

    /**
     * Final output of the SEF node. It reports progress 100 before the result, so listeners see
     * the bar finish before the file arrives.
     */
    private final Node.OutputPort.PortDataCallback<ImageFile> mOutPortPictureCallback =
            (data, bundle) -> {
                CLog.v(WIDE_SELFIE_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + data);
                Optional.ofNullable(mWideSelfieEventCallback)
                        .ifPresent(eventCallback -> {
                            eventCallback.onProgressStitching(100, mCamDevice);
                            eventCallback.onCaptureResult(data, mCamDevice);
                        });
            };

    public WideSelfiePhotoMaker(@NonNull Handler eventHandler,
                                @NonNull Context context) {
        super(eventHandler, context);
        // The preview callback is requested in YUV_420_888 because both the stitching and palm
        // nodes consume these frames.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mMainPreviewCbOption = 33;
        // The frame handler does work only while preview processing is enabled, since
        // lockIfFlagEnabled returns false otherwise and the frame is dropped. The lock keeps
        // releaseMaker from clearing the chains mid-frame.
        mCamDeviceMainPreviewCallback =
                (data, camCapability) -> {
                    if (mPreviewProcessLock.lockIfFlagEnabled()) {
                        try {
                            // Order matters: palm detection sees the frame before the stitching
                            // chain processes it, and the app callback runs last. Each frame gets
                            // a fresh ExtraBundle.
                            mWideSelfieBgNodeChainExecutor.execute(data, new ExtraBundle());
                            mPreviewNodeChain.process(data);
                            CallbackHelper.PreviewCallbackHelper
                                    .onPreviewFrame(WIDE_SELFIE_PHOTO_TAG, mMainPreviewCallback, data, mCamDevice);
                        } finally {
                            mPreviewProcessLock.unlock();
                        }
                    }
                };
    }

    /**
     * An explicit surface size wins over one queried from the surface. If neither is given, the
     * preview size stays null.
     */
    @Override
    protected void prepareSurfaceConfig(@NonNull DeviceConfiguration config) {
        Size previewSize = null;
        if (config.getMainPreviewSurfaceSize() != null) {
            previewSize = config.getMainPreviewSurfaceSize();
        } else if (config.getMainPreviewSurface() != null) {
            try {
                previewSize = NativeUtils.getSurfaceSize(config.getMainPreviewSurface());
            } catch (NativeUtils.BufferQueueAbandonedException e) {
                // An abandoned buffer queue is reported as InvalidOperationException, so callers
                // don't need to handle the native exception type.
                throw new InvalidOperationException("getSurfaceSize for previewSurface fail", e);
            }
        }
        mMainPreviewSurface = config.getMainPreviewSurface();
        mMainPreviewSurfaceSize = previewSize;
    }

    @Override
    protected void preparePreviewCbConfig(@NonNull DeviceConfiguration config) {
        // The preview callback size comes from the first compressed picture image size config, not
        // from the preview surface. The sub preview size falls back to the main preview surface
        // size when the configuration gives none.
        mMainPreviewCbSize = mFirstCompPicCbImgSizeConfig.getSize();
        mSubPreviewCbSize = Optional.ofNullable(config.getSubPreviewCbSize())
                                            .orElse(mMainPreviewSurfaceSize);
    }

    @Override
    protected CamDevice.SessionConfig.SurfaceConfig createSurfaceConfig(@NonNull DeviceConfiguration config) {
      // Only the main preview surface is configured; the other two surface slots are null.
      return new CamDevice.SessionConfig.SurfaceConfig(
                new CamDevice.SessionConfig.PreviewSurfaceConfig(mMainPreviewSurface, mMainPreviewSurfaceOption,
                        null, mMainPreviewSurfaceSize, config.getMainPreviewSurfaceSource()), null, null);
    }

    @Override
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig(CamCapability capability) {
        // Requests one main preview image callback with this maker's format, size and option, and
        // no sub preview callback.
        return new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption,
                        null)
                , null
        );
    }

    @Nullable
    @Override
    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        // Returns null, like the other picture, thumbnail and depth config factories below, so the
        // session opens no such streams.
        return null;
    }

    @Nullable
    @Override
    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        return null;
    }

    @Nullable
    @Override
    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        return null;
    }

    @Nullable
    @Override
    protected CamDevice.SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        return null;
    }

    @Nullable
    @Override
    protected CamDevice.SessionConfig.DepthCbConfig createDepthCbConfig() {
        return null;
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        // The preview surface key follows whether a surface was configured, while the stitching
        // key is enabled unconditionally.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_STITCHING_MAKER, true);
    }

    @Override
    protected synchronized void preparePreviewBufferCallbackForwarder() {
        try {
            // The forwarder buffers are sized for a padded NV21 frame at the preview callback
            // size. A bad size surfaces as InvalidOperationException instead of
            // IllegalArgumentException.
            prepareBufferCallbackForwarder(mMainPreviewCallback,
                    mMainPreviewBufferForwarderRef,
                    ImageUtils.getPaddedNV21BufferSize(mMainPreviewCbSize),
                    2,
                    0);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
        }
    }

    @Override
    public synchronized int takeStitchingPicture(@NonNull File resultFile) throws CamAccessException {
        CLog.v(WIDE_SELFIE_PHOTO_TAG, "takeStitchingPicture");
        int sequenceId = -1;

        ConditionChecker.checkNotNull(resultFile, "resultFile");
        // Throws unless the device session is connected, because the nodes and device used below
        // exist only then.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        mPictureProcessLock.lock();
        try {
            // Settings are applied first, then capture starts, then the converter is given the
            // output file. The file only has to be in place before the stitched picture reaches
            // the converter, which happens asynchronously later.
            sequenceId = mCamDevice.applySettings();
            mWideSelfieNode.startCapture();
            mConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, ImageFile.wrap(resultFile, null));
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeStitchingPicture fail", e);
        } catch (StorageNotEnoughException e) {
            // A storage shortage posts error code 5 instead of throwing. The method then returns
            // the sequence id if applySettings had already returned, or -1 otherwise.
            postErrorCallback(5);
        } finally {
            mPictureProcessLock.unlock();
        }
        return sequenceId;
    }

    @Override
    public synchronized void cancelTakePicture(){
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "cancelTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Requires a connected session like takeStitchingPicture; the node decides what happens to
        // frames already collected.
        mWideSelfieNode.cancelCapture();
    }

    @Override
    public synchronized void stopTakePicture(){
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "stopTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        mWideSelfieNode.stopCapture();
    }

    /**
    * Internal Methods
    */
    private void processPicture(@NonNull DirectBuffer data, @NonNull Size size, File tempMp4, byte[] sefInfo) {
        if (!mPictureProcessLock.lockIfFlagEnabled()) {
            CLog.e(WIDE_SELFIE_PHOTO_TAG, "processPicture fail - pictureProcess is not enabled");
            postErrorCallback(-1);
            return;
        }
        try {
            TotalCaptureResult result = null;
            try {
                // Waits at most 3 seconds for the latest repeating result, which is attached to
                // the image info as its capture result.
                result = mLatestRepeatingCaptureResult.get(3, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                CLog.e(WIDE_SELFIE_PHOTO_TAG, "processPicture fail - can't get latestCaptureResult, " + e);
                postErrorCallback(-1);
                return;
            }

            // The orientation is read from the picture request builder that
            // createMakerRequestBuilder made for this device.
            Integer orientation = SemCaptureRequest.<Integer>get(mPictureRequestBuilderMap,
                    mCamDevice.getId(),
                    CaptureRequest.JPEG_ORIENTATION);

            if (orientation == null) {
                CLog.e(WIDE_SELFIE_PHOTO_TAG, "processPicture fail - can't get jpeg orientation");
                postErrorCallback(-1);
                return;
            }

            JpegUtils.ExternalJpegMetadata externalJpegMetadata = new JpegUtils.ExternalJpegMetadata();
            externalJpegMetadata.extOrientation = orientation;

            // Compression type 0 is used with the device capability and the external orientation.
            // The JPEG and SEF nodes are configured before the buffer is pushed into the chain
            // below.
            JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
            compressConfiguration.compressType = 0;
            compressConfiguration.camCapability = mCamDevice.getCamCapability();
            compressConfiguration.extJpegMetadata = externalJpegMetadata;
            mJpegNode.setCompressConfiguration(compressConfiguration);

            // A null temporary MP4 becomes a null path, leaving the SEF node to handle the missing
            // motion clip.
            mSefNode.setSefProcess(SefNode.createMotionSefProcess(
                    2,
                    tempMp4 != null ? tempMp4.getAbsolutePath() : null,
                    sefInfo));

            // Pushing the wrapped buffer into the beauty input starts the picture chain. The
            // stride info uses the frame's own width and height, so the rows are treated as
            // unpadded.
            Node.set(mBeautyNode.INPUTPORT_PICTURE, ImageBuffer.wrap(data, new ImageInfo(size, ImageFormat.YUV_420_888, 0L,
                            result, new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))));
        } finally {
            mPictureProcessLock.unlock();
        }
    }

    /**
     * Does nothing when no wide selfie event callback is set, so errors are lost in that case.
     */
    private void postErrorCallback(int errorCode) {
        Optional.ofNullable(mWideSelfieEventCallback)
                .ifPresent(eventCallback -> eventCallback.onError(errorCode, mCamDevice));
    }

    /**
     * Creates the preview builder with template 1, flip mode 0 and auto exposure on, and the
     * picture builder with template 2. processPicture later reads JPEG_ORIENTATION from the
     * picture builder. Without a device it only logs.
     */
    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        CamDevice camDevice = mCamDevice;
        if (camDevice != null) {
            createRequestBuilder(camDevice, mPreviewRequestBuilderMap, 1, null);
            SemCaptureRequest.set(mPreviewRequestBuilderMap, camDevice.getId(), SemCaptureRequest.SCALER_FLIP_MODE, 0);
            SemCaptureRequest.set(mPreviewRequestBuilderMap, camDevice.getId(), CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);

            createRequestBuilder(camDevice, mPictureRequestBuilderMap, 2, null);
        } else {
            CLog.e(WIDE_SELFIE_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer lightCondition = SemCaptureResult.<Integer>get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // The low-light flag turns on at light condition 16 or above; for example 20 gives
                // true and 10 gives false.
                beautyNode.setLLSProperty(16 <= lightCondition);
            }

            Integer sceneIndex = SemCaptureResult.<Integer>get(result, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (sceneIndex != null) {
                beautyNode.setSceneBvProperty(sceneIndex);
            }

            int[] iso = SemCaptureResult.<int[]>get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (iso != null) {
                // Only the first entry of the sensitivity array is used.
                beautyNode.setIsoProperty(iso[0]);
            }
        }
    }

    /**
     * Compares the preview callback aspect ratio with 4:3 and divides the width by the matching
     * base width, so 1440×1080 gives 1440 / 320 = 4. Every ratio other than 4:3 uses the 16:9
     * divisor.
     */
    private int getImageScaleRate() {
        float nRatio = ImageUtils.getRatio(mMainPreviewCbSize);
        if (ImageUtils.compareRatio(nRatio, (float)4/3)) {
            return mMainPreviewCbSize.getWidth()/BASE_SCALED_WIDTH_RATIO_4_3;
        }
        return mMainPreviewCbSize.getWidth()/BASE_SCALED_WIDTH_RATIO_16_9;
    }

    /**
     * Looks up the lens view angles for the preview callback aspect ratio, such as 1920 / 1080 ≈
     * 1.78, and truncates them to whole numbers for the stitching node.
     */
    private int[] getViewAngle() {
        CamCapability camCapability = mCamDevice.getCamCapability();
        int[] viewAngle = new int[2];

        float previewcb_aspectRatio = (float)mMainPreviewCbSize.getWidth()/(float)mMainPreviewCbSize.getHeight();
        viewAngle[0] = (int)camCapability.getSamsungLensInfoHorizontalViewAngle(previewcb_aspectRatio);
        viewAngle[1] = (int)camCapability.getSamsungLensInfoVerticalViewAngle(previewcb_aspectRatio);
        CLog.v(WIDE_SELFIE_PHOTO_TAG, "horizontal view angle: %d, vertical view angle: %d", viewAngle[0], viewAngle[1]);
        return viewAngle;
    }

    /**
     * Always replaces the forwarder, falling back to mEventHandler when no handler is given. While
     * connected, it rebuilds the buffers and returns the repeating request result. Otherwise it
     * only records the key for later and returns -1. A null callback disables the key.
     */
    @Override
    public synchronized int setMainPreviewCallback(MakerInterface.PreviewCallback callback, Handler handler) throws CamAccessException {
        CLog.v(WIDE_SELFIE_PHOTO_TAG, "setMainPreviewCallback(%s)", Integer.toHexString(System.identityHashCode(callback)));
        mMainPreviewCallback = BufferCallbackForwarder.PreviewBufferCallbackForwarder.newInstance(
                CallbackForwarder.PreviewCallbackForwarder.newInstance(callback, Optional.ofNullable(handler).orElse(mEventHandler)));

        if (getCamDeviceSessionState().compareState(MakerUtils.CamDeviceSessionState.CONNECTED)) {
            try {
                prepareBufferCallbackForwarder(mMainPreviewCallback,
                        mMainPreviewBufferForwarderRef,
                        ImageUtils.getPaddedNV21BufferSize(mMainPreviewCbSize),
                        2,
                        0);
            } catch (IllegalArgumentException e) {
                CLog.e(WIDE_SELFIE_PHOTO_TAG, "setMainPreviewCallback - IllegalArgumentException: " + e.getMessage());
                throw new InvalidOperationException("prepareBufferCallbackForwarder fail", e);
            }
            return applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, callback != null);
        } else {
            mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK, callback != null);
        }
        return -1;
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // These are the seven keys handled by both the getter map and the setter switch.
        return new MakerPrivateKey[] {
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.ENABLE_FLIP_STITCHING,
                MakerPrivateKey.ENABLE_MOTION_STITCHING,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE,
        };
    }

    @Nullable
    @Override
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> key) {
        try {
            Callable<Object> callable = mWideSelfieGetPrivateSettingExecutionMap.get(key.getID());
            Objects.requireNonNull(callable);
            return (T) callable.call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(
                    String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(), this.getClass().getSimpleName())
            );
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(@NonNull MakerPrivateKey<T> key, @NonNull T value) {
        int errorCode = -1;

        try {
            switch (key.getID()) {
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    break;
                case ENABLE_FLIP_STITCHING:
                    mWideSelfieNode.setFlipStitchingEnable((Boolean) value);
                    break;
                case ENABLE_MOTION_STITCHING:
                    mWideSelfieNode.setMotionStitchingEnable((Boolean) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // Maps the boolean to mode 2 or 0. Unlike PALM_DETECTION_MODE, this path does
                    // not update the palm repeating key.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    break;
                case DEVICE_ORIENTATION:
                    // The orientation goes to all three orientation-aware nodes, so that
                    // stitching, beauty and palm detection stay consistent.
                    mWideSelfieNode.setDeviceOrientation((Integer) value);
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Integer) value);
                    break;
                case PALM_DETECTION_MODE:
                    // setMode reports whether palm detection now needs the repeating key, and that
                    // result drives applyRepeatingKey.
                    boolean isPalmRepeatingKeyEnable = mDmcPalmNode.setMode((Integer) value);
                    errorCode = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, isPalmRepeatingKeyEnable);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(), this.getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(WIDE_SELFIE_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return errorCode;
    }

    @Override
    protected void initializeMaker() {
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "initializeMaker E");
        CamCapability camCapability = mCamDevice.getCamCapability();
        int cameraOrientation = camCapability.getSensorOrientation();
        int lensFacing = camCapability.getLensFacing();
        int scaleRate = getImageScaleRate();


        int[] extraviewAngle = getViewAngle();

        // Chooses the JPEG thumbnail size closest to the preview callback ratio, and fails the
        // whole initialization when none is found or it has a zero side.
        Size thumbnailSize = ImageUtils.getNearestSizeInRatio(mMainPreviewCbSize, camCapability.getJpegAvailableThumbnailSizes());
        if ((thumbnailSize == null) || (thumbnailSize.getWidth() < 1) || (thumbnailSize.getHeight() < 1)) {
            throw new InvalidOperationException(String
                    .format(Locale.UK, "initializeMaker is failed - can't find thumbnailSize which corresponds with %s", mMainPreviewCbSize));
        }

        WideSelfieNodeBase.WideSelfieInitParam wideSelfieNodeinitparam = new WideSelfieNodeBase.WideSelfieInitParam();
        wideSelfieNodeinitparam.scaleRate = scaleRate;
        wideSelfieNodeinitparam.cameraOrientation = cameraOrientation;
        wideSelfieNodeinitparam.lensFacing = lensFacing;
        wideSelfieNodeinitparam.horizontalViewAngle = extraviewAngle[0];
        wideSelfieNodeinitparam.verticalViewAngle = extraviewAngle[1];
        wideSelfieNodeinitparam.previewSize = mMainPreviewCbSize;
        wideSelfieNodeinitparam.thumbnailSize = thumbnailSize;
        // The stitching node gets the app's files directory as its cache directory.
        wideSelfieNodeinitparam.cacheDir = mContext.getFilesDir();

        mPreviewProcessLock.lock();
        try {
            // The stitching node is created and initialized before being added to the preview
            // chain, under the preview lock so that no frame reaches a half-built chain.
            mWideSelfieNode = NodeFactory.create(WideSelfieNodeBase.class, wideSelfieNodeinitparam, mWideSelfieNodeCallback);
            mWideSelfieNode.initialize(true);

            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
            });

            mPreviewNodeChain.addNode(mWideSelfieNode, WideSelfieNodeBase.class, Node.PORT_TYPE_PREVIEW);

            mPictureProcessLock.lock();
            try {
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class, new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability), mBeautyNodeCallback);
                mBeautyNode.initialize(true, true);

                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);

                mConverterNode = new ConverterNode(mConverterNodeCallback);
                mConverterNode.initialize(true);
                mConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);

                mSefNode = new SefNode(mSefNodeCallback);
                mSefNode.initialize(true);

                // connect pictureNodeChain
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mConverterNode.INPUTPORT_PICTURE);
                Node.connectPort(mConverterNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);

                // set output port callback
                Node.setOutputPortDataCallback(mSefNode.OUTPUTPORT_PICTURE_FILE, mOutPortPictureCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The palm node uses the same preview callback size and sensor geometry as the
            // stitching node.
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mDmcPalmNodeCallback);

            NodeChain<ImageBuffer, Void> wideSelfieBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(1, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });

            wideSelfieBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // The executor runs the palm chain for frames of the preview callback size.
            mWideSelfieBgNodeChainExecutor =
                    new MakerUtils.BackgroundNodeChainExecutor(wideSelfieBgPrevNodeChain, mMainPreviewCbSize);

        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        CLog.i(WIDE_SELFIE_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mWideSelfieNode != null) {
                mWideSelfieNode.release();
                mWideSelfieNode = null;
            }

            mPictureProcessLock.lock();
            try {
                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }

                if (mConverterNode != null) {
                    mConverterNode.release();
                    mConverterNode = null;
                }

                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }

                if (mSefNode != null) {
                    mSefNode.release();
                    mSefNode = null;
                }

            } finally {
                mPictureProcessLock.unlock();
            }

            if (mWideSelfieBgNodeChainExecutor != null) {
                mWideSelfieBgNodeChainExecutor.release();
                mWideSelfieBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;

        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Identifies this maker as the wide selfie maker to the base class.
        return MAKER_INDEX_WIDE_SELFIE;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return WIDE_SELFIE_PHOTO_TAG;
    }
}
