/*
 * Turns a video session into one that beautifies still snapshots and runs palm and hand-gesture
 * detection on preview frames. initializeMaker builds the nodes while holding both process locks,
 * and releaseMaker tears them down the same way. Each preview frame first passes through a
 * background node chain (palm node, then gesture node) and is then handed to the client.
 * takePicture asks for an uncompressed still when the beauty node needs one. A YUV still goes
 * through the beauty node into the JPEG node, whose output callback delivers the result, while a
 * JPEG still is passed straight through. Private settings are routed to the nodes, and capture
 * results update the beauty node's low-light property.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

public class BeautyVideoMaker extends VideoMakerBase {
    private static final CLog.Tag BEAUTY_VIDEO_TAG = new CLog.Tag(BeautyVideoMaker.class.getSimpleName());

    /**
     * Getters for the readable private keys. Each lambda reads the node field only when it is
     * called, so after releaseMaker clears the nodes the call throws, and
     * getPrivateSettingInternal reports that key as unsupported.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mBeautyVideoGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
        {
            put(MakerPrivateKey.ID.BEAUTY_FACE_RETOUCH_LEVEL, () -> mBeautyNode.getBeautyFaceRetouchLevel());
            put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
            put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
            put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
            put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
            put(MakerPrivateKey.ID.ENABLE_HAND_GESTURE_DETECTION, () -> mHandGestureNode.isActivated());
            put(MakerPrivateKey.ID.HAND_GESTURE_DETECTION_INTERVAL, () -> mHandGestureNode.getInterval());
        }
    };

    /**
     * Only errors are passed on, as a picture error with reason 0. Preview results, relight data
     * and software faces from the beauty node are dropped.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onPreviewProcessResult(int type, Object processResult) {

        }

        @Override
        public void onRelightData(RelightTransformData[] relightTransformDataArray) {

        }

        @Override
        public void onSwFaceDetection(Face[] swFaces) {

        }
    };

    private MakerUtils.BackgroundNodeChainExecutor mBeautyBgNodeChainExecutor;

    /**
     * The device is read once into a local, so the null check and the callback use the same
     * reference. Nothing is sent if the device is null or no palm callback is registered.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timeStamp, Rect palmRect) {
            CamDevice device = mCamDevice;
            if (device != null) {
                Optional.ofNullable(mPalmDetectionEventCallback)
                        .ifPresent(callback -> callback.onPalmDetection(timeStamp, palmRect, device));
            }
        }
    };

    private DmcPalmNode mDmcPalmNode;

    private HandGestureNodeBase mHandGestureNode;

    /**
     * Same pattern as the palm callback: nothing is forwarded without a device and a registered
     * hand-gesture callback.
     */
    private final HandGestureNodeBase.NodeCallback mHandGestureCallback = new HandGestureNodeBase.NodeCallback() {

        @Override
        public void onError(int errorCode) {
            CamDevice device = mCamDevice;
            if (device != null) {
                Optional.ofNullable(mHandGestureEventCallback)
                        .ifPresent(callback -> callback.onError(errorCode, device));
            }
        }

        @Override
        public void onGestureDetected(byte[] gestureResult) {
            CamDevice device = mCamDevice;
            if (device != null) {
                Optional.ofNullable(mHandGestureEventCallback)
                        .ifPresent(callback -> callback.onGestureDetected(gestureResult, device));
            }
        }
    };

    private BeautyNodeBase mBeautyNode;

    private JpegNodeBase mJpegNode;

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
        }

        // Integer division maps the encoder's 0..100 onto 90..100. For example, 45 gives 90 + 4 =
        // 94, any value 0..9 gives 90, and 100 gives 100.
        @Override
        public void onProgress(int percent) {
            // JPEG encoding covers the last 10% of the overall progress
            CallbackHelper.PictureCallbackHelper.onProgress(BEAUTY_VIDEO_TAG, mPictureCallback, 90 + percent / 10, mCamDevice);
        }

        // Encoder thumbnails are ignored, so the client only receives the finished JPEG through
        // mEncodeResultCallback.
        @Override
        public void onThumbnail(DirectBuffer buffer, int thumbnailOrientation, Size thumbnailSize) {
        }
    };

    /**
     * The last step of the beauty path: the JPEG node's output port delivers the encoded buffer
     * and its bundle to the client as the taken picture.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (data, extraBundle) -> {
        CLog.v(BEAUTY_VIDEO_TAG, "onDataReceived : mEncodeJpeg " + data);
        CallbackHelper.PictureCallbackHelper.onPictureTaken(BEAUTY_VIDEO_TAG, mPictureCallback, data, extraBundle, mCamDevice);
    };

    public BeautyVideoMaker(Handler handler, Context context) {
        super(handler, context);

        // Preview frames arrive as YUV, which is the format the background palm and gesture chain
        // receives.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        // All three picture slots use JPEG when compressed and YUV when uncompressed.
        // onPictureTaken sends YUV through beauty and passes JPEG through untouched.
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        // The frame is processed only when lockIfFlagEnabled succeeds, and is otherwise silently
        // skipped. Holding the lock keeps releaseMaker from clearing the executor while a frame is
        // being processed.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    ExtraBundle extraBundle = new ExtraBundle();
                    // The background chain gets the frame before the client's preview callback
                    // does.
                    mBeautyBgNodeChainExecutor.execute(previewData, extraBundle);
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(BEAUTY_VIDEO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onError %d", failure.getReason());
                // Capture failures pass the camera's failure reason on as the error code, whereas
                // node and lock errors report 0.
                CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle callbackBundle, CamCapability camCapability, boolean isPartial) {
                CLog.i(BEAUTY_VIDEO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, isPartial);
                // The lock keeps the beauty and JPEG nodes from being released while this picture
                // uses them. If the lock cannot be taken, the client gets an error rather than no
                // answer.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = pictureData.getImageInfo();

                        // Formats other than YUV_420_888 and JPEG match no case and are neither
                        // processed nor reported.
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.YUV_420_888: {
                                // The encoder is configured before the picture enters the beauty
                                // node, because the beauty node's picture output was connected to
                                // the JPEG node's input in initializeMaker.
                                JpegNodeBase.CompressConfiguration config = new JpegNodeBase.CompressConfiguration();
                                config.compressType = 0;
                                config.camCapability = camCapability;
                                config.addThumbnail = true;
                                // The stride and height slice come from this buffer, so the
                                // encoder reads the YUV planes with the same padding the camera
                                // produced.
                                config.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                                config.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();

                                mJpegNode.setCompressConfiguration(config);

                                // From here the result arrives asynchronously through
                                // mEncodeResultCallback, with progress reported through
                                // mJpegNodeCallback.
                                Node.set(mBeautyNode.INPUTPORT_PICTURE, pictureData);
                                break;
                            }

                            case ImageFormat.JPEG: {
                                // A compressed still skips beauty processing; it was requested
                                // this way because needPictureBeauty was false.
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(BEAUTY_VIDEO_TAG, mPictureCallback, pictureData, callbackBundle, mCamDevice);
                                break;
                            }
                        }
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(BEAUTY_VIDEO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(BEAUTY_VIDEO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(BEAUTY_VIDEO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(BEAUTY_VIDEO_TAG, "takePicture dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        CamCapability camCapability = mCamDevice.getCamCapability();
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(camCapability.getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();

        // The physical id is added to the request only when the device supports dynamic shot info.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }

        // The preview stream is included in the snapshot request unless the device can snap
        // without preview.
        if (!mCamDevice.getCamCapability().getSamsungFeatureNoPreviewVideoSnap()) {
            builder.setPreview(true);
        }

        // This choice decides which branch onPictureTaken takes: an uncompressed request yields
        // YUV for the beauty-then-JPEG path, and a compressed request yields JPEG that is
        // forwarded directly.
        if (mBeautyNode.needPictureBeauty()) {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
        }

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException cda) {
            throw new InvalidOperationException("takePicture fail", cda);
        }
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability cameraCapability) {
        applyBeautyProperty(result);
    }

    @Override
    protected void onRecordResult(CaptureResult result, CamCapability cameraCapability) {
        applyBeautyProperty(result);
    }

    /**
     * The node is read once into a local so a concurrent release cannot null it between the check
     * and the call. A light condition of 16 or more enables the LLS property (16 gives true, 15
     * gives false). A result without the key leaves the property unchanged.
     */
    private void applyBeautyProperty(CaptureResult result) {
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer lightCondition = SemCaptureResult.get(result, SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (lightCondition != null) {
                beautyNode.setLLSProperty(16 <= lightCondition);
            }
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // The same seven keys as the getter map; each of them also has a case in
        // setPrivateSettingInternal.
        return new MakerPrivateKey[]{
                MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL,
                MakerPrivateKey.DEVICE_ORIENTATION,
                MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL,
                MakerPrivateKey.PALM_DETECTION_MODE,
                MakerPrivateKey.ENABLE_HAND_GESTURE_DETECTION,
                MakerPrivateKey.HAND_GESTURE_DETECTION_INTERVAL};
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> key) {
        try {
            Callable<T> callable = (Callable<T>) (Callable<?>) mBeautyVideoGetPrivateSettingExecutionMap.get(key.getID());
            Objects.requireNonNull(callable);
            return callable.call();
        } catch (Exception e) {
            String errorMessage = String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(), getClass().getSimpleName());
            throw new UnsupportedOperationException(errorMessage);
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> key, T value) {
        int reqId = -1;
        try {
            switch (key.getID()) {
                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    break;
                case DEVICE_ORIENTATION:
                    // Orientation is sent to all three nodes so that beauty, palm and gesture
                    // processing agree on the frame rotation.
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mHandGestureNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // true selects palm mode 2 and false selects mode 0. The repeating request
                    // then follows the boolean itself.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    reqId = applyRepeatingKey(VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // Here the repeating request follows what setMode returns, not the requested
                    // mode value.
                    boolean repeatingEnable = mDmcPalmNode.setMode((Integer) value);
                    reqId = applyRepeatingKey(VideoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, repeatingEnable);
                    break;
                case ENABLE_HAND_GESTURE_DETECTION:
                    // Enabling initializes the gesture node and disabling deinitializes it, before
                    // the repeating request is updated.
                    if ((Boolean) value) {
                        mHandGestureNode.initialize(true, true);
                    } else {
                        mHandGestureNode.deinitialize();
                    }
                    reqId = applyRepeatingKey(VideoMakerRepeatingModeManager.REPEATING_KEY_HAND_GESTURE_DETECTION, (Boolean) value);
                    break;
                case HAND_GESTURE_DETECTION_INTERVAL:
                    mHandGestureNode.setInterval((Long) value);
                    break;
                default:
                    String errorMessage = String.format(Locale.UK, "privateKey: %s is not supported in %s", key.toString(), getClass().getSimpleName());
                    throw new UnsupportedOperationException(errorMessage);
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(BEAUTY_VIDEO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return reqId;
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();

        CLog.i(BEAUTY_VIDEO_TAG, "initializeMaker E");

        CamCapability camCapability = mCamDevice.getCamCapability();

        // The preview lock is taken first and the picture lock inside it, as in releaseMaker.
        // Both callbacks are kept out while the nodes are being replaced.
        mPreviewProcessLock.lock();

        try {
            mPictureProcessLock.lock();

            try {
                // The beauty node is created for the preview callback size and initialized right
                // away, because pictures may reach it as soon as the picture lock is released.
                mBeautyNode = NodeFactory.create(BeautyNodeBase.class, new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability, true), mBeautyNodeCallback);
                mBeautyNode.initialize(true, true);

                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);

                // This links the picture path beauty → JPEG → mEncodeResultCallback used by
                // onPictureTaken.
                Node.connectPort(mBeautyNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // The palm node is constructed directly with the lens facing and sensor orientation,
            // while the gesture node comes from the factory.
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);

            mHandGestureNode = NodeFactory.create(
                    HandGestureNodeBase.class,
                    new HandGestureNodeBase.HandGestureInitParam(mMainPreviewCbSize, camCapability),
                    mHandGestureCallback);

            NodeChain<ImageBuffer, Void> backgroundPreviewNodeChain = new NodeChain<>(new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });

            // Nodes run in the order they are added: palm detection first, then hand gesture.
            backgroundPreviewNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            backgroundPreviewNodeChain.addNode(mHandGestureNode, HandGestureNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // This executor is what the preview callback calls for each frame. It is assigned
            // last, still under the preview lock.
            mBeautyBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(backgroundPreviewNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(BEAUTY_VIDEO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();

        CLog.i(BEAUTY_VIDEO_TAG, "releaseMaker");

        // Both locks are held here, in the same order as initializeMaker, so no preview frame
        // or picture can use the nodes or the executor while they are released.
        mPreviewProcessLock.lock();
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

            if (mBeautyBgNodeChainExecutor != null) {
                mBeautyBgNodeChainExecutor.release();
                mBeautyBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;
            mHandGestureNode = null;
        } finally {
            // Unlocking happens in the reverse order of locking.
            mPictureProcessLock.unlock();
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_VIDEO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return BEAUTY_VIDEO_TAG;
    }
}
