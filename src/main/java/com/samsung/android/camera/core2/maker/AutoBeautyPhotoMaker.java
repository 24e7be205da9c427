/*
 * Runs an auto-mode photo pipeline with beauty processing for both preview and still capture. On
 * preview, each frame first goes to a background chain of detector nodes, then through a beauty
 * and star-effect chain whose output becomes the produced preview frame. On capture, uncompressed
 * frames pass through beauty, star effect, smart scan, watermark, JPEG and HEIF nodes, and the
 * encoded result goes to the picture callback; compressed JPEG frames go to that callback
 * directly. The node fields exist only between initializeMaker and releaseMaker, which build and
 * tear them down while holding the preview lock and then the picture lock. Burst captures are
 * tagged by sequence id as NORMAL or AGIF so that later device callbacks know where each frame
 * belongs.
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
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PrivateMetadata;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SuperNightRawStreamConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.AgifNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.PolarrCompositionGuideNode;
import com.samsung.android.camera.core2.node.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.SrcbDistanceMeasureNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase;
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

/**
 * Extends ProcessingPhotoMakerBase and relies on its locks, callbacks, repeating-mode manager and
 * intelligent guide node; the constructor only fixes formats and device callbacks, so every node
 * is null until initializeMaker runs.
 */
class AutoBeautyPhotoMaker extends ProcessingPhotoMakerBase {

    /**
     * One tag shared by every log line and every CallbackHelper call in this maker.
     */
    private static final CLog.Tag AUTO_BEAUTY_PHOTO_TAG = new CLog.Tag(
            AutoBeautyPhotoMaker.class.getSimpleName());

    private AgifNode mAgifNode;
    private BeautyNodeBase mBeautyNode;
    private PolarrCompositionGuideNode mCompositionGuideNode;
    private DmcPalmNode mDmcPalmNode;
    private SecHeifNode mHeifNode;
    private JpegNodeBase mJpegNode;
    /**
     * Preview chain built in initializeMaker from the preview ports of the beauty node and then
     * the star-effect node; the main preview callback runs it on every frame while holding the
     * preview lock.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    private SaivQRCodeNode mSaivQRCodeNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private SmartScanNodeBase mSmartScanNode;
    private SrcbDistanceMeasureNode mSrcbDistanceMeasureNode;
    private StarEffectNodeBase mStarEffectNode;
    private WaterMarkNode mWaterMarkNode;

    /**
     * Wraps the background preview chain (QR code, scene detection, intelligent guide, composition
     * guide, smart scan, palm, distance measure) and is fed each preview frame before the
     * foreground chain runs.
     */
    private MakerUtils.BackgroundNodeChainExecutor mAutoBeautyBgNodeChainExecutor;

    /**
     * Getter table used by getPrivateSettingInternal: each ID maps to a lambda that reads the
     * current node field when called, not when the map is built. If a lambda runs while its node
     * is null, before initializeMaker or after releaseMaker, the resulting exception is turned
     * into UnsupportedOperationException by the caller.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mAutoBeautyPhotoGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {{
        put(MakerPrivateKey.ID.BEAUTY_BRIGHTEN_LEVEL, () -> mBeautyNode.getSkinBrightLevel());
        put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, () -> mBeautyNode.getBeautyEffectIgnore());
        put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, () -> mBeautyNode.getEyeEnlargementLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_COLOR_LEVEL, () -> mBeautyNode.getFaceColorLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, () -> mBeautyNode.getRelightDirection());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, () -> mBeautyNode.getRelightLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_AUTO_SUPPORT, () -> mBeautyNode.getReshapeAutoSupport());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_CHEEK_LEVEL, () -> mBeautyNode.getReshapeCheekLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_CHIN_LEVEL, () -> mBeautyNode.getReshapeChinLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_EYE_LEVEL, () -> mBeautyNode.getReshapeEyeLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_LIP_LEVEL, () -> mBeautyNode.getReshapeLipLevel());
        put(MakerPrivateKey.ID.BEAUTY_RESHAPE_NOSE_LEVEL, () -> mBeautyNode.getReshapeNoseLevel());
        put(MakerPrivateKey.ID.BEAUTY_SELFIE_TONE_MODE, () -> mBeautyNode.getSelfieToneMode());
        put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
        put(MakerPrivateKey.ID.BEAUTY_SMOOTHNESS_LEVEL, () -> mBeautyNode.getBeautySmoothnessLevel());
        put(MakerPrivateKey.ID.COMPOSITION_GUIDE_MODE, () -> mCompositionGuideNode.getEngineMode());
        put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
        put(MakerPrivateKey.ID.DISTANCE_MEASURE_INTERVAL, () -> mSrcbDistanceMeasureNode.getInterval());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
        put(MakerPrivateKey.ID.ENABLE_DISTANCE_MEASURE, () -> mSrcbDistanceMeasureNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_QR_CODE_DETECTION, () -> mSaivQRCodeNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
        put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
        put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
        put(MakerPrivateKey.ID.ENABLE_WATERMARK, () -> mWaterMarkNode.isActivated());
        // The only entry that reads a maker field rather than a node; it returns the last mode
        // accepted by the LABS_CAPTURE_MODE setter.
        put(MakerPrivateKey.ID.LABS_CAPTURE_MODE, () -> mLabsCaptureMode);
        put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
        put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
        put(MakerPrivateKey.ID.QR_CODE_DETECTION_INTERVAL, () -> mSaivQRCodeNode.getInterval());
        put(MakerPrivateKey.ID.QR_CODE_DETECTION_MODE, () -> mSaivQRCodeNode.getQRDetectionMode());
        put(MakerPrivateKey.ID.SCENE_DETECTION_MODE, () -> mSceneDetectionNode.getSceneDetectMode());
        put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());
        put(MakerPrivateKey.ID.SMART_SCAN_CORNER, () -> mSmartScanNode.getCorners());
        put(MakerPrivateKey.ID.SMART_SCAN_INTERVAL, () -> mSmartScanNode.getInterval());
        put(MakerPrivateKey.ID.SUPPORTED_SCENE_MODE, () -> mSceneDetectionNode.getSupportedSceneMode());
        put(MakerPrivateKey.ID.WATERMARK_IMAGE, () -> mWaterMarkNode.getWaterMarkImage());
        put(MakerPrivateKey.ID.WATERMARK_PADDING_POSITION, () -> mWaterMarkNode.getPaddingPosition());
    }};

    /**
     * Maps a burst sequence id to the kind of burst that started it; an entry is added when a
     * burst starts and removed in onBurstRequestRemoved. Device callbacks for an id with no entry
     * match neither branch and are dropped.
     */
    private Map<Integer, BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();

    /**
     * Starts at 0, so a LABS_CAPTURE_MODE write of 0 before any other value is treated as
     * unchanged and does nothing.
     */
    private Integer mLabsCaptureMode = 0;

