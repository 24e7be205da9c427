/*
 * Runs a camera photo maker that sends each preview frame through a beauty or non-beauty node
 * chain plus a background analysis chain, and turns still captures into JPEGs, passing them
 * through the beauty node first when needed. The constructor installs the device preview and
 * picture callbacks. initializeMaker builds the nodes, chains and executors while holding the
 * preview and picture locks, and releaseMaker tears them down under the same locks. Results from
 * face alignment, landmark, facial attribute, gesture, palm and human tracking nodes are relayed
 * to event callbacks along with the current CamDevice. Private settings are read through a
 * key-to-getter map and written through a switch that updates nodes and repeating-request keys
 * after the parent class has handled the key.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCameraMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeNodeBase;
import com.samsung.android.camera.core2.node.gestureAttribute.samsung.v1.GestureAttributeNode;
import com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

class StickerPhotoMaker extends ProcessingPhotoMakerBase {

    /**
     * Log tag used by every message in this maker and returned by getMakerTag.
     */
    private static final CLog.Tag STICKER_PHOTO_TAG = new CLog.Tag(StickerPhotoMaker.class.getSimpleName());
    /**
     * Maps each sticker-specific key ID to a getter on the matching node. The lambdas read the
     * node fields at call time, so a lookup made before initializeMaker or after releaseMaker
     * reaches a null field. getPrivateSettingInternal reports that failure as
     * UnsupportedOperationException. It holds the same 29 IDs that
     * getAvailableMakerPrivateKeysInternal appends after the parent keys.
     */
    private final EnumMap<MakerPrivateKey.ID, Callable<Object>> mStickerPhotoGetPrivateSettingExecutionMap = new EnumMap<MakerPrivateKey.ID, Callable<Object>>(MakerPrivateKey.ID.class) {{
        put(MakerPrivateKey.ID.BEAUTY_EFFECT_IGNORE, ()->mBeautyNode.getBeautyEffectIgnore());
        put(MakerPrivateKey.ID.BEAUTY_EYE_ENLARGE_LEVEL, ()->mBeautyNode.getEyeEnlargementLevel());
        put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, ()->mBeautyNode.getBeautyFaceRetouchLevel());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_DIRECTION, ()->mBeautyNode.getRelightDirection());
        put(MakerPrivateKey.ID.BEAUTY_RELIGHT_LEVEL, ()->mBeautyNode.getRelightLevel());
        put(MakerPrivateKey.ID.BEAUTY_SLIM_FACE_LEVEL, ()->mBeautyNode.getSlimFaceLevel());
        put(MakerPrivateKey.ID.DEVICE_ORIENTATION, ()->mBeautyNode.getDeviceOrientation());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, ()->mBeautyNode.getBeautyBypass());
        put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, ()->mBeautyNode.getBeautyStrEnable());
        put(MakerPrivateKey.ID.ENABLE_FACE_ALIGNMENT, ()->mFaceAlignmentNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_FACE_LANDMARK, ()->mFaceLandmarkNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_FACIAL_ATTRIBUTE, ()->mFacialAttributeNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_GESTURE_DETECTION, ()->mGestureAttributeNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_HUMAN_TRACKING, ()->mHumanTrackingNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, ()->mDmcPalmNode.isActivated());
        put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, ()->mBeautyNode.getRelightEnabled());
        put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, ()->mBeautyNode.getSmartBeautyEnable());
        put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, ()->mBeautyNode.getFaceDetectionEnable());
        put(MakerPrivateKey.ID.FACE_ALIGNMENT_TYPE, ()->mFaceAlignmentNode.getFaceAlignmentType());
        put(MakerPrivateKey.ID.FACE_LANDMARK_MODE, ()->mFaceLandmarkNode.getFaceLandmarkMode());
        put(MakerPrivateKey.ID.FACE_LANDMARK_TYPE, ()->mFaceLandmarkNode.getFaceLandmarkType());
        put(MakerPrivateKey.ID.FACIAL_ATTRIBUTE_EXPRESSION_MODE, ()->mFacialAttributeNode.getFacialExpressionMode());
        put(MakerPrivateKey.ID.FACIAL_ATTRIBUTE_INTERVAL, ()->mFacialAttributeNode.getInterval());
        put(MakerPrivateKey.ID.GESTURE_DETECTION_INTERVAL, ()->mGestureAttributeNode.getInterval());
        put(MakerPrivateKey.ID.GESTURE_DETECTION_MODE, ()->mGestureAttributeNode.getGestureAttributeMode());
        put(MakerPrivateKey.ID.HUMAN_TRACKING_MODE, ()->mHumanTrackingNode.getModeConfig());
        put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, ()->mDmcPalmNode.getInterval());
        put(MakerPrivateKey.ID.PALM_DETECTION_MODE, ()->mDmcPalmNode.getMode());
        put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, ()->mBeautyNode.getSmartBeautyLevel());

    }};
    /**
     * Preview chain holding only the beauty node. The preview callback picks it when the face
     * retouch level is above zero, and its output is what producePreviewFrame receives on that
     * branch.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    private BeautyNodeBase mBeautyNode;
    private JpegNodeBase mJpegNode;
    private NodeChain<Image, Image> mPreviewNodeChain2;// used when no beauty retouch is applied.
    /**
     * Human tracking sits in the second preview chain and in the first background chain, so it
     * sees every frame whichever branch the preview callback takes.
     */
    private HumanTrackingNodeBase mHumanTrackingNode;
    /**
     * Facial attribute node is added only to the second preview chain. It also takes custom data
     * from the alignment, landmark and tracking nodes through ports wired in initializeMaker.
     */
    private FacialAttributeNodeBase mFacialAttributeNode;
    private FaceAlignmentNodeBase mFaceAlignmentNode;
    private FaceLandmarkNodeBase mFaceLandmarkNode;
    /**
     * Built directly with the preview size, lens facing and sensor orientation rather than through
     * NodeFactory.
     */
    private DmcPalmNode mDmcPalmNode;
    private GestureAttributeNodeBase mGestureAttributeNode;
    /**
     * Runs the background chain of alignment, landmark, gesture, palm and human tracking nodes on
     * the beauty branch of the preview callback.
     */
    private MakerUtils.BackgroundNodeChainExecutor mStickerBgNodeChainExecutor;
    private MakerUtils.BackgroundNodeChainExecutor mStickerBgNodeChainExecutor2;// used when no beauty retouch is applied.
    /**
     * Last value the beauty node reported through property 1 of onPreviewResultProcess.
     * initializeSequence copies it into each processing sequence. It stays 0 until the first
     * report arrives.
     */
    private int mBeautyPreviewBrighten = 0;

    /**
     * Beauty node callbacks. Errors are reported to the picture callback with reason 0, and
     * software face detections are forwarded together with the current device.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(STICKER_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformData) {

        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // Reads mCamDevice once into a local, so the null check and the forwarded device are
            // the same object even if the field changes between them.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mSwFaceDetectionEventCallback).ifPresent(callback->callback.onSwFaceDetection(faces,camDevice));
            }
        }

        @Override
        public void onPreviewProcessResult(int prop, Object data) {
            // prop 1 carries the preview brighten value
            if (prop == 1) {
                // The cast assumes the beauty node always sends an Integer for this property; any
                // other type throws ClassCastException here.
                mBeautyPreviewBrighten = (Integer) data;
            }
        }
    };

    /**
     * Output callback on the JPEG node's picture port and the last step of the YUV capture path.
     * The beauty node's picture output flows into the JPEG node, and the encoded buffer and its
     * bundle are passed to the picture callback here.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeJpeg = (data, bundle) -> {
        CLog.v(STICKER_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
        sendPictureData(STICKER_PHOTO_TAG, mPictureCallback, data, bundle);
    };

    /**
     * Relays face alignment bytes with the current device. Nothing is sent when no device is set
     * or no event callback is registered.
     */
    private final FaceAlignmentNodeBase.NodeCallback mFaceAlignmentNodeCallback = new FaceAlignmentNodeBase.NodeCallback() {
        @Override
        public void onFaceAlignmentData(byte[] faAttribute) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceAlignmentEventCallback).ifPresent(callback->callback.onFaceAlignmentData(faAttribute,camDevice));
            }
        }
    };

    /**
     * Relays face landmark bytes the same way, skipping the call when either the device or the
     * event callback is null.
     */
    private final FaceLandmarkNodeBase.NodeCallback mFaceLandmarkNodeCallback = new FaceLandmarkNodeBase.NodeCallback() {
        @Override
        public void onFaceLandmarkData(byte[] faAttribute) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFaceLandmarkEventCallback).ifPresent(callback->callback.onFaceLandmarkData(faAttribute,camDevice));
            }
        }
    };

    /**
     * Forwards facial attribute errors and results, with their timestamp, to
     * mFacialAttributeEventCallback while a device is set.
     */
    private final FacialAttributeNodeBase.NodeCallback mFacialAttributeCallback = new FacialAttributeNodeBase.NodeCallback() {
        @Override
        public void onError(int errCode) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFacialAttributeEventCallback).ifPresent(callback->callback.onError(errCode,camDevice));
            }
        }

        @Override
        public void onFacialAttributeResult(long timeStamp, byte[] faAttribute) {
            final CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mFacialAttributeEventCallback).ifPresent(callback->callback.onFacialAttributeResult(timeStamp,faAttribute,camDevice));
            }
        }
    };

    private final GestureAttributeNode.NodeCallback mGestureAttributeCallback = new GestureAttributeNode.NodeCallback() {
        @Override
        public void onError(int errCode) {
            // Passes mCamDevice as read at call time; it is not null-checked first as the other
            // handlers here do.
            Optional.ofNullable(mGestureAttributeEventCallback).ifPresent(callback->callback.onError(errCode,mCamDevice));
        }

        @Override
        public void onGestureDetected(byte[] data) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mGestureAttributeEventCallback).ifPresent(callback->callback.onGestureDetected(data,camDevice));
            }
        }
    };

    /**
     * Relays tracking data together with the face and body rectangles to
     * mHumanTrackingEventCallback.
     */
    private final HumanTrackingNodeBase.NodeCallback mHumanTrackingNodeCallback = new HumanTrackingNodeBase.NodeCallback() {
        @Override
        public void onHumanTrackingData(byte[] data, Rect[] face, Rect[] body) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // Both arrays are read for their lengths in this log line, so face and body must
                // be non-null whenever a device is set.
                CLog.i(STICKER_PHOTO_TAG, "onHumanTrackingData - face num=%d, body num=%d", face.length, body.length);
                Optional.ofNullable(mHumanTrackingEventCallback).ifPresent(callback->callback.onHumanTrackingData(data,face,body,camDevice));
            }
        }
    };

    /**
     * JPEG encoder callbacks for the YUV capture path. Errors become picture errors with reason 0,
     * and progress and thumbnails are forwarded to the client callbacks.
     */
    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errCode) {
            CallbackHelper.PictureCallbackHelper.onError(STICKER_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Maps encoder progress onto the top of the client's scale with integer division.
            // Progress 47 gives 47 / 10 = 4 and is reported as 94. Progress 0 to 100 yields 90 to
            // 100.
            CallbackHelper.PictureCallbackHelper.onProgress(STICKER_PHOTO_TAG, mPictureCallback, 90 + (int) (progress / 10), mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int imageFormat, Size size) {
            // Wraps the encoder's thumbnail in an ImageBuffer whose row stride equals the width
            // and whose height slice equals the height, with timestamp 0. A 320x240 thumbnail
            // therefore gets row stride 320 and height slice 240.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(STICKER_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(thumbnail, new ImageInfo(size, imageFormat, 0L, null,
                            new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))), mCamDevice);
        }
    };

    /**
     * Relays each detected palm rectangle and its timestamp to mPalmDetectionEventCallback while a
     * device is set.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect palmRect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(callback->callback.onPalmDetection(timeStamp,palmRect,camDevice));
            }
        }

    };

    /**
     * Sets YUV for preview, uncompressed and thumbnail callbacks and JPEG for every compressed
     * picture slot, then installs the device callbacks that drive the node chains.
     */
    public StickerPhotoMaker(Handler handler, Context context) {
        super(handler, context);
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        mPreviewUpdateByHal = false;

        // Each frame runs only when the preview lock's flag is enabled, and the lock is held for
        // the whole frame. initializeMaker and releaseMaker take the same lock while they build or
        // clear the chains this code reads.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    int faceRetouchLevel = mBeautyNode.getBeautyFaceRetouchLevel();
                    CLog.v(STICKER_PHOTO_TAG, "MainPreviewCallback onPreviewFrame - beautyFaceRetouchLevel=%d", faceRetouchLevel);

                    // A retouch level above zero takes the beauty branch. For example, level 3
                    // runs background executor 1 and the beauty chain, while level 0 runs executor
                    // 2 and the human tracking plus facial attribute chain.
                    if (faceRetouchLevel > 0) {
                        // The background executor gets the frame before the foreground chain
                        // processes it, and each frame gets a fresh ExtraBundle.
                        mStickerBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain.process(previewData));
                    } else {
                        mStickerBgNodeChainExecutor2.execute(previewData, new ExtraBundle());
                        producePreviewFrame(mPreviewNodeChain2.process(previewData));
                    }

                    // The extra preview frame and the client preview callback both receive the
                    // original previewData, not the chain output.
                    produceExtraPreviewFrame(previewData);

                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(STICKER_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Device picture callbacks. Failures and shutter events are forwarded as-is, and each
        // captured buffer is routed by its pixel format.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure captureFailure) {
                CLog.i(STICKER_PHOTO_TAG, "PictureCallback onError %d", captureFailure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(STICKER_PHOTO_TAG, mPictureCallback, captureFailure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(STICKER_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraData, CamCapability capability, boolean hasThumbnailImage) {
                CLog.i(STICKER_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);
                // While the picture lock flag is disabled the capture is dropped and an error with
                // reason 0 is reported instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            // Uncompressed capture, requested by takePicture when picture beauty
                            // is needed. The JPEG node is configured with this buffer's row stride
                            // and height slice before the picture is pushed into the beauty node,
                            // whose output port is connected to the JPEG node's input.
                            case ImageFormat.YUV_420_888: {
                                final JpegNodeBase.CompressConfiguration compressConf = new JpegNodeBase.CompressConfiguration();
                                compressConf.compressType = 0;
                                compressConf.camCapability = capability;
                                // Asks the encoder to embed a thumbnail, which it also reports
                                // through onThumbnail.
                                compressConf.addThumbnail = true;
                                compressConf.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                compressConf.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(compressConf);
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData);
                                break;
                            }
                            case ImageFormat.JPEG: {
                                // A JPEG without an embedded thumbnail gets one sent separately
                                // before the picture itself is delivered.
                                if (!hasThumbnailImage) {
                                    sendJpegThumbnail(pictureData);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(STICKER_PHOTO_TAG, mPictureCallback, pictureData, extraData, mCamDevice);
                                break;
                            }
                            // Any other format is only logged. No picture or error callback is
                            // made for it.
                            default: {
                                CLog.e(STICKER_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                                break;
                            }
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(STICKER_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(STICKER_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timestamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(STICKER_PHOTO_TAG, mPictureCallback, timestamp, mCamDevice);
            }
        };
    }

    /**
     * Builds a single capture request and submits it. The session must be in the CONNECTED state,
     * otherwise checkState fails before any request is built.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(STICKER_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // The capture physical ID falls back to the device camera ID when no physical camera is
        // running. The chosen string must parse as an integer: "2" gives 2, while a non-numeric ID
        // throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Dynamic shot hints, the physical ID and the preview target are added only when the
        // capability reports support. Device info additionally needs its own capability flag.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }

            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }


        // Picture beauty needs uncompressed frames, so the request asks for UN_COMP and the
        // picture callback's YUV branch later feeds the beauty and JPEG nodes. Otherwise a
        // compressed JPEG arrives and goes straight to the client.
        if (mBeautyNode.needPictureBeauty()) {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP),
                    PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP),
                    PictureDataInfo.PicFormat.COMP, true);
            // A separate thumbnail is requested only when a thumbnail size has been configured. On
            // the uncompressed path the JPEG node adds the thumbnail instead.
            builder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException with the original
            // exception as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        // Local copy so a concurrent releaseMaker clearing the field cannot turn the null check
        // into a stale read.
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                // The low-light flag is true for any condition at or above
                // CONTROL_LIGHT_CONDITION_LOW.
                beautyNode.setLLSProperty(lightCondition >= SemCameraMetadata.CONTROL_LIGHT_CONDITION_LOW);
            }
            Integer sceneIndex = SemCaptureResult.get(result, SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (sceneIndex != null) {
                beautyNode.setSceneBvProperty(sceneIndex);
            }
            int[] iso = SemCaptureResult.get(result, SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (iso != null) {
                // Only the first sensitivity value is passed on.
                beautyNode.setIsoProperty(iso[0]);
            }
        }

        // The landmark node receives the latest repeating result only while it exists and is
        // activated.
        Optional.ofNullable(mFaceLandmarkNode).filter(Node::isActivated)
                .ifPresent(node->node.setLatestRepeatingCaptureResult(result));
    }

    @Override
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        super.initializeSequence(sequence);
        sequence.set(ExtraBundle.BEAUTY_CONTROL_PREVIEW_BRIGHTEN, mBeautyPreviewBrighten);
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey<?>[] parentKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey<?>[] stickerKeys = {
                MakerPrivateKey.BEAUTY_EFFECT_IGNORE,
                MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL,
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION,
                MakerPrivateKey.BEAUTY_RELIGHT_LEVEL,
                MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                MakerPrivateKey.ENABLE_BEAUTY_STR,
                MakerPrivateKey.ENABLE_FACE_ALIGNMENT,
                MakerPrivateKey.ENABLE_FACE_LANDMARK,
                MakerPrivateKey.ENABLE_FACIAL_ATTRIBUTE,
                MakerPrivateKey.ENABLE_GESTURE_DETECTION,
                MakerPrivateKey.ENABLE_HUMAN_TRACKING,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                MakerPrivateKey.ENABLE_SMART_BEAUTY,
                MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                MakerPrivateKey.FACE_ALIGNMENT_TYPE,
                MakerPrivateKey.FACE_LANDMARK_MODE,
                MakerPrivateKey.FACE_LANDMARK_TYPE,
                MakerPrivateKey.FACIAL_ATTRIBUTE_EXPRESSION_MODE,
                MakerPrivateKey.FACIAL_ATTRIBUTE_INTERVAL,
                MakerPrivateKey.GESTURE_DETECTION_INTERVAL,
                MakerPrivateKey.GESTURE_DETECTION_MODE,
                MakerPrivateKey.HUMAN_TRACKING_MODE,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE,
                MakerPrivateKey.SMART_BEAUTY_LEVEL
            };
            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentKeys.length + stickerKeys.length];
            System.arraycopy(parentKeys, 0, mAvailableMakerPrivateKeys, 0, parentKeys.length);
            System.arraycopy(stickerKeys, 0, mAvailableMakerPrivateKeys, parentKeys.length, stickerKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> makerPrivateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), makerPrivateKey)) {
            return super.getPrivateSettingInternal(makerPrivateKey);
        }

        try {
            return (T) Objects.requireNonNull(mStickerPhotoGetPrivateSettingExecutionMap.get(makerPrivateKey.getID())).call();
        } catch (Exception e) {
            // Every exception from the lookup or the getter, including a null node field, is
            // reported as UnsupportedOperationException naming the key and this class.
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", makerPrivateKey.toString(), this.getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T set) {
        int ret = super.setPrivateSettingInternal(privateKey, set);
        try {
            switch (privateKey.getID()) {
                case BEAUTY_EFFECT_IGNORE: {
                    mBeautyNode.setBeautyEffectIgnore((Boolean) set);
                    break;
                }
                // Once the new level is stored, both the preview-frame switch and the live-beauty
                // repeating key follow needPreviewBeauty. The same pattern repeats for the face
                // retouch, slim face and smart beauty levels.
                case BEAUTY_EYE_ENLARGE_LEVEL: {
                    mBeautyNode.setEyeEnlargementLevel((Integer) set);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                }
                case BEAUTY_FACE_RETOUCH_LEVEL: {
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) set);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                }
                case BEAUTY_RELIGHT_DIRECTION: {
                    mBeautyNode.setRelightDirection((Point) set);
                    break;
                }
                case BEAUTY_RELIGHT_LEVEL: {
                    mBeautyNode.setRelightLevel((Integer) set);
                    break;
                }
                case BEAUTY_SLIM_FACE_LEVEL: {
                    mBeautyNode.setSlimFaceLevel((Integer) set);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                }
                // The same orientation value goes to the beauty node and all five analysis nodes.
                case DEVICE_ORIENTATION: {
                    mBeautyNode.setDeviceOrientation((Integer) set);
                    mDmcPalmNode.setDeviceOrientation((Integer) set);
                    mFaceAlignmentNode.setDeviceOrientation((Integer) set);
                    mFaceLandmarkNode.setDeviceOrientation((Integer) set);
                    mGestureAttributeNode.setDeviceOrientation((Integer) set);
                    mHumanTrackingNode.setDeviceOrientation((Integer) set);
                    break;
                }
                case ENABLE_BEAUTY_BYPASS: {
                    mBeautyNode.setBeautyBypass((Boolean) set);
                    break;
                }
                case ENABLE_BEAUTY_STR: {
                    mBeautyNode.setBeautyStrEnable((Boolean) set);
                    break;
                }
                // Enabling initializes the node and disabling deinitializes it before the
                // repeating key is set to match. Landmark, facial attribute, gesture and human
                // tracking below follow the same steps.
                case ENABLE_FACE_ALIGNMENT: {
                    if ((Boolean) set) {
                        mFaceAlignmentNode.initialize(true);
                    } else {
                        mFaceAlignmentNode.deinitialize();
                    }
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_ALIGNMENT, (Boolean) set);
                    break;
                }
                case ENABLE_FACE_LANDMARK: {
                    if ((Boolean) set) {
                        mFaceLandmarkNode.initialize(true);
                    } else {
                        mFaceLandmarkNode.deinitialize();
                    }
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACE_LANDMARK, (Boolean) set);
                    break;
                }
                case ENABLE_FACIAL_ATTRIBUTE: {
                    if ((Boolean) set) {
                        mFacialAttributeNode.initialize(true, true);
                    } else {
                        mFacialAttributeNode.deinitialize();
                    }
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_FACIAL_ATTRIBUTE, (Boolean) set);
                    break;
                }
                case ENABLE_GESTURE_DETECTION: {
                    if ((Boolean) set) {
                        mGestureAttributeNode.initialize(true, true);
                    } else {
                        mGestureAttributeNode.deinitialize();
                    }
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_GESTURE_DETECTION, (Boolean) set);
                    break;
                }
                case ENABLE_HUMAN_TRACKING: {
                    if ((Boolean) set) {
                        mHumanTrackingNode.initialize(true, true);
                    } else {
                        mHumanTrackingNode.deinitialize();
                    }
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_HUMAN_TRACKING, (Boolean) set);
                    break;
                }
                case ENABLE_PALM_DETECTION: {
                    // Palm detection is switched through setMode rather than initialize, using
                    // mode 2 to enable it and 0 to disable it.
                    if ((Boolean) set) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) set);
                    break;
                }
                // Relight changes the beauty node flag and its own repeating key, but leaves the
                // preview-frame switch untouched.
                case ENABLE_RELIGHT_BEAUTY: {
                    mBeautyNode.setRelightEnabled((Boolean) set);
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY, (Boolean) set);
                    break;
                }
                case ENABLE_SMART_BEAUTY: {
                    mBeautyNode.setSmartBeautyEnable((Boolean) set);
                    break;
                }
                case ENABLE_SW_FACE_DETECTION: {
                    mBeautyNode.setFaceDetectionEnable((Boolean) set);
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION, (Boolean) set);
                    break;
                }
                case FACE_ALIGNMENT_TYPE: {
                    mFaceAlignmentNode.setFaceAlignmentType((Integer) set);
                    break;
                }
                case FACE_LANDMARK_MODE: {
                    mFaceLandmarkNode.setFaceLandmarkMode((Integer) set);
                    break;
                }
                case FACE_LANDMARK_TYPE: {
                    mFaceLandmarkNode.setFaceLandmarkType((Integer) set);
                    break;
                }
                case FACIAL_ATTRIBUTE_EXPRESSION_MODE: {
                    mFacialAttributeNode.setFacialExpressionMode((Boolean) set);
                    break;
                }
                case FACIAL_ATTRIBUTE_INTERVAL: {
                    mFacialAttributeNode.setInterval((Long) set);
                    break;
                }
                case GESTURE_DETECTION_INTERVAL: {
                    mGestureAttributeNode.setInterval((Long) set);
                    break;
                }
                case GESTURE_DETECTION_MODE: {
                    mGestureAttributeNode.setGestureAttributeMode((Integer) set);
                    break;
                }
                case HUMAN_TRACKING_MODE: {
                    mHumanTrackingNode.setModeConfig((Integer) set);
                    break;
                }
                case PALM_DETECTION_INTERVAL: {
                    mDmcPalmNode.setInterval((Long) set);
                    break;
                }
                case PALM_DETECTION_MODE: {
                    // The repeating key follows whether setMode reports the detector as running,
                    // not the raw mode value passed in.
                    boolean running = mDmcPalmNode.setMode((Integer) set);
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, running);
                    break;
                }
                case SMART_BEAUTY_LEVEL: {
                    mBeautyNode.setSmartBeautyLevel((Integer) set);
                    enableProducePreviewFrame(mBeautyNode.needPreviewBeauty());
                    ret = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_LIVE_BEAUTY, mBeautyNode.needPreviewBeauty());
                    break;
                }

                default: {
                    // Keys not handled here must belong to the parent. Otherwise
                    // UnsupportedOperationException escapes, because the catch clauses below do
                    // not cover it.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK,
                                "privateKey: %s is not supported in %s", privateKey.toString(), this.getClass().getSimpleName()));
                    }
                    break;
                }
            }
        } catch (IllegalStateException | ClassCastException e) {
            // A wrong value type or a node in the wrong state is only logged, and ret is returned
            // as it stood, normally the parent's result.
            CLog.w(STICKER_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException ex) {
            // Device access failures from applyRepeatingKey are rethrown as
            // InvalidOperationException.
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", ex);
        }

        return ret;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CLog.i(STICKER_PHOTO_TAG, "initializeMaker E");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // The beauty node is sized to the main preview callback and must exist before the
                // preview callback runs, since that callback reads its retouch level on every
                // frame.
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class, new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability), mBeautyNodeCallback);
                mBeautyNode.initialize(true, true);

                mJpegNode =  NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);

                // Beauty picture output feeds the JPEG node, whose output goes to mEncodeJpeg.
                // Together these form the whole YUV capture pipeline.
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeJpeg);
            } finally {
                mPictureProcessLock.unlock();
            }
            mBeautyNode.setPreviewBeautyEnable(true);


            mHumanTrackingNode = NodeFactory.create(HumanTrackingNodeBase.class, new HumanTrackingNodeBase.HumanTrackingInitParam(mMainPreviewCbSize, camCapability), mHumanTrackingNodeCallback);
            mFacialAttributeNode = NodeFactory.create(FacialAttributeNodeBase.class, mMainPreviewCbSize, mFacialAttributeCallback);


            // Each chain gets its own numeric key, 1 to 4 across this method, through an anonymous
            // subclass of NodeChain.Key.
            mPreviewNodeChain = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
            });
            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);


            mPreviewNodeChain2 = new NodeChain<Image, Image>(new NodeChain.Key<Image, Image>(2, Node.PORT_TYPE_PREVIEW) {
            });
            // Human tracking is added ahead of facial attribute in the chain used when no retouch
            // is applied.
            mPreviewNodeChain2.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_PREVIEW);
            mPreviewNodeChain2.addNode(mFacialAttributeNode, FacialAttributeNodeBase.class, Node.PORT_TYPE_PREVIEW);

            mFaceAlignmentNode = NodeFactory.create(FaceAlignmentNodeBase.class, new FaceAlignmentNodeBase.FaceAlignmentInitParam(mMainPreviewCbSize, camCapability), mFaceAlignmentNodeCallback);
            mFaceLandmarkNode = NodeFactory.create(FaceLandmarkNodeBase.class, new FaceLandmarkNodeBase.FaceLandmarkInitParam(mMainPreviewCbSize, camCapability), mFaceLandmarkNodeCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);
            mGestureAttributeNode = NodeFactory.create(GestureAttributeNodeBase.class, mMainPreviewCbSize, camCapability.getLensFacing(), mGestureAttributeCallback);
            // This background chain carries five analysis nodes and serves the beauty branch. The
            // second chain below repeats it without human tracking, which already runs in the
            // second preview chain.
            NodeChain<ImageBuffer, Void> stickerBgNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(3, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });
            stickerBgNodeChain.addNode(mFaceAlignmentNode, FaceAlignmentNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain.addNode(mGestureAttributeNode, GestureAttributeNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain.addNode(mHumanTrackingNode, HumanTrackingNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mStickerBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(stickerBgNodeChain, mMainPreviewCbSize);

            // used when no beauty retouch is applied.
            NodeChain<ImageBuffer, Void> stickerBgNodeChain2 = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(4, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });
            stickerBgNodeChain2.addNode(mFaceAlignmentNode, FaceAlignmentNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain2.addNode(mFaceLandmarkNode, FaceLandmarkNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain2.addNode(mGestureAttributeNode, GestureAttributeNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            stickerBgNodeChain2.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mStickerBgNodeChainExecutor2 = new MakerUtils.BackgroundNodeChainExecutor(stickerBgNodeChain2, mMainPreviewCbSize);

            // Alignment, landmark and tracking outputs all connect to the facial attribute node's
            // one custom input port.
            Node.connectPort(mFaceAlignmentNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            Node.connectPort(mFaceLandmarkNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
            Node.connectPort(mHumanTrackingNode.OUTPUTPORT_CUSTOM_FA, mFacialAttributeNode.INPUTPORT_CUSTOM_FA);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(STICKER_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();

        CLog.i(STICKER_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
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

            // Chains and executors are released and cleared before the analysis node fields they
            // contain are set to null.
            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mPreviewNodeChain2 != null) {
                mPreviewNodeChain2.release();
                mPreviewNodeChain2 = null;
            }

            if (mStickerBgNodeChainExecutor != null) {
                mStickerBgNodeChainExecutor.release();
                mStickerBgNodeChainExecutor = null;
            }
            if (mStickerBgNodeChainExecutor2 != null) {
                mStickerBgNodeChainExecutor2.release();
                mStickerBgNodeChainExecutor2 = null;
            }

            // The analysis nodes get no release call of their own here; their fields are only
            // cleared.
            mDmcPalmNode = null;
            mFaceAlignmentNode = null;
            mFaceLandmarkNode = null;
            mFacialAttributeNode = null;
            mGestureAttributeNode = null;
            mHumanTrackingNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_STICKER;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return STICKER_PHOTO_TAG;
    }
}
