/*
 * Drives still capture for a photo maker that can stamp a watermark before encoding. takePicture
 * asks the device for either an uncompressed YUV frame, when the watermark node is active, or a
 * compressed JPEG. The device picture callback sends a YUV frame into the watermark node, whose
 * output feeds the JPEG node; mEncodeJpeg then delivers the encoded result. A JPEG frame is passed
 * straight to the caller. The flag mDelayedShutter links takePicture to the callbacks, and
 * mPictureProcessLock keeps picture handling from overlapping node creation or release in
 * initializeMaker and releaseMaker.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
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
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.WaterMarkNode;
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

class ProLitePhotoMaker extends PhotoMakerBase {
    private static final CLog.Tag PRO_LITE_PHOTO_TAG = new CLog.Tag(
            ProLitePhotoMaker.class.getSimpleName());
    /**
     * Maps each readable private key to a lambda that reads mWaterMarkNode when it is called, so
     * the node current at that moment is used. getPrivateSettingInternal looks keys up here, and
     * any key missing from the map is reported as unsupported.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mProLitePhotoGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {{
                put(MakerPrivateKey.ID.ENABLE_WATERMARK,
                        () -> mWaterMarkNode.isActivated());
                put(MakerPrivateKey.ID.WATERMARK_IMAGE,
                        () -> mWaterMarkNode.getWaterMarkImage());
                put(MakerPrivateKey.ID.WATERMARK_PADDING_POSITION,
                        () -> mWaterMarkNode.getPaddingPosition());
            }};
    /**
     * Created in initializeMaker and set to null in releaseMaker; it is the entry point for YUV
     * pictures, and its activation state decides which picture type takePicture requests.
     */
    private WaterMarkNode mWaterMarkNode;
    /**
     * Encodes the watermarked YUV frames that come from mWaterMarkNode's output port; its output
     * is delivered through mEncodeJpeg.
     */
    private JpegNodeBase mJpegNode;
    /**
     * True from the point where takePicture decides to delay the shutter until the first picture
     * arrives. While it is set, the device onShutter is ignored, and onPictureTaken sends the
     * shutter using the image timestamp. takePicture and cancelTakePicture reset it.
     */
    private boolean mDelayedShutter;

    public ProLitePhotoMaker(Handler handler, Context context) {
        super(handler, context);

        // Preview and thumbnail callbacks use YUV. Compressed pictures are JPEG, and uncompressed
        // pictures are YUV, which is the form requested when the watermark is active.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(PRO_LITE_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(PRO_LITE_PHOTO_TAG,
                        mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(PRO_LITE_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle,
                                       CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(PRO_LITE_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);

                // When the lock is not taken, the picture is dropped and error code 0 is reported.
                // This return comes before the try, so the finally unlock only runs after a
                // successful lock.
                if (!mPictureProcessLock.lockIfFlagEnabled()) {
                    CLog.e(PRO_LITE_PHOTO_TAG, "PictureCallback onPictureTaken fail - " +
                            "pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(PRO_LITE_PHOTO_TAG,
                            mPictureCallback, 0, mCamDevice);
                    return;
                }
                try {
                    ImageInfo proLiteImageInfo = pictureData.getImageInfo();
                    // Sends the delayed shutter once, using the picture's own timestamp, then
                    // clears the flag so later pictures do not send it again.
                    if (mDelayedShutter) {
                        CallbackHelper.PictureCallbackHelper.onShutter(PRO_LITE_PHOTO_TAG,
                                mPictureCallback, proLiteImageInfo.getTimestamp(), mCamDevice);
                        mDelayedShutter = false;
                    }

                    switch (proLiteImageInfo.getFormat()) {
                        // A YUV frame comes from the FIRST_UN_COMP request. The JPEG node is
                        // configured before the frame enters the watermark node, because the
                        // watermark output flows straight into the encoder. Row stride and height
                        // slice are copied from the buffer so that padded rows are read correctly,
                        // and addThumbnail makes the encoder call onThumbnail.
                        case ImageFormat.YUV_420_888:
                            JpegNodeBase.CompressConfiguration compressConfig = new JpegNodeBase.CompressConfiguration();
                            compressConfig.compressType = 0;
                            compressConfig.camCapability = camCapability;
                            compressConfig.addThumbnail = true;
                            compressConfig.rowStride = pictureData.getImageInfo().getStrideInfo().getRowStride();
                            compressConfig.heightSlice = pictureData.getImageInfo().getStrideInfo().getHeightSlice();
                            mJpegNode.setCompressConfiguration(compressConfig);
                            Node.set(mWaterMarkNode.INPUTPORT_PICTURE, pictureData);
                            break;
                        case ImageFormat.JPEG:
                            // When no separate thumbnail came with this JPEG, sendJpegThumbnail is
                            // given the picture before it is passed on.
                            if (!hasThumbnailImage) {
                                sendJpegThumbnail(pictureData);
                            }
                            CallbackHelper.PictureCallbackHelper.onPictureTaken(PRO_LITE_PHOTO_TAG,
                                    mPictureCallback, pictureData, extraBundle, mCamDevice);
                            break;
                        // Any other format is only logged, so the caller receives neither a
                        // picture nor an error for it.
                        default:
                            CLog.e(PRO_LITE_PHOTO_TAG, "PictureCallback onPictureTaken fail - " +
                                    "unsupported pictureFormat" + proLiteImageInfo.getFormat());
                            break;
                    }
                } finally {
                    mPictureProcessLock.unlock();
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                // Ignored while a delayed shutter is pending, because onPictureTaken will send it
                // instead.
                if (mDelayedShutter) {
                    return;
                }
                CallbackHelper.PictureCallbackHelper.onShutter(PRO_LITE_PHOTO_TAG,
                        mPictureCallback, timeStamp, mCamDevice);
            }
        };
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PRO_LITE_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Uses the running physical id when one is set, and otherwise the camera id. Both are
        // strings, so a non-numeric value makes Integer.parseInt throw NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        mDelayedShutter = false;
        CamCapability camCapability = mCamDevice.getCamCapability();
        // SENSOR_EXPOSURE_TIME is in nanoseconds. For example, with an upper bound of
        // 1,000,000,000 and a preview exposure of 1,000,000,000, the >= test holds. If either
        // value is null, the shutter is not delayed.
        Long exposureTimeMax = camCapability.getSensorInfoExposureTimeRange().getUpper();
        Long previewExposureTime = mLatestRepeatingCaptureResult.get().get(
                CaptureResult.SENSOR_EXPOSURE_TIME);
        // A long exposure without shutter notification support delays the shutter until the picture arrives
        if (exposureTimeMax != null && previewExposureTime != null &&
                previewExposureTime >= exposureTimeMax &&
                !camCapability.getSamsungFeatureShutterNotificationAvailable()) {
            mDelayedShutter = true;
        }

        CamDeviceRequestOptions.Builder proLiteRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        // Dynamic shot hints, the physical id and the preview choice are added only when the
        // device supports dynamic shot info. Device info needs its own capability flag, and
        // whether a preview target is included is decided from the extra info.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            proLiteRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dynamicShotInfo.getDsCondition());
            proLiteRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                proLiteRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dynamicShotInfo.getDsDeviceInfo());
            }
            proLiteRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            proLiteRequestOptionsBuilder.setPreview(PublicMetadata
                    .getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        // With the watermark active, the device must return an uncompressed frame that can be
        // stamped before encoding. Otherwise it returns JPEG directly, and a thumbnail is
        // requested only if a thumbnail size is configured.
        if (mWaterMarkNode.isActivated()) {
            proLiteRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP, true);
        } else {
            proLiteRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP, true);
            proLiteRequestOptionsBuilder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            mCamDevice.takePicture(proLiteRequestOptionsBuilder.build());
        } catch (CamDeviceException e) {
            // Device failures are rethrown as InvalidOperationException, with the original
            // exception kept as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void cancelTakePicture() throws CamAccessException {
        CLog.i(PRO_LITE_PHOTO_TAG, "cancelTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Clearing the flag here stops a later onShutter from being swallowed after the capture is
        // cancelled.
        mDelayedShutter = false;

        // capture state 1 means CAPTURING
        if (1 != mCamDevice.getCaptureState()) {
            throw new IllegalStateException("camDevice is not in CAPTURING state");
        }

        try {
            // The capture is cancelled by restarting the repeating preview; this is reached only
            // when the capture state check above passes.
            mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("cancelTakePicture fail", e);
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // Lists the same three keys that the getter map and setPrivateSettingInternal handle.
        return new MakerPrivateKey[]{
                MakerPrivateKey.ENABLE_WATERMARK,
                MakerPrivateKey.WATERMARK_IMAGE,
                MakerPrivateKey.WATERMARK_PADDING_POSITION
        };
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        T rtn = null;

        try {
            // requireNonNull turns an unknown key into an exception inside the try. As a result,
            // an unknown key and a failing getter both surface as UnsupportedOperationException
            // with the same message. The cast to T is unchecked.
            Objects.requireNonNull(mProLitePhotoGetPrivateSettingExecutionMap.get(privateKey.getID()));
            rtn = (T) mProLitePhotoGetPrivateSettingExecutionMap.get(privateKey.getID()).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK,
                    "privateKey: %s is not supported in %s", privateKey.toString(),
                    getClass().getSimpleName()));
        }
        return rtn;
    }
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // Each value is cast to the type its key expects. A null value for ENABLE_WATERMARK throws
        // when it is unboxed. true initializes the watermark node and false deinitializes it.
        // Every handled key returns -1.
        switch (privateKey.getID()) {
            case ENABLE_WATERMARK:
                if ((boolean) value) {
                    mWaterMarkNode.initialize(true);
                } else {
                    mWaterMarkNode.deinitialize();
                }
                break;
            case WATERMARK_IMAGE:
                mWaterMarkNode.setWaterMarkImage((Bitmap) value);
                break;
            case WATERMARK_PADDING_POSITION:
                mWaterMarkNode.setPaddingPosition((Point) value);
                break;
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateKey: %s is not supported in %s", privateKey.toString(),
                        getClass().getSimpleName()));
        }
        return -1;
    }

    @Override
    protected void initializeMaker() {

        CLog.i(PRO_LITE_PHOTO_TAG, "initializeMaker E");
        // The lock is held while the nodes are built and wired: watermark output to JPEG input,
        // and JPEG output to mEncodeJpeg. This keeps onPictureTaken from using a half-built chain.
        mPictureProcessLock.lock();
        try {
            mWaterMarkNode = new WaterMarkNode(
                    new WaterMarkNode.WaterMarkInitParam(mCamDevice.getCamCapability()),
                    mWaterMarkCallback);
            mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            mJpegNode.initialize(true, true);
            Node.connectPort(mWaterMarkNode.OUTPUTPORT_PICTURE,
                    mJpegNode.INPUTPORT_PICTURE);
            Node.setOutputPortDataCallback(mJpegNode.OUTPUTPORT_PICTURE, mEncodeJpeg);

        } finally {
            mPictureProcessLock.unlock();
        }
        CLog.i(PRO_LITE_PHOTO_TAG, "initializeMaker X");

    }

    @Override
    protected void releaseMaker() {
        CLog.i(PRO_LITE_PHOTO_TAG, "releaseMaker");
        // Uses the same lock as onPictureTaken, so a node is never released while a picture is
        // being processed. The null checks make a second call, or a call before initialization, do
        // nothing.
        mPictureProcessLock.lock();
        try {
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
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PRO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_LITE_PHOTO_TAG;
    }

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            // The node's errorCode is not passed on; the caller always receives error 0.
            CallbackHelper.PictureCallbackHelper.onError(PRO_LITE_PHOTO_TAG,
                    mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Maps encoder progress into the range from 90 upward using integer division. For
            // example, 0 gives 90, 55 gives 95 and 100 gives 100.
            int progressVal = 90 + (progress / 10);
            CallbackHelper.PictureCallbackHelper.onProgress(PRO_LITE_PHOTO_TAG,
                    mPictureCallback, progressVal, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int imageFormat, Size imageSize) {
            // The encoder's thumbnail buffer is wrapped with a timestamp of 0, and its stride info
            // is built from the image's own width and height.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(PRO_LITE_PHOTO_TAG,
                    mThumbnailCallback, ImageBuffer.wrap(thumbnail, new ImageInfo(imageSize,
                            imageFormat, 0L, null, new ImageInfo.StrideInfo(imageSize,
                            imageSize.getWidth(), imageSize.getHeight()))), mCamDevice);
        }
    };

    /**
     * This is the final delivery point for pictures that went through the watermark and JPEG
     * nodes. It forwards the encoded buffer and its bundle to the picture callback.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeJpeg =
            (data, bundle) -> {
                CLog.v(PRO_LITE_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + data);
                CallbackHelper.PictureCallbackHelper.onPictureTaken(PRO_LITE_PHOTO_TAG,
                        mPictureCallback, data, bundle, mCamDevice);
            };

    /**
     * Any failure reported by the watermark node reaches the caller as picture error 0.
     */
    private final WaterMarkNode.NodeCallback mWaterMarkCallback = () ->
            CallbackHelper.PictureCallbackHelper.onError(PRO_LITE_PHOTO_TAG,
                    mPictureCallback, 0, mCamDevice);
}
