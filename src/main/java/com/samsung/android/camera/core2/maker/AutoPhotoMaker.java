/*
 * Implements the auto photo maker, which routes camera preview frames, capture results and
 * pictures through processing nodes and passes their output to the client callbacks. While the
 * preview lock flag is enabled, each preview frame runs through a background chain of QR code,
 * scene detection, intelligent guide and palm nodes, and repeating capture results reach the same
 * nodes through onPreviewResult. Uncompressed single pictures pass through the watermark, JPEG and
 * HEIF nodes in that order before mEncodeResultCallback sends them out, while JPEG pictures go
 * straight to the client. Burst sequence ids are tagged as normal or AGIF so that burst callbacks
 * reach the matching client callback. The node fields exist only between initializeMaker and
 * releaseMaker, and the preview and picture process locks guard them.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.AgifNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

class AutoPhotoMaker extends ProcessingPhotoMakerBase {

    private static final CLog.Tag AUTO_PHOTO_TAG = new CLog.Tag(AutoPhotoMaker.class.getSimpleName());

    /**
     * Getters for this maker's own private keys, used by getPrivateSettingInternal. Each lambda
     * reads its node field when it is called, not when the map is built, so after releaseMaker has
     * set a node to null the call throws, and the caller turns that into
     * UnsupportedOperationException.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mAutoPhotoGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
        {
            put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mDmcPalmNode.getDeviceOrientation());
            put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
            put(MakerPrivateKey.ID.ENABLE_QR_CODE_DETECTION, () -> mSaivQRCodeNode.isActivated());
            put(MakerPrivateKey.ID.ENABLE_WATERMARK, () -> mWaterMarkNode.isActivated());
            put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
            put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
            put(MakerPrivateKey.ID.QR_CODE_DETECTION_INTERVAL, () -> mSaivQRCodeNode.getInterval());
            put(MakerPrivateKey.ID.QR_CODE_DETECTION_MODE, () -> mSaivQRCodeNode.getQRDetectionMode());
            put(MakerPrivateKey.ID.SCENE_DETECTION_MODE, () -> mSceneDetectionNode.getSceneDetectMode());
            put(MakerPrivateKey.ID.SUPPORTED_SCENE_MODE, () -> mSceneDetectionNode.getSupportedSceneMode());
            put(MakerPrivateKey.ID.WATERMARK_IMAGE, () -> mWaterMarkNode.getWaterMarkImage());
            put(MakerPrivateKey.ID.WATERMARK_PADDING_POSITION, () -> mWaterMarkNode.getPaddingPosition());
        }
    };

    /* ****************************************************************
     *              Node member variable for Picture
     *****************************************************************/
    private Map<Integer, BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();

    /**
     * Tags each burst sequence id in mBurstSequenceIdMap. The start methods add the tag once
     * startBurstPictureRepeatingInternal returns an id, and onBurstRequestRemoved drops it.
     * Callbacks for an id with no tag match neither branch and are ignored.
     */
    private enum BURST_MODE {
        NORMAL,
        AGIF
    }

    /**
     * The picture nodes are created in initializeMaker and set back to null in releaseMaker, both
     * while mPictureProcessLock is held.
     */
    private WaterMarkNode mWaterMarkNode;
    private JpegNodeBase mJpegNode;
    private SecHeifNode mHeifNode;
    private AgifNode mAgifNode;

    /* ****************************************************************
     *              Node member variable for Preview
     *****************************************************************/
    private SaivQRCodeNode mSaivQRCodeNode;
    private DmcPalmNode mDmcPalmNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    /**
     * Runs the background preview chain built in initializeMaker. The preview callback uses it
     * only while mPreviewProcessLock is held, and releaseMaker releases it under that same lock.
     */
    private MakerUtils.BackgroundNodeChainExecutor mAutoBgNodeChainExecutor;

    /* ****************************************************************
     *                   Node Callback for Picture
     *****************************************************************/
    private final AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onComplete(Uri videoUri, Size thumbnailSize) {
            // Each AGIF event is dropped quietly when no AGIF event callback is registered.
            Optional.ofNullable(mAgifEventCallback).ifPresent(agifEventCallback ->
                    agifEventCallback.onCaptureResult(videoUri, thumbnailSize, mCamDevice));
        }

        @Override
        public void onError() {
            // AGIF errors always reach the client with error code 0, whatever the node reported.
            Optional.ofNullable(mAgifEventCallback).ifPresent(agifEventCallback ->
                    agifEventCallback.onError(0, mCamDevice));
        }

        @Override
        public void onProgress(int frameCount) {
            // Reports the node's own capture count, not the frameCount argument.
            Optional.ofNullable(mAgifEventCallback).ifPresent(agifEventCallback ->
                    agifEventCallback.onProgress(mAgifNode.getCurrentCaptureCount(), mCamDevice));
        }

        @Override
        public void onThumbnail(ByteBuffer buffer, Size thumbnailSize) {
            // The AGIF thumbnail arrives as a raw JPEG ByteBuffer, so it is passed to the helper
            // with its format and size instead of being wrapped in an ImageBuffer.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback, buffer, ImageFormat.JPEG, thumbnailSize, mCamDevice);
        }
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long orientation, Rect rect) {
            // Takes one snapshot of mCamDevice and skips the event when it is null, so the check
            // and the use see the same device.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(
                        palmDetectionEventCallback -> palmDetectionEventCallback.onPalmDetection(orientation, rect, camDevice));
            }
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            // Node error codes are not forwarded, so the picture callback always gets 0.
            CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Maps encoder progress of 0 to 100 onto 90 to 100 of the overall picture progress
            // with integer division; for example, 55 becomes 5 + 90 = 95.
            CallbackHelper.PictureCallbackHelper.onProgress(AUTO_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer jpegBuffer, int format, Size thumbnailSize) {
            // Wraps the encoded thumbnail with timestamp 0 and no capture result, giving the width
            // and height as the stride values; a 320x240 thumbnail gets 320 and 240.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(jpegBuffer, new ImageInfo(thumbnailSize, format, 0L, null,
                            new ImageInfo.StrideInfo(thumbnailSize, thumbnailSize.getWidth(), thumbnailSize.getHeight()))), mCamDevice);
        }
    };

    private final SaivQRCodeNode.NodeCallback mQRCodeCallback = new SaivQRCodeNode.NodeCallback() {
        @Override
        public void onError(int error) {
            // Like the palm callback, takes one snapshot of the device and drops the QR error when
            // no device is attached.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mQRCodeDetectionEventCallback).ifPresent(
                        qrCodeDetectionEventCallback -> qrCodeDetectionEventCallback.onError(error, camDevice));
            }
        }

        @Override
        public void onQRCodeDetected(String data, int[] position) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mQRCodeDetectionEventCallback).ifPresent(
                        qrCodeDetectionEventCallback -> qrCodeDetectionEventCallback.onQRCodeDetected(data, position, camDevice));
            }
        }
    };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int sceneType, long[] sceneInfo) {
            // Passes the current mCamDevice straight through, even when it is null, as long as a
            // scene detection callback is registered.
            Optional.ofNullable(mSceneDetectionEventCallback).ifPresent(
                    sceneDetectionEventCallback -> sceneDetectionEventCallback.onSceneDetectionEvent(sceneType, sceneInfo, mCamDevice));
        }
    };

    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Uses the same 90 to 100 progress mapping as the JPEG node callback, so a picture
            // encoded by either node shows the same final progress range.
            CallbackHelper.PictureCallbackHelper.onProgress(AUTO_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnailBuffer, int format, Size thumbnailSize) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(AUTO_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnailBuffer, new ImageInfo(thumbnailSize, format, 0L, null,
                            new ImageInfo.StrideInfo(thumbnailSize, thumbnailSize.getWidth(), thumbnailSize.getHeight()))), mCamDevice);
        }
    };

    private final WaterMarkNode.NodeCallback mWaterMarkCallback = new WaterMarkNode.NodeCallback() {
        @Override
        public void onError() {
            // A watermark failure reaches the picture callback as error 0, just like encoder
            // errors.
            CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    /* ****************************************************************
     *                   Result from each Node for Picture
     *****************************************************************/
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback =
            (imgBuff, tag) -> {
                // Gets the encoded picture from the HEIF node's output port, which is the end of
                // the watermark, JPEG and HEIF chain, and forwards it to the client.
                CLog.v(AUTO_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + imgBuff);
                sendPictureData(AUTO_PHOTO_TAG, mPictureCallback, imgBuff, tag);
            };

    public AutoPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        // Preview frames and uncompressed pictures use YUV_420_888 and compressed pictures use
        // JPEG for all three picture streams; these formats decide which branch onPictureTaken
        // takes.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            // When the preview flag is off, the frame is dropped with no callback at all, so the
            // client sees no preview frames during that time.
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // Runs the background detection chain before the client gets the frame, so
                    // both see the same buffer while the lock is held.
                    mAutoBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(AUTO_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraOutput, CamCapability resultCamCapability, boolean hasThumbnailImage) {
                CLog.i(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // The picture lock keeps releaseMaker from nulling the nodes while this picture is
                // being routed.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.YUV_420_888:
                                // Sets up compression for the next YUV frame from its own stride
                                // info and the result capability, so the JPEG node can read padded
                                // rows; thumbnail embedding is on.
                                JpegNodeBase.CompressConfiguration compressConfig = new JpegNodeBase.CompressConfiguration();
                                compressConfig.compressType = 0;
                                compressConfig.camCapability = resultCamCapability;
                                compressConfig.addThumbnail = true;
                                compressConfig.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                compressConfig.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(compressConfig);

                                // Feeding the watermark node starts the chain; when it finishes,
                                // the encoded result comes back through mEncodeResultCallback and
                                // not here.
                                Node.set(mWaterMarkNode.INPUTPORT_PICTURE, pictureData);
                                break;

                            case ImageFormat.JPEG:
                                // When the device did not attach a thumbnail, one is derived from
                                // the JPEG itself before the picture is delivered.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(AUTO_PHOTO_TAG, mPictureCallback, pictureData,
                                        extraOutput, mCamDevice);
                                break;

                            default:
                                // Unsupported formats are only logged: no picture or error
                                // callback is sent, but the frame is still passed to the
                                // intelligent guide node below.
                                CLog.e(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                        }
                        // Every picture handled under the lock, whatever its format, is also
                        // passed to the intelligent guide node.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    // Unlike preview frames, a picture that arrives while processing is disabled
                    // is reported to the client as error 0.
                    CLog.e(AUTO_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(AUTO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(AUTO_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };

        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability resultCamCapability, boolean hasThumbnailImage) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                // The sequence id decides the burst type, so a frame without a capture result
                // cannot be routed and is dropped after logging.
                CaptureResult captureResult = pictureData.getImageInfo().getCaptureResult();
                if (captureResult != null) {
                    int sequenceId = pictureData.getImageInfo().getCaptureResult().getSequenceId();
                    // AGIF frames go to the AGIF node under the picture lock, while normal burst
                    // frames are delivered directly as JPEG without taking it.
                    if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                        /* for agif */
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                Node.set(mAgifNode.INPUTPORT_PICTURE, pictureData);
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                        }
                    } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)){
                        /* for normal burst */
                        if (!hasThumbnailImage) {
                            sendJpegThumbnail(pictureData);
                        }
                        CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(AUTO_PHOTO_TAG, mBurstPictureCallback, pictureData, mCamDevice);
                    }
                } else {
                    CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - captureResult is null");
                }
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", sequenceId);

                // The completion event goes to the AGIF or the burst callback, depending on the
                // tag the start method stored for this id.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback).ifPresent(
                            agifEventCallback -> agifEventCallback.onAgifBurstPictureCompleted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)){
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(AUTO_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
                // Removes the tag after the completion callback, so every other burst callback for
                // this id that arrives later is ignored.
                mBurstSequenceIdMap.remove(sequenceId);
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", sequenceId);

                // Reports the burst start to the callback that matches the stored tag. An id that
                // has no tag yet, because the start method has not stored it, gets no event.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback).ifPresent(
                            agifEventCallback -> agifEventCallback.onAgifBurstPictureStarted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)){
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(AUTO_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestError(CaptureFailure failure) {
                // Burst request errors are only logged; no client callback is notified.
                CLog.e(AUTO_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", failure.getSequenceId());
            }
        };
    }

    @Override
    public synchronized int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, Uri resultUri, int burstFps) throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "startAgifBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);

        // Fails before any node or request work when the device session is not connected.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        final CamCapability camCapability = mCamDevice.getCamCapability();

        // Prefers the running physical camera id and falls back to the logical camera id;
        // Integer.parseInt throws NumberFormatException when the id is not numeric.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(resultUri, "resultUri");

        // Passes the frame interval in milliseconds, found by integer division, so 15 fps gives
        // 1000/15 = 66. burstFps has already been checked to be positive, so it cannot divide by
        // zero. A false return means an AGIF capture is still running.
        if(!mAgifNode.prepareTakePicture(resultUri, 1000/burstFps)) {
            throw new InvalidOperationException("Agif is capturing");
        }

        final CamDeviceRequestOptions.Builder autoRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        autoRequestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        autoRequestOptionsBuilder.setPreview(true);
        // AGIF frames are requested uncompressed because the AGIF node builds its own output from
        // them; no thumbnail stream is requested.
        autoRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);
        int sequenceId = super.startBurstPictureRepeatingInternal(autoRequestOptionsBuilder.build());
        // Tagged only after the burst request has been submitted. A burst callback for this id
        // that comes before this line finds no tag and is skipped.
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.AGIF);
        return sequenceId;
    }

    @Override
    public synchronized int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, int burstFps) throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "startBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        final CamCapability camCapability = mCamDevice.getCamCapability();

        // Same physical id choice as the AGIF path, repeated here because either start method may
        // run first.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");

        final CamDeviceRequestOptions.Builder autoRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        autoRequestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        autoRequestOptionsBuilder.setPreview(true);
        autoRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
        // A thumbnail stream is requested only when the client has configured a thumbnail size.
        autoRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);

        int sequenceId = super.startBurstPictureRepeatingInternal(autoRequestOptionsBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.NORMAL);
        return sequenceId;
    }

    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.v(AUTO_PHOTO_TAG, "stopAgifBurstPictureRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        // Stops the AGIF node before stopping the device burst, so it takes no more frames.
        // stopBurstPictureRepeatingInternal stops whatever burst is running, whatever its tag.
        mAgifNode.stopPicture();
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(AUTO_PHOTO_TAG, "stopBurstPictureRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(AUTO_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Unlike the burst paths, this reads the capability twice; both reads give the same
        // device's capability.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        final CamDeviceRequestOptions.Builder autoRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();

        final CamCapability camCapability = mCamDevice.getCamCapability();
        // All dynamic shot keys and the physical id are set only when the device reports dynamic
        // shot info. Without it, the preview target flag is also left at the builder's default.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            autoRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether a preview target joins the still capture depends on the dynamic shot extra
            // info.
            autoRequestOptionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // With HEIF encoding or an active watermark, the YUV frame goes through the watermark,
        // JPEG and HEIF node chain in onPictureTaken. Otherwise the device's own JPEG is delivered
        // directly.
        if (mPictureEncodeFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF || mWaterMarkNode.isActivated()) {
            // uncompressed picture is requested when no encode format is set or a watermark has to be applied
            autoRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            autoRequestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
            // As with normal burst, a thumbnail stream is added only when a thumbnail size is
            // configured.
            autoRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            // Device failures reach the caller as InvalidOperationException with the original as
            // the cause.
            mCamDevice.takePicture(autoRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException( "takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        // Each preview node gets the result only when it exists and is activated, so calls before
        // initializeMaker or after releaseMaker do nothing.
        Optional.ofNullable(mIntelligentGuideNode).filter(Node::isActivated).ifPresent(
                intelligentGuideNode -> intelligentGuideNode.setLatestRepeatingCaptureResult(result));
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated).ifPresent(
                sceneDetectionNode -> sceneDetectionNode.onRepeatingCaptureResult(result, !mIsIPPCapturing));
        Optional.ofNullable(mSaivQRCodeNode).filter(Node::isActivated).ifPresent(
                saivQRCodeNode -> saivQRCodeNode.enablePreviewDetection(!mIsIPPCapturing));
    }

    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);

        // Adds the watermark bitmap to the processing sequence only when the watermark is on and
        // an image has been set; otherwise the bundle has no watermark entry.
        if (mWaterMarkNode.isActivated() && mWaterMarkNode.getWaterMarkImage() != null) {
            sequence.set(ExtraBundle.WATERMARK_DATA_BITMAP, Bitmap.createBitmap(mWaterMarkNode.getWaterMarkImage()));
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // Built once and cached: the parent's keys come first, followed by this maker's twelve
        // keys. With 5 parent keys the array holds 17 entries, and the own keys sit at indexes 5
        // to 16.
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] privateKeys = new MakerPrivateKey[] {
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    MakerPrivateKey.ENABLE_WATERMARK,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.QR_CODE_DETECTION_INTERVAL,
                    MakerPrivateKey.QR_CODE_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
                    MakerPrivateKey.SUPPORTED_SCENE_MODE,
                    MakerPrivateKey.WATERMARK_IMAGE,
                    MakerPrivateKey.WATERMARK_PADDING_POSITION
            };
            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + privateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(privateKeys, 0, mAvailableMakerPrivateKeys, parentsPrivateKeys.length, privateKeys.length);
        }
        return mAvailableMakerPrivateKeys;
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        // Keys the parent supports are passed on to it; every other key must have a getter in the
        // execution map.
        if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            try {
                // A key with no map entry makes requireNonNull throw, and a getter can fail on a
                // released node; the catch turns both into UnsupportedOperationException.
                return (T) Objects.requireNonNull(mAutoPhotoGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
            } catch (Exception e) {
                throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                        privateKey.toString(), this.getClass().getSimpleName()));
            }
        }
        return super.getPrivateSettingInternal(privateKey);
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // The parent always applies the key first; its sequence id is returned unless a case below
        // replaces it with the result of applyRepeatingKey.
        int requestSequenceId = super.setPrivateSettingInternal(privateKey, value);

        try {
            switch (privateKey.getID()) {
                case DEVICE_ORIENTATION:
                    mSceneDetectionNode.setDeviceOrientation((Integer) value);
                    mIntelligentGuideNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    break;

                case ENABLE_PALM_DETECTION:
                    // Enabling palm detection sets the node mode and then turns on the matching
                    // repeating request key, so preview results start reaching the node.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    requestSequenceId = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;

                case ENABLE_QR_CODE_DETECTION:
                    if ((Boolean) value) {
                        // The QR node is initialized or deinitialized before the repeating key
                        // changes, so it is ready before detection frames arrive.
                        mSaivQRCodeNode.initialize(true);
                    } else {
                        mSaivQRCodeNode.deinitialize();
                    }
                    requestSequenceId = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION, (Boolean) value);
                    break;

                case ENABLE_WATERMARK:
                    if ((Boolean) value) {
                        mWaterMarkNode.initialize(true);
                    } else {
                        mWaterMarkNode.deinitialize();
                    }
                    break;

                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;

                case PALM_DETECTION_MODE:
                    // The node's return value, not the requested mode, decides whether the
                    // repeating palm key stays on.
                    boolean repeatingEnable = mDmcPalmNode.setMode((Integer) value);
                    requestSequenceId = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;

                case QR_CODE_DETECTION_INTERVAL:
                    mSaivQRCodeNode.setInterval((Long) value);
                    break;

                case QR_CODE_DETECTION_MODE:
                    mSaivQRCodeNode.setQRDetectionMode((Integer) value);
                    break;

                case SCENE_DETECTION_MODE:
                    // Any positive mode turns scene detection on, and zero or a negative value
                    // turns it off.
                    boolean enableSceneDetection = ((Integer) value) > 0;
                    if (enableSceneDetection) {
                        // An active node running a different mode is deinitialized first so that
                        // the initialize call below starts with the new mode; for example,
                        // switching from mode 1 to 2 gives deinitialize, set 2, initialize.
                        if (mSceneDetectionNode.isActivated() && !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                            mSceneDetectionNode.deinitialize();
                        }
                    }
                    CLog.i(AUTO_PHOTO_TAG, "SCENE_DETECTION_MODE : mode = %d, enable = %b", value, enableSceneDetection);
                    mSceneDetectionNode.setSceneDetectMode((Integer) value);
                    if (enableSceneDetection) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }
                    requestSequenceId = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, enableSceneDetection);
                    break;

                case WATERMARK_IMAGE:
                    mWaterMarkNode.setWaterMarkImage((Bitmap) value);
                    break;

                case WATERMARK_PADDING_POSITION:
                    mWaterMarkNode.setPaddingPosition((Point) value);
                    break;

                default:
                    // Keys the parent handles need nothing here; any other key throws. That
                    // exception is not one of the types caught below, so it reaches the caller.
                    if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
                        break;
                    }
                    throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                            privateKey.toString(), this.getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException e) {
            // Node state errors and value type mismatches are only logged, and the sequence id
            // gathered so far is still returned.
            CLog.w(AUTO_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            // Failures from applyRepeatingKey are rethrown as InvalidOperationException.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return requestSequenceId;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(AUTO_PHOTO_TAG, "initializeMaker E");

        // Takes the preview lock and then the picture lock, the same order as releaseMaker, so
        // neither callback path sees nodes that are only half built.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            final CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);

                // Both encoders are created and chained whatever the format; only the node that
                // matches the encode format gets true as its first initialize argument.
                if (mPictureEncodeFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }

                mWaterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(camCapability), mWaterMarkCallback);
                // Builds the picture chain watermark, JPEG, HEIF; the HEIF output then feeds
                // mEncodeResultCallback.
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The AGIF frame size is the size nearest the first compressed picture size with its
            // width fixed at 640.
            mAgifNode = new AgifNode(ImageUtils.getNearestSizeWithFixedWidth(mFirstCompPicCbImgSizeConfig.getSize(), 640), 30, mAgifNodeCallback, mContext);
            mAgifNode.initialize(true);

            mSaivQRCodeNode = new SaivQRCodeNode(mMainPreviewCbSize, mQRCodeCallback);

            Integer sensorStreamType = null;
            // The stream type is read only when sensor crop is supported; otherwise null is passed
            // when the active array size is looked up.
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorStreamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }
            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class, new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize,
                    camCapability.getSensorInfoActiveArraySize(sensorStreamType), camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mContext), mSceneDetectionCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);

            // Background preview order is QR code, scene detection, intelligent guide, then palm;
            // mIntelligentGuideNode is an inherited field.
            NodeChain<ImageBuffer, Void> autoBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(1, Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            autoBgPrevNodeChain.addNode(mSaivQRCodeNode, SaivQRCodeNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBgPrevNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBgPrevNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            // The executor must exist before the preview lock is released, because the preview
            // callback calls it without checking for null.
            mAutoBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(autoBgPrevNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(AUTO_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(AUTO_PHOTO_TAG, "releaseMaker");

        // Uses the same lock order as initializeMaker. Releasing the picture nodes under the
        // picture lock keeps onPictureTaken from using a released node.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mAgifNode != null) {
                    mAgifNode.release();
                    mAgifNode = null;
                }
                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mWaterMarkNode != null) {
                    mWaterMarkNode.release();
                    mWaterMarkNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The executor is released here; the preview nodes below are only set to null.
            if (mAutoBgNodeChainExecutor != null) {
                mAutoBgNodeChainExecutor.release();
                mAutoBgNodeChainExecutor = null;
            }
            mDmcPalmNode = null;
            mSaivQRCodeNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // This index and the tag below identify the auto maker to the base class.
        return MAKER_INDEX_AUTO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return AUTO_PHOTO_TAG;
    }
}