    /**
     * True while a low-EV star-effect frame is held in mLowEvImage, waiting to be attached to the
     * next star-effect frame.
     */
    private boolean mLowImageCaptured = false;
    private DirectBuffer mLowEvImage;
    /**
     * Last preview brighten value reported by the beauty node (type 1 result); initializeSequence
     * copies it into every processing sequence.
     */
    private int mBeautyPreviewBrighten = 0;
    /**
     * Light count from the star-effect node; getDsExtraInfo adds its star-effect bit only while
     * this is above zero, and it is reset to 0 whenever the star-effect node is initialized or
     * deinitialized by LABS_CAPTURE_MODE.
     */
    private int mDetectedLightNum = 0;
    private enum BURST_MODE {NORMAL, AGIF, }

    /**
     * Forwards AGIF node events to mAgifEventCallback when one is set; thumbnails go through the
     * shared thumbnail callback instead.
     */
    private final AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onComplete(Uri uri, Size thumbnailSize) {
            Optional.ofNullable(mAgifEventCallback).ifPresent(callback -> callback.onCaptureResult(
                    uri,
                    thumbnailSize,
                    mCamDevice));
        }

        @Override
        public void onError() {
            // The AGIF node's error carries no code, so 0 is reported.
            Optional.ofNullable(mAgifEventCallback).ifPresent(callback -> callback.onError(0, mCamDevice));
        }

        @Override
        public void onProgress(int count) {
            // Reports the node's own current capture count rather than the count argument.
            Optional.ofNullable(mAgifEventCallback).ifPresent(callback -> callback.onProgress(
                    mAgifNode.getCurrentCaptureCount(),
                    mCamDevice));
        }

