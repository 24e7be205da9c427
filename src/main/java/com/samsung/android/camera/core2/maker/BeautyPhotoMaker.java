/*
 * Runs a beauty capture pipeline: it retouches camera preview frames and still pictures, and feeds
 * preview frames to a set of detectors. Each preview frame from the device callback goes to a
 * background chain (QR, face alignment, face landmark, palm, intelligent guide, scene detection)
 * and through a one-node Beauty chain whose output becomes the shown preview. Uncompressed YUV
 * stills flow Beauty → effect processor → selfie correction → watermark → JPEG → HEIF, and the
 * HEIF output port passes the encoded result to the picture callback; JPEG stills go straight to
 * that callback. Normal and animated-GIF bursts share the device burst path and are told apart by
 * a sequence-id map. Private settings are read through a key-to-getter map and written through a
 * switch; both need the nodes that initializeMaker creates under the preview lock and then the
 * picture lock, the same order releaseMaker uses.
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
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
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
import com.samsung.android.camera.core2.node.AgifNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SaivQRCodeNode;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.SecSelfieCorrectionNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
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
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BeautyPhotoMaker
 * contains Beauty Node(Preview/Picture) and the other Nodes it uses.
 */
class BeautyPhotoMaker extends ProcessingPhotoMakerBase {
    /**
     * Tag for this maker's log lines and callback-helper calls; getMakerTag returns it too.
     */
    private static final CLog.Tag BEAUTY_PHOTO_TAG = new CLog.Tag(BeautyPhotoMaker.class.getSimpleName());
    /**
     * Head of the still-picture chain and the only node of the preview chain. It is created in
     * initializeMaker and nulled in releaseMaker, so code that dereferences it without a null
     * check must run between those two calls.
     */
    private BeautyNodeBase mBeautyNode;
    /**
     * Palm detector in the background preview chain; ENABLE_PALM_DETECTION and PALM_DETECTION_MODE
     * both act on it through setMode.
     */
    private DmcPalmNode mDmcPalmNode;
    /**
     * Second node of the picture chain. While it is activated, takePicture asks for uncompressed
     * frames and YUV frames get JPEG compress format 42.
     */
    private SecEffectProcessorNode mEffectProcessorNode;
    /**
     * Face alignment detector in the background preview chain, switched by initialize/deinitialize
     * from ENABLE_FACE_ALIGNMENT.
     */
    private FaceAlignmentNodeBase mFaceAlignmentNode;
    /**
     * Face landmark detector in the background preview chain, switched by ENABLE_FACE_LANDMARK;
     * onPreviewResult gives it the latest repeating result while it is active.
     */
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    /**
     * Encoder after the watermark node. Its compress configuration is set again for each YUV
     * picture before the frame enters the chain.
     */
    private JpegNodeBase mJpegNode;
    /**
     * Last node of the picture chain, whose output port carries the final result in both encode
     * formats. initializeMaker passes true as its first initialize argument only when the encode
     * format is HEIF.
     */
    private SecHeifNode mHeifNode;
    /**
     * Receives only the burst frames whose sequence id is mapped to AGIF, and reports through
     * mAgifNodeCallback.
     */
    private AgifNode mAgifNode;
    /**
     * QR detector in the background preview chain. onPreviewResult turns its preview detection off
     * while an IPP capture runs.
     */
    private SaivQRCodeNode mSaivQRCodeNode;
    /**
     * Scene detector in the background preview chain. SCENE_DETECTION_MODE can re-initialize it
     * when the mode changes.
     */
    private SceneDetectionNodeBase mSceneDetectionNode;
    /**
     * Third picture-chain node; NodeFeature.ENABLE_SELFIE_CORRECTION decides whether face-shape
     * correction toggles this node or the effect processor.
     */
    private SecSelfieCorrectionNode mSelfieCorrectionNode;
    /**
     * Fourth picture-chain node. When it is active with an image set, each sequence gets the
     * watermark bitmap in initializeSequence.
     */
    private WaterMarkNode mWaterMarkNode;

    /**
     * Runs the background detector chain on each preview frame, at the main preview callback size.
     */
    private MakerUtils.BackgroundNodeChainExecutor mBeautyBgNodeChainExecutor;
    /**
     * Preview chain holding only the Beauty node. Its Image output is what producePreviewFrame
     * receives.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;

    /**
     * Key-to-getter table for getPrivateSettingInternal. Each lambda reads the node field when it
     * is called, so a value always comes from the current node, and a call made before
     * initializeMaker or after releaseMaker hits a null field. ENABLE_FACE_SHAPE_CORRECTION
     * reports the selfie correction node or the effect processor node, chosen by
     * NodeFeature.ENABLE_SELFIE_CORRECTION, the same choice the setter makes.
     */
    private final EnumMap<MakerPrivateKey.ID, Callable<Object>> mBeautyPhotoGetPrivateSettingExecutionMap =
            new EnumMap<MakerPrivateKey.ID, Callable<Object>>(MakerPrivateKey.ID.class) {
                {
                    //BeautyNode ->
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
                    put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, () -> mBeautyNode.getSlimFaceLevel());
                    put(MakerPrivateKey.ID.BEAUTY_SMOOTHNESS_LEVEL, () -> mBeautyNode.getBeautySmoothnessLevel());
                    put(MakerPrivateKey.ID.BEAUTY_SELFIE_TONE_MODE, () -> mBeautyNode.getSelfieToneMode());
                    put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
                    put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
                    put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
                    put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
                    put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
                    put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
                    put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());

                    //FaceAlignmentNode ->
                    put(MakerPrivateKey.ID.ENABLE_FACE_ALIGNMENT, () -> mFaceAlignmentNode.isActivated());
                    put(MakerPrivateKey.ID.FACE_ALIGNMENT_TYPE, () -> mFaceAlignmentNode.getFaceAlignmentType());

