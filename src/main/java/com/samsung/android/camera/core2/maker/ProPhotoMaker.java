/*
 * Drives a pro-mode photo session: it sets up preview, JPEG and raw picture streams, and it builds
 * a DNG by pairing each raw sensor frame with its YUV thumbnail. Preview frames pass through a
 * background node chain that holds a palm detection node, and the node's rectangles go to the palm
 * detection event callback. JPEG frames go straight to the picture callback. Raw frames and
 * thumbnails meet in a map keyed by sensor timestamp: whichever arrives second completes the
 * RawData entry and calls dngCreate, and the DNG node's output is handed to the raw picture
 * callback. connectCamDevice sets the raw size before it delegates to the base class, and
 * initializeMaker builds the nodes that the callbacks installed in the constructor depend on.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.LongSparseArray;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDevice.SessionConfig;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.CamDeviceRequestOptions.Builder;
import com.samsung.android.camera.core2.CamDeviceRequestOptions.PictureRequestType;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.DngManageNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

class ProPhotoMaker extends PhotoMakerBase {

    /**
     * Single log tag, used both for logging and as the tag passed to every CallbackHelper call in
     * this maker.
     */
    private static final CLog.Tag PRO_PHOTO_TAG = new CLog.Tag(ProPhotoMaker.class.getSimpleName());

    /**
     * Maps each readable private key to a lambda that reads the live value from the palm node. The
     * lambdas read mDmcPalmNode only when called, so before initializeMaker or after releaseMaker
     * they throw, and getPrivateSettingInternal reports that as an unsupported key.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mProPhotoGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {
        {
            put(MakerPrivateKey.ID.DEVICE_ORIENTATION, (Callable<Object>) () -> mDmcPalmNode.getDeviceOrientation());
            put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, (Callable<Object>) () -> mDmcPalmNode.isActivated());
            put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, (Callable<Object>) () -> mDmcPalmNode.getInterval());
            put(MakerPrivateKey.ID.PALM_DETECTION_MODE, (Callable<Object>) () -> mDmcPalmNode.getMode());
        }
    };

    // #initializeMaker
    private MakerUtils.BackgroundNodeChainExecutor mProBgNodeChainExecutor;
    /**
     * Created in initializeMaker with the preview callback size, lens facing and sensor
     * orientation; set to null in releaseMaker.
     */
    private DmcPalmNode mDmcPalmNode;
    /**
     * Created and initialized in initializeMaker, with its picture output port bound to
     * mDngPacking; released and set to null in releaseMaker.
     */
    private DngManageNode mDngManageNode;

    /**
     * Raw captures that were requested but have not yet come back as a DNG. takePicture leaves it
     * alone, takeRawPicture raises it and lowers it again if the request fails, and mDngPacking
     * lowers it. The thumbnail callback pairs thumbnails only while it is above zero.
     */
    private volatile int mRawCaptureCount = 0;
    /**
     * Pending halves of raw captures, keyed by sensor timestamp. Every read and write, including
     * the clear in releaseMaker, happens while synchronized on this map.
     */
    private final LongSparseArray<RawData> mTimestampToRawDataMap = new LongSparseArray<>();

    // For take picture
    private boolean mDelayedShutter;

    /**
     * Chosen in connectCamDevice. It sets the raw stream size in createFirstPicCbConfig, where
     * null means no raw stream, and it is the ratio reference for the thumbnail size.
     */
    private Size mRawPictureSize;

    /**
     * Holds one raw capture's raw buffer, thumbnail buffer, both sizes and the capture result. The
     * callback whose half arrives first creates the entry, and the other callback completes it.
     */
    private class RawData {
        private static final int DATA_TYPE_RAW = 0;
        private static final int DATA_TYPE_THUMBNAIL = 1;
        private DirectBuffer mRawBuffer = null;
        private DirectBuffer mThumbnailBuffer = null;
        private Size mThumbnailSzie = null;
        private Size mRawSize = null;
        private TotalCaptureResult mCaptureResult;

        /**
         * Fills only the half named by type, and the other half stays null until its setter runs.
         * Any type other than the two constants leaves both halves null.
         */
        RawData(int type, DirectBuffer dataBuffer, Size dataSize, TotalCaptureResult CaptureResult) {
            if (type == DATA_TYPE_RAW) {
                mRawBuffer = dataBuffer;
                mRawSize = dataSize;
            } else if (type == DATA_TYPE_THUMBNAIL) {
                mThumbnailBuffer = dataBuffer;
                mThumbnailSzie = dataSize;
            }
            mCaptureResult = CaptureResult;
        }

        /**
         * Needs both halves: if either is missing, it reports error code 0 to the picture callback
         * and returns without touching the DNG node. Otherwise it loads DNG metadata from the
         * capture result, capabilities and raw size, and sets the thumbnail with the result's JPEG
         * thumbnail size. Only after that does it push the raw image into the picture input port.
         */
        void dngCreate() {
            if (mRawBuffer == null) {
                CLog.e(PRO_PHOTO_TAG, "RawBuffer has not filled.");
                CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                return;
            }
            if (mThumbnailBuffer == null) {
                CLog.e(PRO_PHOTO_TAG, "ThumbnailBuffer has not filled.");
                CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                return;
            }
            mDngManageNode.loadDngMetadata(mCaptureResult, mCamDevice.getCamCapability(), mRawSize);
            mDngManageNode.setThumbnailBuffer(mThumbnailBuffer, mThumbnailSzie, mCaptureResult.get(CaptureResult.JPEG_THUMBNAIL_SIZE));

            // Describes the raw buffer as RAW_SENSOR at the raw size, with the capture result
            // attached and no stride info.
            ImageBuffer rawImageBuffer = ImageBuffer.wrap(mRawBuffer,
                    new ImageInfo(mRawSize, ImageFormat.RAW_SENSOR, 0, mCaptureResult, ImageInfo.StrideInfo.EMPTY_STRIDE_INFO));

            Node.set(mDngManageNode.INPUTPORT_PICTURE, rawImageBuffer);
        }

        TotalCaptureResult getCaptureResult() {
            return mCaptureResult;
        }

        /**
         * Also replaces the stored capture result with the raw frame's own result, even though the
         * caller has already checked that the two are equal.
         */
        void setRawData(DirectBuffer dataBuffer, Size dataSize, TotalCaptureResult captureResult) {
            mRawBuffer = dataBuffer;
            mCaptureResult = captureResult;
            mRawSize = dataSize;
        }

        void setThumbnailData(DirectBuffer dataBuffer, Size dataSize) {
            mThumbnailBuffer = dataBuffer;
            mThumbnailSzie = dataSize;
        }
    }

    /**
     * Reads mCamDevice once into a local so the null check and the later call use the same value.
     * Nothing is sent while no device is set or no palm detection callback is registered.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            CamDevice camDevice = mCamDevice;
            if (camDevice == null) {
                return;
            }
            Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(cb -> cb.onPalmDetection(timestamp, rect, camDevice));
        }
    };

    /**
     * Any failure reported by the DNG node reaches the picture callback as error code 0.
     */
    private final DngManageNode.NodeCallback mDngNodeCallback = () -> CallbackHelper.PictureCallbackHelper.onError(
            PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);

    /**
     * After a finished DNG is delivered, the map entry for its timestamp is deleted and the
     * pending count drops. When the count reaches zero the whole map is cleared, so leftover
     * unpaired halves go too. For example, with two raw shots pending (count 2), the first DNG
     * deletes its entry and leaves count 1, and the second leaves 0 and empties the map. With no
     * raw picture callback set, the DNG is only logged, and the map and count stay unchanged.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mDngPacking = (data, info) -> {
        CLog.i(PRO_PHOTO_TAG, "onDataReceived : mDngPacking %s", data);
        if (mRawPictureCallback != null) {
            CallbackHelper.RawPictureCallbackHelper.onPictureTaken(PRO_PHOTO_TAG, mRawPictureCallback, data, info, mCamDevice);
            synchronized (mTimestampToRawDataMap) {
                mTimestampToRawDataMap.delete(data.getImageInfo().getTimestamp());
                mRawCaptureCount--;
                if (mRawCaptureCount == 0) {
                    mTimestampToRawDataMap.clear();
                }
            }

        } else {
            CLog.e(PRO_PHOTO_TAG, "onDataReceived - RawPictureCallback is null");
        }
    };

    /**
     * Fixes the stream formats: YUV for preview and thumbnail callbacks, JPEG for the first
     * compressed picture and RAW_SENSOR for the first raw picture. The device callbacks installed
     * here use nodes that exist only between initializeMaker and releaseMaker.
     */
    public ProPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;

        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;

        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Frames are skipped while the preview lock's flag is disabled. Otherwise each frame goes
        // to the palm node chain first and then to the app's preview callback, and the lock is
        // released in finally even if either step throws.
        mCamDeviceMainPreviewCallback = (imageBuffer, obj) -> {
            if (!mPreviewProcessLock.lockIfFlagEnabled()) {
                return;
            }
            try {
                mProBgNodeChainExecutor.execute(imageBuffer, new ExtraBundle());
                CallbackHelper.PreviewCallbackHelper.onPreviewFrame(PRO_PHOTO_TAG, mMainPreviewCallback, imageBuffer, mCamDevice);
            } finally {
                mPreviewProcessLock.unlock();
            }
        };

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            // The failure reason itself is passed through to the app as the error code.
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(PRO_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());

                CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            // While a delayed shutter is pending, this device shutter is dropped, and
            // onPictureTaken sends the shutter using the first picture frame's timestamp instead.
            @Override
            public void onShutter(Long timeStamp) {
                if(mDelayedShutter) {
                    return;
                }
                CallbackHelper.PictureCallbackHelper.onShutter(PRO_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }

            // Runs under the picture lock; if its flag is disabled, the frame is refused with
            // error code 0. Every path after the lock, including both early returns, reaches the
            // unlock in finally.
            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extras, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(PRO_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b", pictureData, hasThumbnailImage);

                if (!mPictureProcessLock.lockIfFlagEnabled()) {
                    CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    return;
                }

                try {
                    ImageInfo imageInfo = pictureData.getImageInfo();
                    // The flag is cleared right after the first frame sends the shutter, so a
                    // later frame of the same capture (takeRawPicture asks for both JPEG and raw)
                    // does not send it again.
                    if (mDelayedShutter) {
                        CallbackHelper.PictureCallbackHelper.onShutter(PRO_PHOTO_TAG, mPictureCallback, imageInfo.getTimestamp(), mCamDevice);
                        mDelayedShutter = false;
                    }

                    switch (imageInfo.getFormat()) {
                        // JPEG frames need no pairing: the thumbnail is sent from the JPEG first,
                        // then the picture itself.
                        case ImageFormat.JPEG:
                            sendJpegThumbnail(pictureData);
                            CallbackHelper.PictureCallbackHelper.onPictureTaken(PRO_PHOTO_TAG, mPictureCallback, pictureData, extras, mCamDevice);
                            return;
                        // Raw frames are paired with the thumbnail-callback frame that carries the
                        // same sensor timestamp.
                        case ImageFormat.RAW_SENSOR:
                            synchronized (mTimestampToRawDataMap) {
                                TotalCaptureResult captureResult = imageInfo.getCaptureResult();
                                Long timestamp = SemCaptureResult.get(captureResult, CaptureResult.SENSOR_TIMESTAMP);
                                RawData rawData = mTimestampToRawDataMap.get(timestamp);
                                // The raw size is recomputed from this frame's capture result,
                                // using the same rule as connectCamDevice. If only the maximum raw
                                // size is supported, the first listed raw size is used. Otherwise
                                // a size is taken from the scaler's JPEG sizes for the stream type
                                // in the result, matched by ratio to the first picture size.
                                Size pictureSize = camCapability.getSamsungFeatureMaxRawSizeOnly() ? camCapability.getRawPictureSizes().get(0)
                                        : ImageUtils.getMaximumSizeInRatio(
                                                mFirstCompPicCbImgSizeConfig.getSize(),
                                                camCapability.getSamsungScalerAvailableJpegPictureSizes(
                                                        SemCaptureResult.get(captureResult, SemCaptureResult.SENSOR_STREAM_TYPE)));

                                // If the raw half arrives first, it is stored and waits for its
                                // thumbnail. If the thumbnail is already stored and both carry
                                // equal capture results, the raw half is filled and the DNG is
                                // built. A mismatch reports error code 0 and leaves the entry in
                                // the map.
                                if (rawData == null) {
                                    mTimestampToRawDataMap.put(timestamp, new RawData(RawData.DATA_TYPE_RAW, pictureData, pictureSize, captureResult));
                                } else {
                                    if (rawData.getCaptureResult().equals(captureResult)) {
                                        rawData.setRawData(pictureData, pictureSize, captureResult);
                                        rawData.dngCreate();
                                    } else {
                                        CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - can not find same capture result data from data map.");
                                        CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                                    }
                                }
                            }
                            return;
                        // Any other format is only logged, with no error callback; the lock is
                        // still released by finally.
                        default:
                            CLog.e(PRO_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                    }
                } finally {
                    mPictureProcessLock.unlock();
                }
            }

            // Only logged; pending raw entries are removed by mDngPacking or releaseMaker, not
            // here.
            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(PRO_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", sequenceId, frameNumber);
            }

        };

        // Thumbnails matter here only for DNG pairing, so they are ignored while no raw capture is
        // pending.
        mCamDeviceThumbnailCallback = (imageBuffer, characteristics) -> {
            CLog.i(PRO_PHOTO_TAG, "ThumbnailCallback onThumbnailTaken - thumbnailData " + imageBuffer);
            if (mRawCaptureCount > 0) {
                synchronized (mTimestampToRawDataMap) {
                    ImageInfo imageInfo = imageBuffer.getImageInfo();
                    TotalCaptureResult totalCaptureResult = imageInfo.getCaptureResult();
                    Long timestamp = SemCaptureResult.get(totalCaptureResult, CaptureResult.SENSOR_TIMESTAMP);

                    ImageBuffer thumbnailBuffer = imageBuffer;
                    // A thumbnail with row padding is copied into a newly allocated packed NV21
                    // buffer sized for its dimensions. A thumbnail that is already packed is used
                    // as is, without a copy.
                    if (!imageBuffer.getImageInfo().getStrideInfo().isPackedFormat()) {
                        int bufferSize = ImageUtils.getNV21BufferSize(imageInfo.getSize());
                        thumbnailBuffer = ImageBuffer.allocate(bufferSize, null);
                        ImageUtils.convertNV21ToPackedNV21(imageBuffer, thumbnailBuffer);
                    }

                    // Mirrors the raw path. If the thumbnail arrives first, it creates the entry.
                    // Otherwise it completes the entry when the capture results are equal and
                    // builds the DNG, and on a mismatch it reports error code 0.
                    RawData rawData = mTimestampToRawDataMap.get(timestamp);
                    if (rawData == null) {
                        mTimestampToRawDataMap.put(timestamp,
                                new RawData(RawData.DATA_TYPE_THUMBNAIL, thumbnailBuffer, imageInfo.getSize(), totalCaptureResult));
                    } else {
                        if (rawData.getCaptureResult().equals(totalCaptureResult)) {
                            rawData.setThumbnailData(thumbnailBuffer, imageInfo.getSize());
                            rawData.dngCreate();
                        } else {
                            CLog.e(PRO_PHOTO_TAG, "ThumbnailCallback onThumbnailTaken - can not find same capture result data from data map.");
                            CallbackHelper.PictureCallbackHelper.onError(PRO_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                        }
                    }
                }
            }
        };
    }

    /**
     * The thumbnail size is taken from the scaler's thumbnail sizes by ratio to mRawPictureSize,
     * so it depends on connectCamDevice having set that size.
     */
    @Override
    protected void prepareThumbnailCbConfig(CamCapability capability) {
        mThumbnailCbImageSize = ImageUtils.getMinimumSizeInRatio(mRawPictureSize, capability.getSamsungScalerAvailableThumbnailSizes());
    }

    /**
     * Only the main preview callback is configured; the second argument is always null.
     */
    @Override
    protected SessionConfig.PreviewCbConfig createPreviewCbConfig(CamCapability camCapability) {
        return new SessionConfig.PreviewCbConfig(new SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption, null), null);
    }

    /**
     * Always includes a JPEG config at the first picture size. The raw config is added only when
     * mRawPictureSize is set; otherwise that slot is null.
     */
    @Override
    protected SessionConfig.PicCbConfig createFirstPicCbConfig() {
        return new SessionConfig.PicCbConfig(new SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption, null),
                null, this.mRawPictureSize != null ? new SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat, mRawPictureSize, mFirstRawPicCbOption, null) : null);
    }

    /**
     * This maker configures no second, third or depth picture streams.
     */
    @Override
    protected SessionConfig.PicCbConfig createSecondPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.PicCbConfig createThirdPicCbConfig() {
        return null;
    }

    @Override
    protected SessionConfig.DepthCbConfig createDepthCbConfig() {
        return null;
    }

    /**
     * Each surface key is on exactly when its surface is currently set.
     */
    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);
    }

    /**
     * Picks the raw size with the same rule onPictureTaken uses, but from the configured first
     * picture size and stream type. It does this before delegating to the base class.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice camDevice, DeviceConfiguration deviceConfiguration,
                                              MakerInterface.StateCallback stateCallback, Handler stateCbHandler) throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "connectCamDevice - %s, %s, %s", camDevice, deviceConfiguration, Integer.toHexString(System.identityHashCode(stateCallback)));
        CamCapability camCapability = camDevice.getCamCapability();
        mRawPictureSize = camCapability.getSamsungFeatureMaxRawSizeOnly() ? camCapability.getRawPictureSizes().get(0)
                            : ImageUtils.getMaximumSizeInRatio(deviceConfiguration.getFirstPicCbImgSizeConfig().getSize(),
                                camCapability.getSamsungScalerAvailableJpegPictureSizes(
                                        deviceConfiguration.getParameters().getStreamType().getValue()));

        super.connectCamDevice(camDevice, deviceConfiguration, stateCallback, stateCbHandler);
    }

    /**
     * Sends a request for the JPEG picture only, plus a thumbnail when a thumbnail size was
     * configured. The capture physical id falls back to the device's camera id when no physical
     * camera is running, and it must parse as an integer.
     */
    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s", dynamicShotInfo, mRunningPhysicalId,
                mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        mDelayedShutter = false;
        CamCapability camCapability = mCamDevice.getCamCapability();
        // Delays the shutter when the latest preview exposure is at or above the sensor's maximum
        // exposure and the device gives no shutter notification. For example, with both at 30 s
        // (30000000000 ns) it is delayed; at 1/60 s it stays false. A missing value on either side
        // also leaves it false.
        Long maxExposureTime = camCapability.getSensorInfoExposureTimeRange().getUpper();
        Long currentExposureTime = mLatestRepeatingCaptureResult.get().get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (maxExposureTime != null && currentExposureTime != null && currentExposureTime >= maxExposureTime && 
                !camCapability.getSamsungFeatureShutterNotificationAvailable()) {
            mDelayedShutter = true;
        }

        Builder builder = CamDeviceRequestOptions.createRequestOptions();
        // The dynamic shot hints and the physical id go into the request only when the device
        // supports them, and the preview target is then decided from the shot's extra info.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        builder.setPicture(PictureRequestType.FIRST_COMP, true);
        builder.setThumbnail(mThumbnailCbImageSize != null);

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    /**
     * Requests JPEG, raw and thumbnail together, so the picture callback and the thumbnail
     * callback both get a half to pair. The count is raised before the request is sent, so the
     * thumbnail callback already sees a pending capture, and it is lowered again if the request
     * fails. The delayed-shutter check here can only set the flag.
     */
    @Override
    public synchronized void takeRawPicture() throws CamAccessException {
        CLog.v(PRO_PHOTO_TAG, "takeRawPicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        try {
            mRawCaptureCount++;
            CamCapability camCapability = mCamDevice.getCamCapability();
            Long maxExposureTime = camCapability.getSensorInfoExposureTimeRange().getUpper();
            Long currentExposureTime = mLatestRepeatingCaptureResult.get().get(CaptureResult.SENSOR_EXPOSURE_TIME);
            if (maxExposureTime != null && currentExposureTime != null && currentExposureTime >= maxExposureTime
                    && !camCapability.getSamsungFeatureShutterNotificationAvailable()) {
                mDelayedShutter = true;
            }
            Builder builder = CamDeviceRequestOptions.createRequestOptions();
            if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            }
            builder.setPicture(PictureRequestType.FIRST_COMP, true);
            builder.setPicture(PictureRequestType.FIRST_RAW, true);
            builder.setThumbnail(true);
            mCamDevice.takePicture(builder.build());

        } catch (CamDeviceException e) {
            mRawCaptureCount--;
            throw new InvalidOperationException("takeRawPicture fail", e);
        }
    }

    /**
     * Allowed only while connected and while the device reports it is capturing. It drops any
     * pending delayed shutter before restarting the repeating preview.
     */
    @Override
    public synchronized void cancelTakePicture() throws CamAccessException {
        CLog.i(PRO_PHOTO_TAG, "cancelTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        mDelayedShutter = false;

        // 1 is the capturing state of the device
        if (1 != mCamDevice.getCaptureState()) {
            throw new IllegalStateException("camDevice is not in CAPTURING state");
        }

        try {
            mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("cancelTakePicture fail", e);
        }
    }

    /**
     * Lists the same four keys that the getter map holds.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        return new MakerPrivateKey[] {MakerPrivateKey.DEVICE_ORIENTATION, MakerPrivateKey.ENABLE_PALM_DETECTION,
                MakerPrivateKey.PALM_DETECTION_INTERVAL, MakerPrivateKey.PALM_DETECTION_MODE, };
    }

    /**
     * A key with no map entry makes requireNonNull throw. Either that or a failure inside the
     * reader lambda becomes UnsupportedOperationException with the key and class name.
     */
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> makerPrivateKey) {
        try {
            //noinspection unchecked
            return (T) Objects.requireNonNull(mProPhotoGetPrivateSettingExecutionMap.get(makerPrivateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(
                    String.format(Locale.UK, "privateKey: %s is not supported in %s", makerPrivateKey.toString(), getClass().getSimpleName()));
        }
    }

    /**
     * For the enable and mode keys, returns the result of applyRepeatingKey; otherwise returns -1,
     * including when a wrong value type or an illegal state is only logged. Access failures become
     * InvalidOperationException. Unsupported keys throw UnsupportedOperationException, which the
     * catch clauses do not intercept.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> makerPrivateKey, T value) {
        int privatekeyId = -1;
        try {
            switch (makerPrivateKey.getID()) {
                case DEVICE_ORIENTATION:
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // Enabling maps to palm node mode 2 and disabling maps to mode 0. The toggle
                    // itself is applied through the palm detection repeating key.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    privatekeyId = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Integer) value);
                    break;
                case PALM_DETECTION_MODE:
                    // The repeating key follows whether setMode reports the mode as usable for
                    // repeating, not the requested value.
                    boolean availableForRepeatingMode = mDmcPalmNode.setMode((Integer) value);
                    privatekeyId = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, availableForRepeatingMode);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            String.format(Locale.UK, "privateKey: %s is not supported in %s", makerPrivateKey.toString(), getClass().getSimpleName()));
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(PRO_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return privatekeyId;
    }

    /**
     * Holds the preview lock for the whole setup and the picture lock while the DNG node is
     * created and bound. Preview and picture callbacks take these locks, so they do not run
     * against half-built nodes.
     */
    @Override
    protected void initializeMaker() {
        CLog.i(PRO_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();

            try {
                mDngManageNode = new DngManageNode(mDngNodeCallback);
                mDngManageNode.initialize(true);
                Node.setOutputPortDataCallback(mDngManageNode.OUTPUTPORT_PICTURE, mDngPacking);
            } finally {
                mPictureProcessLock.unlock();
            }

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(), camCapability.getSensorOrientation(), mPalmNodeCallback);
            // The chain holds only the palm node on the background preview port; the preview
            // callback feeds it through the executor built from it.
            NodeChain.Key<ImageBuffer, Void> proBgPrevNodeChainKey =
                    new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            };
            NodeChain<ImageBuffer, Void> proBgPrevNodeChain = new NodeChain<>(proBgPrevNodeChainKey);
            proBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mProBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(proBgPrevNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(PRO_PHOTO_TAG, "initializeMaker X");
    }

    /**
     * Takes the locks in the same order as initializeMaker, preview then picture, and releases
     * each node under its lock before setting it to null. Pending raw entries are cleared
     * afterwards, outside those locks but under the map's own monitor.
     */
    @Override
    protected void releaseMaker() {
        CLog.i(PRO_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mDngManageNode != null) {
                    mDngManageNode.release();
                    mDngManageNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            if (mProBgNodeChainExecutor != null) {
                mProBgNodeChainExecutor.release();
                mProBgNodeChainExecutor = null;
            }

            mDmcPalmNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }

        synchronized (mTimestampToRawDataMap) {
            mTimestampToRawDataMap.clear();
        }
    }

    /**
     * Identifies this maker to the base class as the pro maker.
     */
    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_PRO;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return PRO_PHOTO_TAG;
    }
}