        @Override
        public void onThumbnail(ByteBuffer data, Size thumbnailSize) {
            // AGIF thumbnails are reported as JPEG data with the given size.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mThumbnailCallback,
                    data,
                    ImageFormat.JPEG,
                    thumbnailSize,
                    mCamDevice);
        }
    };

    /**
     * Beauty node events: errors become picture errors with code 0, software faces go to the face
     * event callback, and preview results update mBeautyPreviewBrighten.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mPictureCallback,
                    0,
                    mCamDevice);
        }

        // Relight data is not forwarded anywhere in this maker.
        @Override
        public void onRelightData(RelightTransformData[] relightTransformDataArray) {
        }

        @Override
        public void onSwFaceDetection(Face[] swFaceArray) {
            // Copies mCamDevice into a local so the null check and the callback use the same
            // reference even if the field changes in between.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mSwFaceDetectionEventCallback)
                        .ifPresent(c -> c.onSwFaceDetection(swFaceArray, camDevice));
            }
        }

        @Override
        public void onPreviewProcessResult(int type, Object data) {
            // type 1 carries the preview beauty brighten value
            if (type == 1) {
                // A null result resets the brighten value to 0; data of any other type than
                // Integer throws ClassCastException here.
                Integer result = (Integer)data;
                mBeautyPreviewBrighten = result != null ? result : 0;
            }
        }
    };

    /**
     * Palm rectangles are forwarded only while a device is attached.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mPalmDetectionEventCallback)
                        .ifPresent(c -> c.onPalmDetection(timestamp, rect, camDevice));
            }
        }
    };

    /**
     * Distance results are forwarded only while a device is attached.
     */
    private final SrcbDistanceMeasureNode.NodeCallback mDistanceMeasureNodeCallback = new SrcbDistanceMeasureNode.NodeCallback() {
        @Override
        public void onDistanceMeasureResult(long timestamp, boolean isLess) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mDistanceMeasureEventCallback)
                        .ifPresent(c -> c.onDistanceMeasureResult(timestamp, isLess, camDevice));
            }
        }
    };

    /**
     * Callbacks from the JPEG encoder node, which sits after the watermark node in the picture
     * chain.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mPictureCallback,
                    0,
                    mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Maps encoder progress onto the last tenth of the picture progress bar using integer
            // division, e.g. 0 becomes 90, 55 becomes 95 and 100 becomes 100.
            CallbackHelper.PictureCallbackHelper.onProgress(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mPictureCallback,
                    progress / 10 + 90,
                    mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer buffer, int pictureFormat, Size size) {
            // Wraps the raw thumbnail buffer with a row stride equal to the width, a height slice
            // equal to the height and timestamp 0, so the receiver sees an unpadded image.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mThumbnailCallback,
                    ImageBuffer.wrap(buffer, new ImageInfo(size, pictureFormat, 0L, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                    mCamDevice);
        }
    };

    /**
     * Packs the four suggestion values into a CompositionGuideInfo for the composition guide event
     * callback.
     */
    private final PolarrCompositionGuideNode.NodeCallback mCompositionGuideCallback = new PolarrCompositionGuideNode.NodeCallback() {
        @Override
        public void onSuggestion(float moveX, float moveY, float rotateBy, int resultState) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mCompositionGuideEventCallback)
                        .ifPresent(c -> c.onCompositionGuideEvent(
                                new MakerInterface.CompositionGuideEventCallback.CompositionGuideInfo(
                                        moveX, moveY, rotateBy, resultState), camDevice));
            }
        }
    };

    /**
     * QR errors and detections reach the QR callback only while a device is attached.
     */
    private final SaivQRCodeNode.NodeCallback mQRCodeCallback = new SaivQRCodeNode.NodeCallback() {
        @Override
        public void onError(int error) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mQRCodeDetectionEventCallback).ifPresent(c -> c.onError(error, camDevice));
            }
        }

        @Override
        public void onQRCodeDetected(String qrCode, int[] coordinate) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mQRCodeDetectionEventCallback).ifPresent(c -> c.onQRCodeDetected(qrCode, coordinate, camDevice));
            }
        }
    };

    /**
     * Forwards the detected scene mode and description to the scene detection event callback
     * whenever one is set.
     */
    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int mode, long[] sceneDescription) {
            Optional.ofNullable(mSceneDetectionEventCallback).ifPresent(c ->
                    c.onSceneDetectionEvent(
                            mode,
                            sceneDescription,
                            mCamDevice));
        }
    };

    /**
     * Mirrors the JPEG node callbacks for the HEIF encoder, which is the last node in the picture
     * chain.
     */
    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mPictureCallback,
                    0,
                    mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Same mapping as the JPEG encoder: e.g. 30 becomes 93.
            CallbackHelper.PictureCallbackHelper.onProgress(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mPictureCallback,
                    progress / 10 + 90,
                    mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer buffer, int pictureFormat, Size size) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mThumbnailCallback,
                    ImageBuffer.wrap(buffer, new ImageInfo(size, pictureFormat, 0L, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                    mCamDevice);
        }
    };

    /**
     * Smart scan results carry the text-detected flag and the corner array.
     */
    private final SmartScanNodeBase.NodeCallback mSmartScanCallback = new SmartScanNodeBase.NodeCallback() {
        @Override
        public void onSmartScanResult(boolean textDetected, float[] corners) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mSmartScanEventCallback)
                        .ifPresent(c -> c.onSmartScanResult(textDetected, corners, camDevice));
            }
        }
    };

    private final StarEffectNodeBase.NodeCallback mStarEffectCallback = new StarEffectNodeBase.NodeCallback() {
        @Override
        public void onLightDetected(int num) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "StarEffectCallback - onLightDetected %d, camDevice %s",
                        num, camDevice);
                // The count is stored before the event is sent, so getDsExtraInfo sees it for the
                // next capture result.
                mDetectedLightNum = num;
                mStarEffectEventCallback.onLightDetected(num, camDevice);
            }
        }
    };

    /**
     * Watermark failures surface as picture errors with code 0.
     */
    private final WaterMarkNode.NodeCallback mWaterMarkCallback = new WaterMarkNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(
                    AUTO_BEAUTY_PHOTO_TAG,
                    mPictureCallback,
                    0,
                    mCamDevice);
        }
    };

    /**
     * Attached to the HEIF node's output port. Because the JPEG node's output feeds the HEIF
     * input, every picture encoded by the chain leaves through this callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (data, extraBundle) -> {
        CLog.v(AUTO_BEAUTY_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
        sendPictureData(AUTO_BEAUTY_PHOTO_TAG, mPictureCallback, data, extraBundle);
    };

    /**
     * Compressed picture streams use JPEG, while uncompressed, preview and thumbnail streams use
     * YUV_420_888. The YUV frames are what the picture callback pushes into the beauty chain.
     */
    public AutoBeautyPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mSubPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = Boolean.FALSE;

        // Runs only if the preview lock's flag is enabled; otherwise the frame is dropped without
        // any callback. The order is: background detectors, the beauty preview chain whose output
        // becomes the produced preview frame, the extra preview frame, and finally the app preview
        // callback. The finally block releases the lock even if a node throws.
        mCamDeviceMainPreviewCallback = (previewBundle, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mAutoBeautyBgNodeChainExecutor.execute(previewBundle, new ExtraBundle());
                    producePreviewFrame(mPreviewNodeChain.process(previewBundle));
                    produceExtraPreviewFrame(previewBundle);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(
                            AUTO_BEAUTY_PHOTO_TAG,
                            mMainPreviewCallback,
                            previewBundle,
                            mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Routes still captures by format. YUV frames go into the beauty chain and JPEG frames go
        // straight to the app, and both also go to the intelligent guide node.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(
                        AUTO_BEAUTY_PHOTO_TAG,
                        mPictureCallback,
                        failure.getReason(),
                        mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - " +
                        "sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                                       CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData " +
                        "%s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                // A false result means picture processing is disabled, and the capture is reported
                // as an error with code 0 instead of being processed.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.YUV_420_888:
                                CaptureResult captureResult = imageInfo.getCaptureResult();
                                // Low-EV pairing applies only when the capability exposes dynamic
                                // shot info and the frame's extra info asks for star effect. A
                                // missing extra-info value counts as 0.
                                if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                                    int dynamicShotExtraInfo = Optional.ofNullable(
                                            SemCaptureResult.get(
                                                    captureResult,
                                                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                                    if (PublicMetadata.getDsExtraInfoNeedStarEffect(dynamicShotExtraInfo)) {
                                        // keep the low EV frame and attach it to the next picture
                                        if (mStarEffectNode.isInitialized() && !mLowImageCaptured) {
                                            // Copies the whole frame from position 0 into a new
                                            // direct buffer. The return skips encoding and the
                                            // intelligent guide for this first frame, while the
                                            // finally block still unlocks. For example, with star
                                            // effect initialized, frame one is stored here and
                                            // frame two takes the branch below.
                                            mLowEvImage = DirectBuffer.allocate(pictureData.capacity());
                                            pictureData.rewind();
                                            pictureData.get(mLowEvImage);
                                            mLowImageCaptured = true;
                                            return;
                                        } else if (mLowImageCaptured && mLowEvImage != null) {
                                            mLowImageCaptured = false;
                                            extraBundle.put(ExtraBundle.MULTI_PICTURE_DATA_EXTRA_IMAGE, mLowEvImage);
                                        }
                                    }
                                }

                                // The encoder is configured per picture with compress type 0 and a
                                // thumbnail, and it takes row stride and height slice from this
                                // image's stride info. It must be set before the frame enters the
                                // chain that ends at the JPEG node.
                                JpegNodeBase.CompressConfiguration jpegConfiguration =
                                        new JpegNodeBase.CompressConfiguration();
                                jpegConfiguration.compressType = 0;
                                jpegConfiguration.camCapability = camCapability;
                                jpegConfiguration.addThumbnail = true;
                                jpegConfiguration.rowStride =
                                        pictureData.getImageInfo().getStrideInfo().getRowStride();
                                jpegConfiguration.heightSlice =
                                        pictureData.getImageInfo().getStrideInfo().getHeightSlice();

                                mJpegNode.setCompressConfiguration(jpegConfiguration);

                                // Starts the picture chain: beauty, star effect, smart scan,
                                // watermark, JPEG, HEIF, then mEncodeResultCallback.
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                                // Drops the field reference once the frame has entered the chain;
                                // the extra bundle still holds the copy when it was attached
                                // above.
                                if (mLowEvImage != null) {
                                    mLowEvImage = null;
                                }
                                break;
                            case ImageFormat.JPEG:
                                // When the device supplied no thumbnail, one is generated from the
                                // JPEG before the picture is delivered.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(
                                        AUTO_BEAUTY_PHOTO_TAG,
                                        mPictureCallback,
                                        pictureData,
                                        extraBundle,
                                        mCamDevice);
                                break;
                            default:
                                // Other formats are only logged, yet they still reach the
                                // intelligent guide input below.
                                CLog.e(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                        }
                        // Runs for every format unless the star-effect branch returned early.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(AUTO_BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(
                            AUTO_BEAUTY_PHOTO_TAG,
                            mPictureCallback,
                            0,
                            mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(
                        AUTO_BEAUTY_PHOTO_TAG,
                        mPictureCallback,
                        timestamp,
                        mCamDevice);
            }
        };

        // Routes burst frames and burst lifecycle events using mBurstSequenceIdMap.
        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability,
                                            boolean hasThumbnailImage) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken - " +
                        "pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // The sequence id comes from the capture result, so a frame without one is logged
                // and dropped.
                CaptureResult captureResult = pictureData.getImageInfo().getCaptureResult();
                if (captureResult != null) {
                    int sequenceId = pictureData.getImageInfo().getCaptureResult().getSequenceId();
                    // AGIF frames go to the AGIF node under the picture lock. NORMAL frames get a
                    // thumbnail if needed and go to the burst callback. Ids missing from the map
                    // are ignored.
                    if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                Node.set(mAgifNode.INPUTPORT_PICTURE, pictureData);
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                        }
                    } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                        if (!hasThumbnailImage) {
                            sendJpegThumbnail(pictureData);
                        }

                        CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(
                                AUTO_BEAUTY_PHOTO_TAG,
                                mBurstPictureCallback,
                                pictureData,
                                mCamDevice);
                    }
                } else {
                    CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - captureResult is null");
                }
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", sequenceId);

                // The applied event is reported as AGIF burst started or as normal burst started,
                // depending on the tag.
                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback).ifPresent(callback -> callback.onAgifBurstPictureStarted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(
                            AUTO_BEAUTY_PHOTO_TAG,
                            mBurstPictureCallback,
                            sequenceId,
                            mCamDevice);
                }
            }

            @Override
            public void onBurstRequestError(CaptureFailure failure) {
                CLog.e(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", failure.getSequenceId());
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", sequenceId);

                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    // Completion is reported per burst kind, before the tag is removed.
                    Optional.ofNullable(mAgifEventCallback).ifPresent(callback -> callback.onAgifBurstPictureCompleted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(AUTO_BEAUTY_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }

                // Removing the tag after the completion event means any later frame with this id
                // matches neither branch.
                mBurstSequenceIdMap.remove(sequenceId);
            }
        };
    }

    /**
     * Fills up to three raw (RAW_SENSOR) picture stream configs for night capture. All three are
     * cleared first, so a device without both lite-night-in-auto and super-night support ends up
     * with no raw streams.
     */
    @Override
    protected void prepareRawPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        mFirstRawPicCbImgSizeConfig = null;
        mSecondRawPicCbImgSizeConfig = null;
        mThirdRawPicCbImgSizeConfig = null;
        mFirstRawPicCbImageFormat = 0;
        mSecondRawPicCbImageFormat = 0;
        mThirdRawPicCbImageFormat = 0;

        if (!camCapability.getSamsungFeatureSupportLiteNightInAutoMode() ||
                !camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
            return;
        }

        // Single-camera multi-raw devices get only the first raw config. It is the first listed
        // size no smaller than the first compressed size in both width and height. For example,
        // with a 4000x3000 JPEG, 4000x2250 is skipped and 4080x3060 is taken. If no size fits, the
        // first raw config stays null.
        if (camCapability.getSamsungFeatureSingleCamSupportMultiRawStream()) {
            // pick the first raw stream that is at least as large as the compressed picture
            for (SuperNightRawStreamConfig superNightRawStreamConfig :
                    camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()) {
                Size rawSize = superNightRawStreamConfig.getSize();
                if (rawSize.getWidth() < mFirstCompPicCbImgSizeConfig.getSize().getWidth() ||
                        rawSize.getHeight() < mFirstCompPicCbImgSizeConfig.getSize().getHeight()) {
                    continue;
                }

                mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                        new Size(rawSize.getWidth(), rawSize.getHeight()),
                        Integer.toString(superNightRawStreamConfig.getDeviceId()), null);
                mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                break;
            }

            return;
        }

        // Otherwise, sizes are assigned in list order. The first size fills the first slot, the
        // next size that differs from it fills the second slot, and each later size that differs
        // from both is written into the third slot, so the last such size remains.
        for (SuperNightRawStreamConfig superNightRawStreamConfig :
                camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()) {
            Size rawSize = superNightRawStreamConfig.getSize();
            if (mFirstRawPicCbImgSizeConfig == null) {
                mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                        new Size(rawSize.getWidth(), rawSize.getHeight()),
                        Integer.toString(superNightRawStreamConfig.getDeviceId()), null);
                mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
            } else if (!Objects.equals(mFirstRawPicCbImgSizeConfig.getSize(), rawSize)) {
                if (mSecondRawPicCbImgSizeConfig == null) {
                    mSecondRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                            new Size(rawSize.getWidth(), rawSize.getHeight()),
                            Integer.toString(superNightRawStreamConfig.getDeviceId()), null);
                    mSecondRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                    // The option starts at 2 and the parsed physical id is ORed into the upper
                    // half. For example, id 3 gives 2 | (3 << 16) = 196610. The first raw slot
                    // receives no option here.
                    mSecondRawPicCbOption = 2;
                    // physical id goes into the upper 16 bits of the option
                    mSecondRawPicCbOption |=
                            Integer.parseInt(mSecondRawPicCbImgSizeConfig.getPhysicalId()) << 16;
                } else if (!Objects.equals(mSecondRawPicCbImgSizeConfig.getSize(), rawSize)) {
                    mThirdRawPicCbImgSizeConfig = new PicCbImgSizeConfig(
                            new Size(rawSize.getWidth(), rawSize.getHeight()),
                            Integer.toString(superNightRawStreamConfig.getDeviceId()), null);
                    mThirdRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                    mThirdRawPicCbOption = 2;
                    mThirdRawPicCbOption |=
                            Integer.parseInt(mThirdRawPicCbImgSizeConfig.getPhysicalId()) << 16;
                }
            }
        }
    }

    /**
     * The compressed and uncompressed first streams share the first compressed size, which must
     * already be set. The raw entry gets a null size when prepareRawPicCbConfig left no first raw
     * config.
     */
    @Override
    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        return new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mFirstCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(),
                        mFirstCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mFirstUnCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(),
                        mFirstUnCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mFirstRawPicCbImageFormat,
                        mFirstRawPicCbImgSizeConfig != null ? mFirstRawPicCbImgSizeConfig.getSize() : null,
                        mFirstRawPicCbOption,
                        null));
    }

    /**
     * Each second stream gets a null size when its size config is absent, and its format and
     * option are still passed through.
     */
    @Override
    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        return new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mSecondCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null,
                        mSecondCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mSecondUnCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null,
                        mSecondUnCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mSecondRawPicCbImageFormat,
                        mSecondRawPicCbImgSizeConfig != null ? mSecondRawPicCbImgSizeConfig.getSize() : null,
                        mSecondRawPicCbOption,
                        null));
    }

    /**
     * Same rule as the second config, applied to the third slot.
     */
    @Override
    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        return new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(
                        mThirdCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null,
                        mThirdCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mThirdUnCompPicCbImageFormat,
                        mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null,
                        mThirdUnCompPicCbOption,
                        null),
                new CamDevice.SessionConfig.ImageCbConfig(
                        mThirdRawPicCbImageFormat,
                        mThirdRawPicCbImgSizeConfig != null ? mThirdRawPicCbImgSizeConfig.getSize() : null,
                        mThirdRawPicCbOption,
                        null));
    }

    /**
     * Starts a repeating AGIF burst after checking that the session is connected. The capture
     * physical id is the running physical id, or the camera id when none is running. The AGIF node
     * receives a frame interval of 1000 / burstFps ms in integer division, e.g. 15 fps gives 66
     * ms. If the node refuses because it is already capturing, InvalidOperationException is thrown
     * before any request is sent.
     */
    @Override
    public synchronized int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, Uri resultUri, int burstFps) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "startAgifBurstPictureRepeating - %s burstFps %d " +
                        "runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, burstFps,
                mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(
                camCapability.getCameraId()));

        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(resultUri, "resultUri");
        if (!mAgifNode.prepareTakePicture(resultUri, 1000 / burstFps)) {
            throw new InvalidOperationException("Agif is capturing");
        }

        // AGIF bursts use capture hint 2 and request uncompressed pictures, so frames arrive in a
        // form the AGIF node takes directly. Normal bursts use hint 1 and compressed pictures.
        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        builder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        builder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        builder.setPreview(true);

        builder.setPictureRequestOption(
                getPicType(PictureDataInfo.PicFormat.UN_COMP),
                PictureDataInfo.PicFormat.UN_COMP,
                true);

        int sessionId = super.startBurstPictureRepeatingInternal(builder.build());
        // The returned sequence id is tagged AGIF before returning, so burst callbacks for it
        // route to the AGIF node.
        mBurstSequenceIdMap.put(sessionId, BURST_MODE.AGIF);
        return sessionId;
    }

    /**
     * Starts a normal compressed burst with the same session and physical-id checks as the AGIF
     * burst, but with no AGIF node involvement.
     */
    @Override
    public synchronized int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo,
                                                       int burstFps) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "startBurstPictureRepeating - %s burstFps %d " +
                        "runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, burstFps,
                mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(
                camCapability.getCameraId()));

        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        builder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        builder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        builder.setPreview(true);

        builder.setPictureRequestOption(
                getPicType(PictureDataInfo.PicFormat.COMP),
                PictureDataInfo.PicFormat.COMP,
                true);
        // A device thumbnail is requested only when a thumbnail size has been configured.
        builder.setThumbnail(mThumbnailCbImageSize != null);

        int sessionId = super.startBurstPictureRepeatingInternal(builder.build());
        // Tagged NORMAL so frames reach mBurstPictureCallback.
        mBurstSequenceIdMap.put(sessionId, BURST_MODE.NORMAL);
        return sessionId;
    }

    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "stopAgifBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // The AGIF node is stopped before the device burst is stopped.
        mAgifNode.stopPicture();
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(AUTO_BEAUTY_PHOTO_TAG, "stopBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        return super.stopBurstPictureRepeatingInternal();
    }

    /**
     * Sends one still capture, choosing between compressed output and uncompressed output that
     * goes through the node chain. Dynamic-shot keys and the capture physical id are set only when
     * the capability exposes dynamic shot info.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s " +
                "DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(
                mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            // High-resolution dynamic-shot modes replace the caller's condition and extra info
            // with the fixed hint 8 and extra info 0. Other modes pass dynamicShotInfo's values
            // through.
            if (PublicMetadata.isHighResolutionDsMode(dynamicShotInfo.getProcessingMode())) {
                int dsHint = 8;
                int dsExtraInfo = 0;
                CLog.i(AUTO_BEAUTY_PHOTO_TAG, "takePicture - single remosaic shot, so set " +
                        "dsHint(0x%d) dsExtraInfo(0x%d)", dsHint, dsExtraInfo);
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dsHint);
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dsExtraInfo);
            } else {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            }

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }

            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the preview target is included depends on the extra info from
            // dynamicShotInfo, not on the values written above.
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // An uncompressed picture is needed whenever the chain must alter it. That covers picture
        // beauty, HEIF output, an active watermark, or smart scan with text detected. Otherwise
        // the device encodes JPEG itself, which goes straight to the app.
        if (mBeautyNode.needPictureBeauty() || mPictureEncodeFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF ||
                mWaterMarkNode.isActivated() ||
                (mSmartScanNode.isActivated() && mSmartScanNode.isTextDetected())) {
            builder.setPictureRequestOption(
                    getPicType(PictureDataInfo.PicFormat.UN_COMP),
                    PictureDataInfo.PicFormat.UN_COMP,
                    true);
        } else {
            builder.setPictureRequestOption(
                    getPicType(PictureDataInfo.PicFormat.COMP),
                    PictureDataInfo.PicFormat.COMP,
                    true);
            builder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // A device failure is rethrown as InvalidOperationException with the original
            // exception as its cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Feeds each preview capture result to the nodes that use it. Every node is skipped while
     * null, and every node except beauty is also skipped while inactive.
     */
    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        if (mBeautyNode != null) {
            Integer lightCondition = SemCaptureResult.get(captureResult,
                    SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // Any light condition at or above the LOW constant switches the beauty node's LLS
                // property on.
                mBeautyNode.setLLSProperty(lightCondition >= SemCameraMetadata.CONTROL_LIGHT_CONDITION_LOW);
            }

            Integer beautyScene = SemCaptureResult.get(captureResult,
                    SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (beautyScene != null) {
                mBeautyNode.setSceneBvProperty(beautyScene);
            }

            int[] isoValues = SemCaptureResult.get(captureResult,
                    SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (isoValues != null) {
                // Only the first WDR sensitivity value is passed as the ISO property.
                mBeautyNode.setIsoProperty(isoValues[0]);
            }
        }

        Optional.ofNullable(mIntelligentGuideNode).filter(Node::isActivated).ifPresent(n ->
                n.setLatestRepeatingCaptureResult(captureResult));

        // Scene detection, smart scan and QR detection receive false while mIsIPPCapturing is set
        // and true otherwise.
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated).ifPresent(n ->
                n.onRepeatingCaptureResult(captureResult, !mIsIPPCapturing));

        Optional.ofNullable(mCompositionGuideNode).filter(Node::isActivated).ifPresent(n ->
                n.onPreviewCaptureResult(captureResult));

        Optional.ofNullable(mStarEffectNode).filter(Node::isActivated).ifPresent(n ->
                n.onPreviewCaptureResult(captureResult));

        Optional.ofNullable(mSrcbDistanceMeasureNode).filter(Node::isActivated).ifPresent(n ->
                n.setCaptureResult(captureResult));

        Optional.ofNullable(mSmartScanNode).filter(Node::isActivated).ifPresent(n ->
                n.enablePreviewScan(!mIsIPPCapturing));

        Optional.ofNullable(mSaivQRCodeNode).filter(Node::isActivated).ifPresent(n ->
                n.enablePreviewDetection(!mIsIPPCapturing));
    }

    /**
     * Adds this maker's values to each processing sequence after the base class fills it.
     */
    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);
        sequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, mBeautyPreviewBrighten);
        if (mWaterMarkNode.isActivated() && mWaterMarkNode.getWaterMarkImage() != null) {
            // A bitmap made from the current watermark image is attached only when the watermark
            // node is active and has an image.
            sequence.set(ExtraBundle.WATERMARK_DATA_BITMAP,
                    Bitmap.createBitmap(mWaterMarkNode.getWaterMarkImage()));
        }
        // Only post-process sequences whose extra info has bit 0x100000 set are told to keep the
        // original image.
        if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS &&
                (sequence.getExtraInfo() & 0x100000) != 0) {
            sequence.set(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, true);
        }
    }

    /**
     * Builds the key list once and caches it in mAvailableMakerPrivateKeys, with parent keys first
     * and this maker's keys after. COMPOSITION_GUIDE_COMMAND has a setter case but no getter
     * entry, so reading it throws UnsupportedOperationException.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (mAvailableMakerPrivateKeys == null) {
            final MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            final MakerPrivateKey[] childPrivateKeys = {
                    MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL,
                    MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                    MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL,
                    MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                    MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                    MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_AUTO_SUPPORT,
                    MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL,
                    MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL,
                    MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE,
                    MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL,
                    MakerPrivateKey.COMPOSITION_GUIDE_COMMAND,
                    MakerPrivateKey.COMPOSITION_GUIDE_MODE,
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.DISTANCE_MEASURE_INTERVAL,
                    MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    MakerPrivateKey.ENABLE_DISTANCE_MEASURE,
                    MakerPrivateKey.ENABLE_BEAUTY_STR,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    MakerPrivateKey.ENABLE_WATERMARK,
                    MakerPrivateKey.LABS_CAPTURE_MODE,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.QR_CODE_DETECTION_INTERVAL,
                    MakerPrivateKey.QR_CODE_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
                    MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    MakerPrivateKey.SMART_SCAN_CORNER,
                    MakerPrivateKey.SMART_SCAN_INTERVAL,
                    MakerPrivateKey.SUPPORTED_SCENE_MODE,
                    MakerPrivateKey.WATERMARK_IMAGE,
                    MakerPrivateKey.WATERMARK_PADDING_POSITION
            };
            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + childPrivateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(childPrivateKeys, 0, mAvailableMakerPrivateKeys, parentsPrivateKeys.length, childPrivateKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    /**
     * Adds two bits to the parent's dynamic-shot extra info. Bit 0x40000 is set when star effect
     * is active, at least one light has been detected, and the dynamic-shot mode of the condition
     * is 30. Bit 0x200000 is set when picture beauty is needed or the watermark is active. For
     * example, a parent value 0x1 with both bits set gives 0x240001.
     */
    @Override
    protected int getDsExtraInfo(CaptureResult captureResult) {
        int dsExtraInfo = super.getDsExtraInfo(captureResult);

        int dynamicShotCondition = Optional.ofNullable(SemCaptureResult.get(captureResult,
                SemCaptureResult.CONTROL_DYNAMIC_SHOT_CONDITION)).orElse(0);
        if (mStarEffectNode != null && mStarEffectNode.isActivated() &&
                mDetectedLightNum > 0 && Objects.equals(
                PublicMetadata.getDsMode(dynamicShotCondition), 30)) {
            dsExtraInfo |= 0x40000;
        }

        if ((mBeautyNode != null && mBeautyNode.needPictureBeauty()) ||
                (mWaterMarkNode != null && mWaterMarkNode.isActivated())) {
            dsExtraInfo |= 0x200000;
        }

        return dsExtraInfo;
    }

    /**
     * Parent keys are answered by the parent. Any other key is looked up in the getter map, where
     * a missing entry (via requireNonNull) or a failing getter both become
     * UnsupportedOperationException.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        T privateValue;
        try {
            privateValue = (T)Objects.requireNonNull(mAutoBeautyPhotoGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
        }
        return privateValue;
    }

    /**
     * Every key goes to the parent first, and its return value is kept unless a case below
     * replaces it with applyRepeatingKey's result. IllegalStateException and ClassCastException
     * are only logged, so a bad value type leaves earlier side effects in place and returns ret.
     * CamAccessException is wrapped in InvalidOperationException.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T val) {
        int ret = super.setPrivateSettingInternal(privateKey, val);
        try {
            switch (privateKey.getID()) {
                case BEAUTY_BRIGHTEN_LEVEL:
                    mBeautyNode.setSkinBrightLevel((Integer) val);
                    break;
                case BEAUTY_EFFECT_IGNORE:
                    mBeautyNode.setBeautyEffectIgnore((Boolean)val);
                    break;
                case BEAUTY_EYE_ENLARGE_LEVEL:
                    mBeautyNode.setEyeEnlargementLevel((Integer) val);
                    break;
                case BEAUTY_FACE_COLOR_LEVEL:
                    mBeautyNode.setFaceColorLevel((Integer) val);
                    break;
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) val);
                    break;
                case BEAUTY_RELIGHT_DIRECTION:
                    mBeautyNode.setRelightDirection((Point) val);
                    break;
                case BEAUTY_RELIGHT_LEVEL:
                    mBeautyNode.setRelightLevel((Integer) val);
                    break;
                case BEAUTY_RESHAPE_AUTO_SUPPORT:
                    mBeautyNode.setReshapeAutoSupport((Integer) val);
                    break;
                case BEAUTY_RESHAPE_CHEEK_LEVEL:
                    mBeautyNode.setReshapeCheekLevel((Integer) val);
                    break;
                case BEAUTY_RESHAPE_CHIN_LEVEL:
                    mBeautyNode.setReshapeChinLevel((Integer) val);
                    break;
                case BEAUTY_RESHAPE_EYE_LEVEL:
                    mBeautyNode.setReshapeEyeLevel((Integer) val);
                    break;
                case BEAUTY_RESHAPE_LIP_LEVEL:
                    mBeautyNode.setReshapeLipLevel((Integer) val);
                    break;
                case BEAUTY_RESHAPE_NOSE_LEVEL:
                    mBeautyNode.setReshapeNoseLevel((Integer) val);
                    break;
                case BEAUTY_SLIM_FACE_LEVEL:
                    mBeautyNode.setSlimFaceLevel((Integer) val);
                    break;
                case BEAUTY_SMOOTHNESS_LEVEL:
                    mBeautyNode.setBeautySmoothnessLevel((Integer) val);
                    break;
                case BEAUTY_SELFIE_TONE_MODE:
                    mBeautyNode.setSelfieToneMode((Integer) val);
                    break;
                // Command value 1 resets the engine and 2 asks it to check stability. Both are
                // ignored while the node is null or inactive, and other values are ignored as
                // well.
                case COMPOSITION_GUIDE_COMMAND:
                    PrivateMetadata.CompositionGuideCommand command = (PrivateMetadata.CompositionGuideCommand) val;
                    int value = command.getValue();
                    if (mCompositionGuideNode != null && mCompositionGuideNode.isActivated()) {
                        if (value == 1) {
                            mCompositionGuideNode.resetEngine();
                        } else if (value == 2) {
                            mCompositionGuideNode.checkStableToReset();
                        }
                    }
                    break;
                case COMPOSITION_GUIDE_MODE:
                    // Any mode value above -1 enables the guide. For example, -1 stores the mode,
                    // deinitializes the node and turns the repeating key off.
                    boolean enabled = ((PrivateMetadata.CompositionGuideMode)val).getValue() > -1;
                    mCompositionGuideNode.setEngineMode(((PrivateMetadata.CompositionGuideMode) val).getValue());

                    if (enabled) {
                        mCompositionGuideNode.initialize(true);
                    } else {
                        mCompositionGuideNode.deinitialize();
                    }

                    ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_COMPOSITION_GUIDE, enabled);
                    break;
                case DEVICE_ORIENTATION:
                    // The orientation is applied to six nodes in turn. An IllegalStateException
                    // from one node is caught below, so the nodes after it keep their old
                    // orientation.
                    mBeautyNode.setDeviceOrientation((Integer) val);
                    mSceneDetectionNode.setDeviceOrientation((Integer) val);
                    mIntelligentGuideNode.setDeviceOrientation((Integer) val);
                    mCompositionGuideNode.setDeviceOrientation((Integer) val);
                    mDmcPalmNode.setDeviceOrientation((Integer) val);
                    mSrcbDistanceMeasureNode.setDeviceOrientation((Integer) val);
                    break;
                case DISTANCE_MEASURE_INTERVAL:
                    mSrcbDistanceMeasureNode.setInterval((Long) val);
                    break;
                case ENABLE_BEAUTY_BYPASS:
                    mBeautyNode.setBeautyBypass((Boolean) val);
                    break;
                case ENABLE_DISTANCE_MEASURE:
                    // The node is initialized or deinitialized before the repeating key is
                    // updated, so the key never runs ahead of the node state.
                    if ((Boolean) val) {
                        mSrcbDistanceMeasureNode.initialize(true);
                    } else {
                        mSrcbDistanceMeasureNode.deinitialize();
                    }

                    ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_DISTANCE_MEASURE, (Boolean) val);
                    break;
                case ENABLE_BEAUTY_STR:
                    mBeautyNode.setBeautyStrEnable((Boolean) val);
                    break;
                case ENABLE_PALM_DETECTION:
                    if ((Boolean) val) {
                        // Enabling palm detection sets mode 2 and disabling sets mode 0, and the
                        // repeating key follows the boolean rather than setMode's result.
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }

                    ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) val);
                    break;
                case ENABLE_QR_CODE_DETECTION:
                    if ((Boolean) val) {
                        mSaivQRCodeNode.initialize(true);
                    } else {
                        mSaivQRCodeNode.deinitialize();
                    }

                    ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION, (Boolean) val);
                    break;
                case ENABLE_RELIGHT_BEAUTY:
                    mBeautyNode.setRelightEnabled((Boolean)val);
                    // The beauty node flag is set first, then the relight repeating key is
                    // switched to match.
                    ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (Boolean) val);
                    break;
                case ENABLE_SMART_BEAUTY:
                    mBeautyNode.setSmartBeautyEnable((Boolean)val);
                    break;
                case ENABLE_SW_FACE_DETECTION:
                    mBeautyNode.setFaceDetectionEnable((Boolean)val);
                    // The software face detection flag on the beauty node and its repeating key
                    // are updated together.
                    ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) val);
                    break;
                case ENABLE_WATERMARK:
                    // Only initialization changes here; the repeating key and ret are left as the
                    // parent set them.
                    if ((Boolean) val) {
                        mWaterMarkNode.initialize(true);
                    } else {
                        mWaterMarkNode.deinitialize();
                    }

                    break;
                case LABS_CAPTURE_MODE:
                    // Only a new mode changes anything; repeating the current mode leaves the
                    // nodes and ret untouched. Mode 0 turns star effect and smart scan off, 1
                    // turns star effect on and smart scan off, and 2 does the reverse. For
                    // example, going from 1 to 2 deinitializes star effect, zeroes the light
                    // count, initializes smart scan and enables the repeating key.
                    int captureMode = ((PrivateMetadata.LabsCaptureMode)val).getValue();
                    boolean needRepeatingKey = captureMode > 0;
                    if (!Objects.equals(captureMode, mLabsCaptureMode)) {
                        CLog.w(AUTO_BEAUTY_PHOTO_TAG, "LABS_CAPTURE_MODE : " + captureMode);

                        switch (captureMode) {
                            case 0: {
                                if (mStarEffectNode.isInitialized()) {
                                    mStarEffectNode.deinitialize();
                                    mDetectedLightNum = 0;
                                }

                                if (mSmartScanNode.isInitialized()) {
                                    mSmartScanNode.deinitialize();
                                }
                            } break;
                            case 1: {
                                mStarEffectNode.initialize(true);
                                mDetectedLightNum = 0;
                                if (mSmartScanNode.isInitialized()) {
                                    mSmartScanNode.deinitialize();
                                }
                            } break;
                            case 2: {
                                if (mStarEffectNode.isInitialized()) {
                                    mStarEffectNode.deinitialize();
                                    mDetectedLightNum = 0;
                                }
                                mSmartScanNode.initialize(true);
                            } break;
                            default:
                                // An unknown mode leaves the nodes as they are and turns the
                                // repeating key off, yet it is still stored as the current mode.
                                needRepeatingKey = false;
                        }

                        mLabsCaptureMode = captureMode;
                        ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LABS_CAPTURE_MODE, needRepeatingKey);
                    }

                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) val);
                    break;
                case PALM_DETECTION_MODE:
                    // setMode's boolean result decides whether the palm repeating key is on.
                    boolean isApplyRepeatingKey = mDmcPalmNode.setMode((Integer) val);
                    ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, isApplyRepeatingKey);
                    break;
                case QR_CODE_DETECTION_INTERVAL:
                    mSaivQRCodeNode.setInterval((Long) val);
                    break;
                case QR_CODE_DETECTION_MODE:
                    mSaivQRCodeNode.setQRDetectionMode((Integer) val);
                    break;
                case SCENE_DETECTION_MODE:
                    // A mode above 0 enables detection. When a different mode is requested while
                    // the node is active, the node is deinitialized first so the initialize call
                    // below starts with the new mode. For example, switching from active mode 1 to
                    // 2 gives deinitialize, set 2, then initialize.
                    boolean isSceneDetectionRepeatingEnabled = ((Integer) val) > 0;
                    if (isSceneDetectionRepeatingEnabled && mSceneDetectionNode.isActivated() && !Objects.equals(val, mSceneDetectionNode.getSceneDetectMode())) {
                        mSceneDetectionNode.deinitialize();
                    }
                    CLog.i(AUTO_BEAUTY_PHOTO_TAG, "SCENE_DETECTION_MODE : mode = %d, enable = %b", val, isSceneDetectionRepeatingEnabled);
                    mSceneDetectionNode.setSceneDetectMode((Integer) val);

                    if (isSceneDetectionRepeatingEnabled) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }
                    ret = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, isSceneDetectionRepeatingEnabled);
                    break;
                case SMART_BEAUTY_LEVEL:
                    mBeautyNode.setSmartBeautyLevel((Integer) val);
                    break;
                case SMART_SCAN_CORNER:
                    mSmartScanNode.setCorners((float[])val);
                    break;
                case SMART_SCAN_INTERVAL:
                    mSmartScanNode.setInterval((Long) val);
                    break;
                case WATERMARK_IMAGE:
                    mWaterMarkNode.setWaterMarkImage((Bitmap) val);
                    break;
                case WATERMARK_PADDING_POSITION:
                    mWaterMarkNode.setPaddingPosition((Point) val);
                    break;
                default:
                    // Keys the parent already handled fall through silently. Any other key throws
                    // UnsupportedOperationException, which is not among the exceptions caught
                    // below.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
                        throw new UnsupportedOperationException(
                                String.format(Locale.UK,
                                        "privateKey: %s is not supported in %s",
                                        privateKey.toString(),
                                        getClass().getSimpleName()));
                    }
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(AUTO_BEAUTY_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return ret;
    }

    /**
     * Builds all nodes after the parent initializes. The preview lock is taken and then the
     * picture lock, in the same order releaseMaker uses.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // The beauty node is created from the main preview size and capability and is the
                // first node in both the picture chain and the preview chain.
                mBeautyNode = NodeFactory.create(
                        BeautyNodeBase.class,
                        new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability),
                        mBeautyNodeCallback);
                mBeautyNode.initialize(true, true);
                mStarEffectNode = NodeFactory.create(
                        StarEffectNodeBase.class,
                        mMainPreviewCbSize,
                        mStarEffectCallback);
                mSmartScanNode = NodeFactory.create(
                        SmartScanNodeBase.class,
                        mMainPreviewCbSize,
                        mSmartScanCallback);
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);
                // The first initialize argument is true for whichever of the JPEG and HEIF nodes
                // matches mPictureEncodeFormat and false for the other. Both nodes stay connected
                // in the picture chain.
                if (mPictureEncodeFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }
                mWaterMarkNode = new WaterMarkNode(
                        new WaterMarkNode.WaterMarkInitParam(camCapability),
                        mWaterMarkCallback);

                // Wires the picture path in order: beauty, star effect, smart scan, watermark,
                // JPEG, HEIF. The final output goes to mEncodeResultCallback.
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mStarEffectNode.INPUTPORT_PICTURE);
                Node.connectPort(mStarEffectNode.OUTPUTPORT_PICTURE, mSmartScanNode.INPUTPORT_PICTURE);
                Node.connectPort(mSmartScanNode.OUTPUTPORT_PICTURE, mWaterMarkNode.INPUTPORT_PICTURE);
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);

                Node.setOutputPortDataCallback(
                        mHeifNode.OUTPUTPORT_PICTURE,
                        mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // Preview beauty is on by default, with the live-beauty repeating key and produced
            // preview frames enabled to match. These are set after the picture lock is released
            // but still under the preview lock.
            mBeautyNode.setPreviewBeautyEnable(true);
            mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);
            enableProducePreviewFrame(true);

            // Preview chain with key id 1 runs beauty, then star effect, on their preview ports.
            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1,
                    Node.PORT_TYPE_PREVIEW) {
            });
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mPreviewNodeChain.addNode(mStarEffectNode, StarEffectNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mAgifNode = new AgifNode(
                    ImageUtils.getNearestSizeWithFixedWidth(mFirstCompPicCbImgSizeConfig.getSize(), 640),
                    30, mAgifNodeCallback, mContext);
            mAgifNode.initialize(true);
            mSaivQRCodeNode = new SaivQRCodeNode(mMainPreviewCbSize, mQRCodeCallback);

            // The sensor stream type is read from the picture request builder only when sensor
            // crop is supported. Otherwise null is passed when the active array size is queried.
            Integer captureFrameProcessType = null;
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                captureFrameProcessType = SemCaptureRequest.get(
                        mPictureRequestBuilderMap,
                        mCamDevice.getId(),
                        SemCaptureRequest.SENSOR_STREAM_TYPE);
            }

            mSceneDetectionNode = NodeFactory.create(
                    SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize,
                            camCapability.getSensorInfoActiveArraySize(captureFrameProcessType),
                            camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(),
                            mContext),
                    mSceneDetectionCallback);
            mCompositionGuideNode = new PolarrCompositionGuideNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    camCapability.getSensorInfoActiveArraySize(captureFrameProcessType),
                    mCompositionGuideCallback, mContext);
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mPalmNodeCallback);
            mSrcbDistanceMeasureNode = new SrcbDistanceMeasureNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mDistanceMeasureNodeCallback);

            // Background chain with key id 2. Its node order is the order in which each preview
            // frame is offered to the detectors.
            NodeChain<ImageBuffer, Void> autoBeautyBgNodeChain = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(
                            2,
                            Node.PORT_TYPE_BACKGROUND_PREVIEW) {});
            autoBeautyBgNodeChain.addNode(mSaivQRCodeNode, SaivQRCodeNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBeautyBgNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBeautyBgNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBeautyBgNodeChain.addNode(mCompositionGuideNode, PolarrCompositionGuideNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBeautyBgNodeChain.addNode(mSmartScanNode, SmartScanNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBeautyBgNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            autoBeautyBgNodeChain.addNode(mSrcbDistanceMeasureNode, SrcbDistanceMeasureNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // The executor is created last, after every node it needs exists, because the preview
            // callback calls it as soon as the preview lock allows.
            mAutoBeautyBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(autoBeautyBgNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Tears down what initializeMaker built, after the parent's release. The locks are taken in
     * the same order as in initializeMaker, so no preview or picture callback can use a node while
     * it is being released.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(AUTO_BEAUTY_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // Picture-path nodes and the AGIF node are released and nulled while both locks
                // are held, and each is skipped when already null.
                if (mAgifNode != null) {
                    mAgifNode.release();
                    mAgifNode = null;
                }

                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }

                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }

                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }

                if (mSmartScanNode != null) {
                    mSmartScanNode.release();
                    mSmartScanNode = null;
                }

                if (mStarEffectNode != null) {
                    mStarEffectNode.release();
                    mStarEffectNode = null;
                }

                if (mWaterMarkNode != null) {
                    mWaterMarkNode.release();
                    mWaterMarkNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // Both chains are released after the picture lock is dropped but before the preview
            // lock is.
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }

            if (mAutoBeautyBgNodeChainExecutor != null) {
                mAutoBeautyBgNodeChainExecutor.release();
                mAutoBeautyBgNodeChainExecutor = null;
            }

            // These detector nodes are dropped here without a release call in this method.
            mCompositionGuideNode = null;
            mDmcPalmNode = null;
            mSaivQRCodeNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Identifies this maker as the auto maker.
        return MAKER_INDEX_AUTO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        // Lets the base class log with this maker's tag.
        return AUTO_BEAUTY_PHOTO_TAG;
    }
}