                    //FaceLandmarkNode ->
                    put(MakerPrivateKey.ID.ENABLE_FACE_LANDMARK, () -> mFaceLandmarkNode.isActivated());
                    put(MakerPrivateKey.ID.FACE_LANDMARK_MODE, () -> mFaceLandmarkNode.getFaceLandmarkMode());
                    put(MakerPrivateKey.ID.FACE_LANDMARK_TYPE, () -> mFaceLandmarkNode.getFaceLandmarkType());

                    //DmcPalm Node ->
                    put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
                    put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
                    put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());

                    //SaivQR Node ->
                    put(MakerPrivateKey.ID.ENABLE_QR_CODE_DETECTION, () -> mSaivQRCodeNode.isActivated());
                    put(MakerPrivateKey.ID.QR_CODE_DETECTION_MODE, () -> mSaivQRCodeNode.getQRDetectionMode());
                    put(MakerPrivateKey.ID.QR_CODE_DETECTION_INTERVAL, () -> mSaivQRCodeNode.getInterval());

                    //SceneDetection Node ->
                    put(MakerPrivateKey.ID.SCENE_DETECTION_MODE, () -> mSceneDetectionNode.getSceneDetectMode());
                    put(MakerPrivateKey.ID.SUPPORTED_SCENE_MODE, () -> mSceneDetectionNode.getSupportedSceneMode());

                    //Effect process node
                    put(MakerPrivateKey.ID.ENABLE_FACE_SHAPE_CORRECTION, () -> NodeFeature.ENABLE_SELFIE_CORRECTION
                            ? mSelfieCorrectionNode.isActivated() : mEffectProcessorNode.isActivated());

                    //Watermark Node
                    put(MakerPrivateKey.ID.ENABLE_WATERMARK, () -> mWaterMarkNode.isActivated());
                    put(MakerPrivateKey.ID.WATERMARK_IMAGE, () -> mWaterMarkNode.getWaterMarkImage());
                    put(MakerPrivateKey.ID.WATERMARK_PADDING_POSITION, () -> mWaterMarkNode.getPaddingPosition());
                }
            };

    /**
     * Sequence id → burst kind. The start methods add an entry after the device returns the id,
     * and onBurstRequestRemoved deletes it. Burst callbacks for ids that are absent are ignored.
     * It is a concurrent map because device callbacks read it while the synchronized start methods
     * write it.
     */
    private Map<Integer, BURST_MODE> mBurstSequenceIdMap = new ConcurrentHashMap<>();

    /**
     * Tells burst callbacks whether frames and start/stop events belong to an ordinary compressed
     * burst or to an animated-GIF capture.
     */
    private enum BURST_MODE {
        NORMAL,
        AGIF,
    }

    // NodeCallback for other Nodes <------------------------------------------------------------------
    private final AgifNode.NodeCallback mAgifNodeCallback = new AgifNode.NodeCallback() {
        @Override
        public void onComplete(Uri resultUri, Size imageSize) {
            Optional.ofNullable(mAgifEventCallback).ifPresent(c -> c.onCaptureResult(resultUri, imageSize, mCamDevice));
        }

        @Override
        public void onError() {
            // Reports error code 0 whatever the node's failure was.
            Optional.ofNullable(mAgifEventCallback).ifPresent(c -> c.onError(0, mCamDevice));
        }

        @Override
        public void onProgress(int progress) {
            // Sends the node's current capture count, read at callback time, as the progress
            // value.
            Optional.ofNullable(mAgifEventCallback).ifPresent(c -> c.onProgress(mAgifNode.getCurrentCaptureCount(), mCamDevice));
        }

        @Override
        public void onThumbnail(ByteBuffer jpegThumbnailData, Size thumbnailSize) {
            // The AGIF thumbnail is already JPEG data, so it is passed on with ImageFormat.JPEG
            // and the node's size.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BEAUTY_PHOTO_TAG, mThumbnailCallback, jpegThumbnailData, ImageFormat.JPEG, thumbnailSize, mCamDevice);
        }
    };

    /**
     * Latest preview brighten value reported by the Beauty node (result key 1). initializeSequence
     * copies it into each capture sequence so the picture matches the preview.
     */
    private int mBeautyPreviewBrighten = 0;

    /**
     * Routes Beauty node results to the app callbacks. Picture errors go to the picture callback
     * with code 0; relight and software face data go to their event callbacks.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onPreviewProcessResult(int key, Object data) {
            switch (key) {
                // preview brighten value
                case 1 -> {
                    // Only key 1 is handled, and any other key is ignored. A null payload resets
                    // the stored value to 0 rather than keeping the last one.
                    Integer brightenValue = (Integer) data;
                    mBeautyPreviewBrighten = Optional.ofNullable(brightenValue).orElse(0);
                }
            }
        }

        @Override
        public void onRelightData(RelightTransformData[] relightData) {
            // Reads mCamDevice once into a local, so the null check and the callback use the same
            // device even if the field changes meanwhile; the palm, alignment, landmark and QR
            // callbacks below follow the same pattern.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mBeautyEventCallback).ifPresent(c -> c.onRelightData(relightData, camDevice));
            }
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mSwFaceDetectionEventCallback).ifPresent(c -> c.onSwFaceDetection(faces, camDevice));
            }
        }
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(c -> c.onPalmDetection(timestamp, palmRect, camDevice));
            }
        }
    };

    private final FaceAlignmentNodeBase.NodeCallback mFaceAlignmentNodeCallback = new FaceAlignmentNodeBase.NodeCallback() {
        @Override
        public void onFaceAlignmentData(byte[] faceAlignmentData) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceAlignmentEventCallback).ifPresent(c -> c.onFaceAlignmentData(faceAlignmentData, camDevice));
            }
        }
    };

    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {
        @Override
        public void onFaceLandmarkData(byte[] faceLandmarkData) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceLandmarkEventCallback).ifPresent(c -> c.onFaceLandmarkData(faceLandmarkData, camDevice));
            }
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errCode) {
            // Reports code 0 to the picture callback rather than the encoder's errCode.
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Encoder progress is squeezed into the last tenth of picture progress by integer
            // division: progress 0 → 90, 55 → 5 + 90 = 95, 100 → 100.
            CallbackHelper.PictureCallbackHelper.onProgress(BEAUTY_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size thumbnailSize) {
            // Wraps the encoder's thumbnail with a row stride equal to the width and a height
            // slice equal to the height, e.g. 320x240 → stride 320, slice 240, i.e. tightly
            // packed.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BEAUTY_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnail, new ImageInfo(thumbnailSize, format, 0, null,
                            new ImageInfo.StrideInfo(thumbnailSize, thumbnailSize.getWidth(),
                                    thumbnailSize.getHeight()))),
                    mCamDevice);
        }
    };

    private final SaivQRCodeNode.NodeCallback mQRCodeCallback = new SaivQRCodeNode.NodeCallback() {
        @Override
        public void onError(int error) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mQRCodeDetectionEventCallback).ifPresent(c -> c.onError(error, camDevice));
            }

        }

        @Override
        public void onQRCodeDetected(String data, int[] boundaryPoints) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mQRCodeDetectionEventCallback).ifPresent(c -> c.onQRCodeDetected(data, boundaryPoints, camDevice));
            }
        }
    };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int type, long[] sceneStatus) {
            // Unlike the detectors above, this passes mCamDevice straight through without a local
            // copy or null check.
            Optional.ofNullable(mSceneDetectionEventCallback).ifPresent(c -> c.onSceneDetectionEvent(type, sceneStatus, mCamDevice));
        }
    };

    private final SecEffectProcessorNode.NodeCallback mEffectProcessorNodeCallback = new SecEffectProcessorNode.NodeCallback() {
        @Override
        public void onError(int error) {

        }
    };

    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Same 90–100 progress mapping as the JPEG callback, e.g. HEIF progress 40 → 94.
            CallbackHelper.PictureCallbackHelper.onProgress(BEAUTY_PHOTO_TAG, mPictureCallback, progress / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int format, Size thumbnailSize) {
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(BEAUTY_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnail, new ImageInfo(thumbnailSize, format, 0, null,
                            new ImageInfo.StrideInfo(thumbnailSize, thumbnailSize.getWidth(),
                                    thumbnailSize.getHeight()))),
                    mCamDevice);
        }
    };

    private final SecSelfieCorrectionNode.NodeCallback mSelfieCorrectionNodeCallback = new SecSelfieCorrectionNode.NodeCallback() {
        @Override
        public void onError(int error) {

        }
    };

    private final WaterMarkNode.NodeCallback mWaterMarkCallback = new WaterMarkNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }
    };

    /**
     * Receives the final encoded picture from the HEIF output port, the end of the picture chain,
     * and hands it with its bundle to sendPictureData.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (imageBuffer, bundle) -> {
        CLog.v(BEAUTY_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + imageBuffer);
        sendPictureData(BEAUTY_PHOTO_TAG, mPictureCallback, imageBuffer, bundle);
    };
    // ------------------------------------------------------------------------------------------------>

    /**
     * Constructor
     *
     * @param handler handler
     * @param context context
     */
    public BeautyPhotoMaker(Handler handler, Context context) {
        // Sets the formats the base class uses when it configures streams and callbacks: YUV for
        // the main preview, JPEG for each compressed picture slot, YUV for each uncompressed slot
        // and the thumbnail.
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Preview output comes from this maker: the callback below pushes the Beauty chain result
        // through producePreviewFrame.
        mPreviewUpdateByHal = false;

        // Per-frame preview path. It runs only while the preview lock's flag is enabled, and skips
        // the frame otherwise, so frames arriving during initializeMaker or releaseMaker do not
        // touch nodes that are being built or nulled.
        mCamDeviceMainPreviewCallback = (previewData, info) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    // The background detectors get the same previewData object before Beauty
                    // processing, each call with a fresh empty bundle.
                    mBeautyBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                    // The Beauty chain output becomes the displayed preview frame.
                    producePreviewFrame(mPreviewNodeChain.process(previewData));
                    // The extra preview output and the app's preview callback receive previewData
                    // itself, not the chain's output Image.
                    produceExtraPreviewFrame(previewData);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(BEAUTY_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // CamDevice Callback <------------------------------------------------------------------
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                // The capture failure reason is logged and passed on as the error code.
                CLog.i(BEAUTY_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(BEAUTY_PHOTO_TAG, mPictureCallback, timestamp, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // Holding the picture lock keeps releaseMaker from nulling the picture nodes while
                // this frame is routed. If the flag is disabled, the frame is dropped and an error
                // with code 0 is reported.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            // A YUV frame must be retouched and encoded here: the JPEG encoder is
                            // configured for it, then the frame enters the chain at the Beauty
                            // node.
                            case ImageFormat.YUV_420_888 -> {
                                JpegNodeBase.CompressConfiguration jpegCompressConfiguration = new JpegNodeBase.CompressConfiguration();
                                // Compress type 0, with format 42 only while the effect processor
                                // is active; otherwise format keeps the default value that the
                                // configuration object was created with.
                                jpegCompressConfiguration.compressType = 0;
                                if (mEffectProcessorNode != null && mEffectProcessorNode.isActivated()) {
                                    jpegCompressConfiguration.format = 42;
                                }
                                jpegCompressConfiguration.camCapability = camCapability;
                                jpegCompressConfiguration.addThumbnail = true;
                                // Row stride and height slice come from the frame's own stride
                                // info, so padded device buffers are read correctly.
                                jpegCompressConfiguration.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                jpegCompressConfiguration.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                // Set before the frame is pushed in, so the encoder holds this
                                // frame's configuration by the time the frame reaches it.
                                mJpegNode.setCompressConfiguration(jpegCompressConfiguration);
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData);
                            }
                            case ImageFormat.JPEG -> {
                                // A JPEG frame is already final: a thumbnail is made from it only
                                // when the device delivered none, then it goes straight to the
                                // picture callback.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }

                                CallbackHelper.PictureCallbackHelper.onPictureTaken(BEAUTY_PHOTO_TAG, mPictureCallback,
                                        pictureData, extraBundle, mCamDevice);
                            }
                            default -> {
                                // Unsupported formats are only logged, and no error reaches the
                                // picture callback.
                                CLog.e(BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                            }
                        }
                        // Every format, including the unsupported one, is also handed to the
                        // intelligent guide node while the picture lock is still held.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, pictureData);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(BEAUTY_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(BEAUTY_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(BEAUTY_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }
        };

        // Splits burst events by the kind stored in mBurstSequenceIdMap: AGIF events go to
        // mAgifEventCallback, NORMAL ones to the burst picture callback.
        mCamDeviceBurstPictureCallback = new CamDevice.BurstPictureCallback() {
            @Override
            public void onBurstRequestError(CaptureFailure failure) {
                // A failed burst request is only logged; its map entry is left for
                // onBurstRequestRemoved.
                CLog.e(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestError - sequenceId %d", failure.getSequenceId());
            }

            @Override
            public void onBurstRequestApplied(int sequenceId) {
                CLog.i(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestApplied - sequenceId %d", sequenceId);

                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback).ifPresent(c -> c.onAgifBurstPictureStarted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureStarted(BEAUTY_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
            }

            @Override
            public void onBurstRequestRemoved(int sequenceId) {
                CLog.i(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstRequestRemoved - sequenceId %d", sequenceId);

                if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                    Optional.ofNullable(mAgifEventCallback).ifPresent(c -> c.onAgifBurstPictureCompleted(sequenceId, mCamDevice));
                } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                    CallbackHelper.BurstPictureCallbackHelper.onBurstPictureCompleted(BEAUTY_PHOTO_TAG, mBurstPictureCallback, sequenceId, mCamDevice);
                }
                // The entry is removed after the completion callback, so the callback can still
                // look up the kind; a removed sequence then ignores late events.
                mBurstSequenceIdMap.remove(sequenceId);
            }

            @Override
            public void onBurstPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                // The sequence id can come only from the capture result, so a frame without one
                // cannot be matched and is dropped after logging.
                CaptureResult captureResult = pictureData.getImageInfo().getCaptureResult();
                if (captureResult != null) {
                    int sequenceId = pictureData.getImageInfo().getCaptureResult().getSequenceId();
                    if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.AGIF)) {
                        // Only the AGIF branch takes the picture lock, because it feeds mAgifNode,
                        // which releaseMaker nulls under that lock.
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                Node.set(mAgifNode.INPUTPORT_PICTURE, pictureData);
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - pictureProcess is not enabled");
                        }
                    } else if (Objects.equals(mBurstSequenceIdMap.get(sequenceId), BURST_MODE.NORMAL)) {
                        // Normal burst frames are compressed; they get a thumbnail made here only
                        // if the device sent none, and are then passed on unchanged.
                        if (!hasThumbnailImage) {
                            sendJpegThumbnail(pictureData);
                        }

                        CallbackHelper.BurstPictureCallbackHelper.onBurstPictureTaken(BEAUTY_PHOTO_TAG, mBurstPictureCallback, pictureData, mCamDevice);
                    }
                } else {
                    CLog.e(BEAUTY_PHOTO_TAG, "BurstPictureCallback onBurstPictureTaken fail - captureResult is null");
                }
            }
        };
        // ---------------------------------------------------------------------------------->
    }

    /**
     * Starts a repeating uncompressed burst whose frames go to the AGIF node, and returns the
     * device sequence id. The session must be connected, burstFps positive and both arguments
     * non-null; it throws InvalidOperationException while the AGIF node reports a capture in
     * progress.
     */
    @Override
    public synchronized int startAgifBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, Uri resultUri, int burstFps) throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG, "startAgifBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);

        // The connection check comes first, because the next lines dereference mCamDevice.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Capture physical id is the running physical id if one is set, otherwise the logical
        // camera id, parsed as an int; e.g. "2" → 2, while a non-numeric id makes Integer.parseInt
        // throw NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        ConditionChecker.checkNotNull(resultUri, "resultUri");

        // The AGIF frame interval is 1000 / burstFps in integer milliseconds, e.g. 30 fps → 33, 15
        // fps → 66; the positive check above runs before this division.
        if (!mAgifNode.prepareTakePicture(resultUri, 1000 / burstFps)) {
            throw new InvalidOperationException("Agif is capturing");
        }

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        // Capture hint 2 here, while startBurstPictureRepeating uses 1.
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 2);

        // The physical id is sent only when the camera reports dynamic shot info support.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        requestOptionsBuilder.setPreview(true);
        // AGIF frames are requested uncompressed because the AGIF node builds its output from raw
        // frames; no separate thumbnail stream is asked for.
        requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);

        int sequenceId = super.startBurstPictureRepeatingInternal(requestOptionsBuilder.build());
        // Registered after the device returns the id; onBurstRequestApplied and frame callbacks
        // find the kind through this entry.
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.AGIF);
        return sequenceId;
    }

    /**
     * Starts an ordinary compressed burst and tags its sequence NORMAL, so frames go straight to
     * the burst picture callback. Same connection, physical id and fps checks as the AGIF variant.
     */
    @Override
    public synchronized int startBurstPictureRepeating(DynamicShotInfo dynamicShotInfo, int burstFps)
            throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG, "startBurstPictureRepeating - %s burstFps %d runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, burstFps, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));
        ConditionChecker.checkPositive(burstFps, "burstFps");
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        requestOptionsBuilder.put(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_BURST_SHOT_FPS, burstFps);
        requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_HINT, 1);

        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        requestOptionsBuilder.setPreview(true);
        requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
        // A device thumbnail is requested only when a thumbnail callback size is configured;
        // otherwise the burst callback makes one from each JPEG with sendJpegThumbnail.
        requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);

        int sequenceId = super.startBurstPictureRepeatingInternal(requestOptionsBuilder.build());
        mBurstSequenceIdMap.put(sequenceId, BURST_MODE.NORMAL);
        return sequenceId;
    }

    /**
     * Stops the AGIF node before the device burst, so frames still in flight are not added to the
     * finished capture; returns what stopBurstPictureRepeatingInternal returns.
     */
    @Override
    public synchronized int stopAgifBurstPictureRepeating() throws CamAccessException {
        CLog.v(BEAUTY_PHOTO_TAG, "stopAgifBurstPictureRepeating");

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        mAgifNode.stopPicture();
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(BEAUTY_PHOTO_TAG, "stopBurstPictureRepeating");

        // Unlike the AGIF stop, no node is touched; only the device burst is stopped.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        return super.stopBurstPictureRepeatingInternal();
    }

    /**
     * Sends one still capture. An uncompressed frame is requested when any picture-chain step has
     * work to do, so onPictureTaken will route it through the chain; otherwise a compressed frame
     * goes straight to the app. Device failures are rethrown as InvalidOperationException.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(BEAUTY_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder requestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();

        // Dynamic shot hints, the physical id and the preview-target flag are added only on
        // cameras with dynamic shot info; the device-info hint also needs its own capability.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                requestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }

            requestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the preview stream is part of the still request comes from the extra-info
            // value, read through PublicMetadata.
            requestOptionsBuilder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // Uncompressed is needed when the Beauty node wants picture retouching, when the output is
        // HEIF (encoded at the chain's end), or when effect, selfie correction or watermark is
        // active. E.g. beauty off, JPEG format, all three nodes idle → compressed frame and, if a
        // thumbnail size is set, a device thumbnail.
        if (mBeautyNode.needPictureBeauty()
                || mPictureEncodeFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF
                || mEffectProcessorNode.isActivated()
                || mSelfieCorrectionNode.isActivated()
                || mWaterMarkNode.isActivated()) {
            // No device thumbnail here: the JPEG node is configured with addThumbnail and reports
            // one itself.
            requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            requestOptionsBuilder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);  //for compressed
            requestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            mCamDevice.takePicture(requestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Updates preview-side nodes from each repeating result. Missing vendor keys leave the
     * matching Beauty property unchanged.
     */
    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        //Update Preview Processing Result
        if (mBeautyNode != null) {
            Integer lightCondition = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_LIGHT_CONDITION);

            if (lightCondition != null) {
                // The low-light property is on when the light condition is at least 16: e.g. 20 →
                // true, 15 → false.
                mBeautyNode.setLLSProperty(16 <= lightCondition);
            }

            Integer beautySceneIndex = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (beautySceneIndex != null) {
                mBeautyNode.setSceneBvProperty(beautySceneIndex);
            }

            int[] sensitivity = SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (sensitivity != null) {
                // Only the first element of the sensitivity array is used.
                mBeautyNode.setIsoProperty(sensitivity[0]);
            }
        }

        // Nodes that are null or inactive are skipped. While an IPP capture runs, scene detection
        // gets false for its second argument and QR preview detection is turned off.
        Optional.ofNullable(mIntelligentGuideNode).filter(Node::isActivated).ifPresent(n -> n.setLatestRepeatingCaptureResult(captureResult));
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated)
                .ifPresent(n -> n.onRepeatingCaptureResult(captureResult, !mIsIPPCapturing));
        Optional.ofNullable(mSaivQRCodeNode).filter(Node::isActivated)
                .ifPresent(n -> n.enablePreviewDetection(!mIsIPPCapturing));
        Optional.ofNullable(mFaceLandmarkNode).filter(Node::isActivated).ifPresent(n -> n.setLatestRepeatingCaptureResult(captureResult));
    }

    /**
     * Adds beauty data to each capture sequence after the base class fills it, so these values
     * overwrite any of the same keys set by the base.
     */
    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);

        sequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, mBeautyPreviewBrighten);

        if (mWaterMarkNode.isActivated() && mWaterMarkNode.getWaterMarkImage() != null) {
            // Passes Bitmap.createBitmap of the current watermark image, and only when
            // watermarking is active and an image is set.
            sequence.set(ExtraBundle.WATERMARK_DATA_BITMAP, Bitmap.createBitmap(mWaterMarkNode.getWaterMarkImage()));
        }

        // For post-process sequences whose extra info has bit 0x100000 set, e.g. 0x300000, the
        // JPEG stage is told to keep the original image; other sequences are left as they are.
        if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS && (sequence.getExtraInfo() & 0x100000) != 0) {
            sequence.set(ExtraBundle.JPEG_INFO_NEED_KEEP_ORIGIN_IMAGE, true);
        }
    }

    /**
     * Adds bit 0x200000 to the base dynamic-shot extra info when any picture-chain node needs the
     * frame, e.g. base 0x1 with watermark on → 0x200001. This is the same test takePicture uses,
     * minus the HEIF case, and with null checks.
     */
    @Override
    protected int getDsExtraInfo(CaptureResult result) {
        int value = super.getDsExtraInfo(result);
        if ((mBeautyNode != null && mBeautyNode.needPictureBeauty())
                || (mEffectProcessorNode != null && mEffectProcessorNode.isActivated())
                || (mSelfieCorrectionNode != null && mSelfieCorrectionNode.isActivated())
                || (mWaterMarkNode != null && mWaterMarkNode.isActivated())) {
            value |= 0x200000;
        }

        return value;
    }

    /**
     * Builds, once, the base keys followed by the 41 keys this maker handles, and returns the
     * cached array on later calls.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] superKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] beautyPhotoKeys = new MakerPrivateKey[]{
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
                    MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                    MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL,
                    MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE,
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.DISABLE_SURFACE_UPDATING,
                    MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    MakerPrivateKey.ENABLE_BEAUTY_STR,
                    MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                    MakerPrivateKey.ENABLE_FACE_LANDMARK,
                    MakerPrivateKey.ENABLE_FACE_SHAPE_CORRECTION,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_QR_CODE_DETECTION,
                    MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    MakerPrivateKey.ENABLE_WATERMARK,
                    MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                    MakerPrivateKey.FACE_LANDMARK_MODE,
                    MakerPrivateKey.FACE_LANDMARK_TYPE,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.QR_CODE_DETECTION_INTERVAL,
                    MakerPrivateKey.QR_CODE_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
                    MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    MakerPrivateKey.SUPPORTED_SCENE_MODE,
                    MakerPrivateKey.WATERMARK_IMAGE,
                    MakerPrivateKey.WATERMARK_PADDING_POSITION,
            };
            // Size is the sum of both lists, e.g. 10 base keys → 51 entries, with base keys first.
            mAvailableMakerPrivateKeys = new MakerPrivateKey[superKeys.length + beautyPhotoKeys.length];
            System.arraycopy(superKeys, 0, mAvailableMakerPrivateKeys, 0, superKeys.length);
            System.arraycopy(beautyPhotoKeys, 0, mAvailableMakerPrivateKeys, superKeys.length, beautyPhotoKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    /**
     * Reads a private setting: keys the base class lists are answered by the base; the rest go
     * through mBeautyPhotoGetPrivateSettingExecutionMap.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }
        try {
            // Any failure, whether a key missing from the map (requireNonNull), a null node or a
            // getter exception, becomes the same UnsupportedOperationException, and the cause is
            // not attached.
            return (T) Objects.requireNonNull(mBeautyPhotoGetPrivateSettingExecutionMap.get(privateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                    privateKey.toString(), getClass().getSimpleName()));
        }
    }

    /**
     * Writes a private setting. The base class is always called first; its flags are returned
     * unless a case below replaces them with applyRepeatingKey's result.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // The base sees every key, including the beauty ones handled below.
        int flags = super.setPrivateSettingInternal(privateKey, value);
        try {
            switch (privateKey.getID()) {
                case BEAUTY_BRIGHTEN_LEVEL -> mBeautyNode.setSkinBrightLevel((Integer) value);
                case BEAUTY_EFFECT_IGNORE -> mBeautyNode.setBeautyEffectIgnore((Boolean) value);
                case BEAUTY_EYE_ENLARGE_LEVEL -> mBeautyNode.setEyeEnlargementLevel((Integer) value);
                case BEAUTY_FACE_COLOR_LEVEL -> mBeautyNode.setFaceColorLevel((Integer) value);
                case BEAUTY_FACE_RETOUCH_LEVEL -> mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                case BEAUTY_RELIGHT_DIRECTION -> mBeautyNode.setRelightDirection((Point) value);
                case BEAUTY_RELIGHT_LEVEL -> mBeautyNode.setRelightLevel((Integer) value);
                case BEAUTY_RESHAPE_AUTO_SUPPORT -> mBeautyNode.setReshapeAutoSupport((Integer) value);
                case BEAUTY_RESHAPE_CHEEK_LEVEL -> mBeautyNode.setReshapeCheekLevel((Integer) value);
                case BEAUTY_RESHAPE_CHIN_LEVEL -> mBeautyNode.setReshapeChinLevel((Integer) value);
                case BEAUTY_RESHAPE_EYE_LEVEL -> mBeautyNode.setReshapeEyeLevel((Integer) value);
                case BEAUTY_RESHAPE_LIP_LEVEL -> mBeautyNode.setReshapeLipLevel((Integer) value);
                case BEAUTY_RESHAPE_NOSE_LEVEL -> mBeautyNode.setReshapeNoseLevel((Integer) value);
                case BEAUTY_SLIM_FACE_LEVEL -> mBeautyNode.setSlimFaceLevel((Integer) value);
                case BEAUTY_SMOOTHNESS_LEVEL -> mBeautyNode.setBeautySmoothnessLevel((Integer) value);
                case BEAUTY_SELFIE_TONE_MODE -> mBeautyNode.setSelfieToneMode((Integer) value);
                // Orientation goes to the Beauty node and to each detector, including the
                // intelligent guide node inherited from the base class.
                case DEVICE_ORIENTATION -> {
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mFaceAlignmentNode.setDeviceOrientation((Integer) value);
                    mFaceLandmarkNode.setDeviceOrientation((Integer) value);
                    mIntelligentGuideNode.setDeviceOrientation((Integer) value);
                    mSceneDetectionNode.setDeviceOrientation((Integer) value);
                }
                case DISABLE_SURFACE_UPDATING -> {
                    // The key disables updating, so its value is inverted: true → preview frame
                    // production off.
                    boolean enable = !(boolean) value;
                    enableProducePreviewFrame(enable);
                }
                case ENABLE_BEAUTY_BYPASS -> mBeautyNode.setBeautyBypass((Boolean) value);
                case ENABLE_BEAUTY_STR -> mBeautyNode.setBeautyStrEnable((Boolean) value);
                // Turning the node on initializes it and turning it off deinitializes it, and the
                // repeating mode key is updated to match; the landmark, QR and watermark cases
                // follow the same pattern, though watermark leaves the flags unchanged.
                case ENABLE_FACE_ALIGNMENT -> {
                    if ((boolean) value) {
                        mFaceAlignmentNode.initialize(true);
                    } else {
                        mFaceAlignmentNode.deinitialize();
                    }
                    flags = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_ALIGNMENT, (boolean) value);
                }
                case ENABLE_FACE_LANDMARK -> {
                    if ((boolean) value) {
                        mFaceLandmarkNode.initialize(true);
                    } else {
                        mFaceLandmarkNode.deinitialize();
                    }
                    flags = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_LANDMARK, (boolean) value);
                }
                case ENABLE_FACE_SHAPE_CORRECTION -> {
                    // NodeFeature.ENABLE_SELFIE_CORRECTION picks which node handles face-shape
                    // correction; the getter map reads from the same choice.
                    if (NodeFeature.ENABLE_SELFIE_CORRECTION) {
                        if ((boolean) value) {
                            mSelfieCorrectionNode.initialize(true);
                        } else {
                            mSelfieCorrectionNode.deinitialize();
                        }
                    } else {
                        if ((boolean) value){
                            // The effect mode is set after initialize; turning it off only
                            // deinitializes, leaving the mode as it was.
                            mEffectProcessorNode.initialize(true);
                            mEffectProcessorNode.setEffectMode(447);
                        }else {
                            mEffectProcessorNode.deinitialize();
                        }
                    }
                }
                case ENABLE_PALM_DETECTION -> {
                    if ((boolean) value) {
                        // The boolean switch maps to palm mode 2 for on and 0 for off; the
                        // repeating key follows the boolean, not setMode's result.
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    flags = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (boolean) value);
                }
                case ENABLE_QR_CODE_DETECTION -> {
                    if ((boolean) value) {
                        mSaivQRCodeNode.initialize(true);
                    } else {
                        mSaivQRCodeNode.deinitialize();
                    }
                    flags = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_QR_CODE_DETECTION, (boolean) value);
                }
                case ENABLE_RELIGHT_BEAUTY -> {
                    mBeautyNode.setRelightEnabled((Boolean) value);
                    flags = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (boolean) value);
                }
                case ENABLE_SMART_BEAUTY -> mBeautyNode.setSmartBeautyEnable((Boolean) value);
                case ENABLE_SW_FACE_DETECTION -> {
                    mBeautyNode.setFaceDetectionEnable((Boolean) value);
                    flags = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (boolean) value);
                }
                case ENABLE_WATERMARK -> {
                    if ((boolean) value) {
                        mWaterMarkNode.initialize(true);
                    } else {
                        mWaterMarkNode.deinitialize();
                    }
                }
                case FACE_ALIGNMENT_TYPE -> mFaceAlignmentNode.setFaceAlignmentType((Integer) value);
                case FACE_LANDMARK_MODE -> mFaceLandmarkNode.setFaceLandmarkMode((Integer) value);
                case FACE_LANDMARK_TYPE -> mFaceLandmarkNode.setFaceLandmarkType((Integer) value);
                case PALM_DETECTION_INTERVAL -> mDmcPalmNode.setInterval((Long) value);
                case PALM_DETECTION_MODE -> {
                    // Here the repeating key follows setMode's return value rather than the
                    // requested mode.
                    boolean hasProperty = mDmcPalmNode.setMode((Integer) value);
                    flags = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, hasProperty);
                }
                case QR_CODE_DETECTION_INTERVAL -> mSaivQRCodeNode.setInterval((Long) value);
                case QR_CODE_DETECTION_MODE -> mSaivQRCodeNode.setQRDetectionMode((Integer) value);
                case SMART_BEAUTY_LEVEL -> mBeautyNode.setSmartBeautyLevel((Integer) value);
                case SCENE_DETECTION_MODE -> {
                    // Any mode above 0 counts as on; 0 or below turns scene detection off.
                    boolean hasProperty = ((int) value) > 0;
                    if (hasProperty
                            && mSceneDetectionNode.isActivated()
                            && !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                        // Deinitialize first only when the active mode changes to another nonzero
                        // one, e.g. active 1 → set 2: deinit, set 2, initialize. Setting the same
                        // mode again skips the deinit, and 0 sets the mode, then deinitializes.
                        mSceneDetectionNode.deinitialize();
                    }
                    mSceneDetectionNode.setSceneDetectMode((Integer) value);
                    if (hasProperty) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }

                    flags = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, hasProperty);
                }
                case WATERMARK_IMAGE -> mWaterMarkNode.setWaterMarkImage((Bitmap) value);
                case WATERMARK_PADDING_POSITION -> mWaterMarkNode.setPaddingPosition((Point) value);
                default -> {
                    // Keys not handled here throw only when the base class does not list them
                    // either; base keys keep the base result.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                privateKey.toString(), getClass().getSimpleName()));
                    }
                }
            }
        } catch (IllegalStateException | ClassCastException e) {
            // Bad value types and node state errors are only logged, and the method still returns
            // the current flags; any other runtime exception, such as unboxing a null value,
            // propagates.
            CLog.w(BEAUTY_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            // Device access failures from applyRepeatingKey or node initialization are rethrown
            // wrapped.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return flags;
    }

    /**
     * Creates and wires every node this class owns, after the base class has set up its own,
     * including the intelligent guide node used below.
     */
    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CLog.i(BEAUTY_PHOTO_TAG, "initializeMaker E");
        // Preview lock outer, picture lock inner, the order releaseMaker also uses; the picture
        // lock is dropped once the picture nodes are wired, while preview setup continues under
        // the preview lock.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // Pictures
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class,
                        new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability), mBeautyNodeCallback);
                // The Beauty node is sized to the main preview callback size and is the only
                // picture node initialized unconditionally here; the effect, selfie, watermark and
                // alignment nodes wait for their private settings.
                mBeautyNode.initialize(true, true);

                mEffectProcessorNode = new SecEffectProcessorNode(camCapability, mEffectProcessorNodeCallback, mContext);

                mSelfieCorrectionNode = new SecSelfieCorrectionNode(camCapability, mSelfieCorrectionNodeCallback, mContext);

                mFaceAlignmentNode = NodeFactory.create(FaceAlignmentNodeBase.class,
                        new FaceAlignmentNodeBase.FaceAlignmentInitParam(mMainPreviewCbSize, camCapability), mFaceAlignmentNodeCallback);
                mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class,
                        new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewCbSize, camCapability), mFaceLandmarkNodeCallback);

                mWaterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam(camCapability), mWaterMarkCallback);

                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);

                // Both encoders always sit in the chain; only the first initialize argument
                // changes with the encode format.
                if (mPictureEncodeFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }

                // The AGIF frame size is the first compressed picture size scaled to the nearest
                // size with width 640; 30 is passed as the next constructor argument.
                mAgifNode = new AgifNode(ImageUtils.getNearestSizeWithFixedWidth(mFirstCompPicCbImgSizeConfig.getSize(), 640), 30, mAgifNodeCallback, mContext);
                mAgifNode.initialize(true);

                // The connection order sets the processing order: Beauty, effect processor, selfie
                // correction, watermark, JPEG, HEIF.
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mEffectProcessorNode.INPUTPORT_PICTURE);
                Node.connectPort(mEffectProcessorNode.OUTPUTPORT_PICTURE, mSelfieCorrectionNode.INPUTPORT_PICTURE);
                Node.connectPort(mSelfieCorrectionNode.OUTPUTPORT_PICTURE, mWaterMarkNode.INPUTPORT_PICTURE);
                Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);

                // Only the HEIF output port has a data callback, so finished pictures leave the
                // chain here in both formats.
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // Preview retouching and the live-beauty repeating key are switched on before frames
            // can flow, since the preview callback uses these nodes.
            mBeautyNode.setPreviewBeautyEnable(true);

            mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, true);
            enableProducePreviewFrame(true);

            //Previews
            mPreviewNodeChain = new NodeChain<>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
            });
            // The preview chain key uses id 1 and the background chain uses 2, each on its own
            // port type.
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Initialize other Nodes -----------------------------------------------------------------------
            mSaivQRCodeNode = new SaivQRCodeNode(mMainPreviewCbSize, mQRCodeCallback);
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);

            Integer streamType = null;
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                // The stream type is read only on sensor-crop cameras; otherwise null is passed to
                // getSensorInfoActiveArraySize.
                streamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }

            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize, camCapability.getSensorInfoActiveArraySize(streamType), camCapability.getLensFacing(), camCapability.getSensorOrientation(), mContext), mSceneDetectionCallback);

            // Detectors run in the order added: QR, face alignment, face landmark, palm,
            // intelligent guide, scene detection.
            NodeChain<ImageBuffer, Void> beautyBgPrevNodeChain = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            beautyBgPrevNodeChain.addNode(mSaivQRCodeNode, SaivQRCodeNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(mFaceAlignmentNode, FaceAlignmentNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            beautyBgPrevNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            mBeautyBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(beautyBgPrevNodeChain, mMainPreviewCbSize);
            //-----------------------------------------------------------------------------------------------
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(BEAUTY_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Tears down in the same lock order as initializeMaker: picture nodes under both locks, then
     * the preview chain, background executor and detector fields under the preview lock alone.
     */
    @Override
    protected void releaseMaker() {
        super.releaseMaker();

        CLog.i(BEAUTY_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                // Each node is released and nulled only if present, so a repeat call or a call
                // after a failed initialize does not dereference null.
                if (mAgifNode != null) {
                    mAgifNode.release();
                    mAgifNode = null;
                }

                if (mBeautyNode != null) {
                    mBeautyNode.release();
                    mBeautyNode = null;
                }
                if (mEffectProcessorNode != null) {
                    mEffectProcessorNode.release();
                    mEffectProcessorNode = null;
                }
                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mSelfieCorrectionNode != null) {
                    mSelfieCorrectionNode.release();
                    mSelfieCorrectionNode = null;
                }

                if (mWaterMarkNode != null) {
                    mWaterMarkNode.release();
                    mWaterMarkNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The Beauty node was already released above; this releases the chain object that held
            // it.
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mBeautyBgNodeChainExecutor != null) {
                mBeautyBgNodeChainExecutor.release();
                mBeautyBgNodeChainExecutor = null;
            }
            // These detectors get no direct release call; they were added to the background chain
            // released through the executor above, and here the fields are only cleared.
            mDmcPalmNode = null;
            mSaivQRCodeNode = null;
            mFaceAlignmentNode = null;
            mFaceLandmarkNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    /**
     * Index that identifies this maker to the base class.
     */
    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_BEAUTY;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return BEAUTY_PHOTO_TAG;
    }
}
