/*
 * Sets up a night-mode photo pipeline on a camera device and turns device output into pictures,
 * thumbnails and detection events. Preview frames pass through a background chain of scene
 * detection, intelligent guide and palm detection nodes before reaching the preview callback.
 * Captured JPEG pictures are delivered as they arrive, while YUV pictures are encoded by a JPEG
 * node whose output feeds a HEIF node. The encoders and background nodes are built in
 * initializeMaker and torn down in releaseMaker under the preview and picture locks, and the
 * capture callbacks run only while those locks' flags are enabled. Private settings are routed to
 * the base class or to the detection nodes.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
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
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.SuperNightRawStreamConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Photo maker for night captures that adds scene detection, palm detection and on-host JPEG/HEIF
 * encoding on top of the processing maker base.
 */
class SuperNightPhotoMaker extends ProcessingPhotoMakerBase {

    private static final CLog.Tag SUPER_NIGHT_PHOTO_TAG = new CLog.Tag(SuperNightPhotoMaker.class.getSimpleName());

    public SuperNightPhotoMaker(Handler makerHandler, Context context) {
        super(makerHandler, context);
        // image format settings for SuperNight
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondCompPicCbImageFormat = ImageFormat.JPEG;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThirdCompPicCbImageFormat = ImageFormat.JPEG;
        mThirdUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Runs only when the preview lock's flag is enabled and the lock is taken; otherwise the
        // frame is dropped. Each frame goes to the background node chain before the client preview
        // callback sees it.
        mCamDeviceMainPreviewCallback = (imageBuffer, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mSuperNightBgNodeChainExecutor.execute(imageBuffer, ExtraBundle.obtain());
                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(SUPER_NIGHT_PHOTO_TAG, mMainPreviewCallback, imageBuffer, mCamDevice);
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Translates device picture events into client picture callbacks, encoding uncompressed
        // frames locally before they reach the client.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(SUPER_NIGHT_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                // The device failure reason is passed through unchanged as the client error code.
                CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int burstId, long lastFrameNumber) {
                CLog.i(SUPER_NIGHT_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d", burstId, lastFrameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer imageBuffer, ExtraBundle extras, CamCapability camCapability, boolean hasThumbnail) {
                CLog.i(SUPER_NIGHT_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        imageBuffer, hasThumbnail);
                // While the picture lock's flag is disabled, for example during init or release,
                // no frame is processed and the client gets error 0 instead.
                if (mPictureProcessLock.lockIfFlagEnabled()) {
                    try {
                        ImageInfo imageInfo = imageBuffer.getImageInfo();
                        switch (imageInfo.getFormat()) {
                            case ImageFormat.JPEG:
                                // When the device did not attach a thumbnail, one is produced from
                                // the JPEG before the picture itself is delivered.
                                if (!hasThumbnail) {
                                    sendJpegThumbnail(imageBuffer);
                                }
                                CallbackHelper.PictureCallbackHelper.onPictureTaken(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, imageBuffer, extras, mCamDevice);
                                break;
                            // YUV frames are not delivered here; the encoder node gets the frame
                            // and the finished picture arrives later through
                            // mEncodeResultCallback.
                            case ImageFormat.YUV_420_888:
                                JpegNodeBase.CompressConfiguration compressConfig = new JpegNodeBase.CompressConfiguration();
                                compressConfig.compressType = 0;
                                compressConfig.camCapability = camCapability;
                                compressConfig.addThumbnail = true;
                                // Row stride and height slice come from the buffer so the encoder
                                // reads rows at the device's real padding rather than at the image
                                // width.
                                compressConfig.rowStride = imageBuffer.getImageInfo().getStrideInfo().getRowStride();
                                compressConfig.heightSlice = imageBuffer.getImageInfo().getStrideInfo().getHeightSlice();
                                mJpegNode.setCompressConfiguration(compressConfig);
                                Node.set(mJpegNode.INPUTPORT_PICTURE, imageBuffer);
                                break;
                            default:
                                CLog.e(SUPER_NIGHT_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat" + imageInfo.getFormat());
                        }
                        // Every frame, including one with an unsupported format, is also handed to
                        // the intelligent guide node.
                        Node.set(mIntelligentGuideNode.INPUTPORT_PICTURE, imageBuffer);
                    } finally {
                        mPictureProcessLock.unlock();
                    }
                } else {
                    CLog.e(SUPER_NIGHT_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                }
            }

            @Override
            public void onShutter(Long timestampNs) {
                CallbackHelper.PictureCallbackHelper.onShutter(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, timestampNs, mCamDevice);
            }
        };
    }

    @Override
    protected void prepareRawPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        mFirstRawPicCbImgSizeConfig = null;
        mSecondRawPicCbImgSizeConfig = null;
        mThirdRawPicCbImgSizeConfig = null;

        mFirstRawPicCbImageFormat = 0;
        mSecondRawPicCbImageFormat = 0;
        mThirdRawPicCbImageFormat = 0;

        if (!camCapability.getSamsungFeatureSuperNightPPPAvailable()) {
            // no SuperNight RAW streams without the feature
            return;
        }

        // With multi-RAW support only one RAW stream is used. For example, with a 4000x3000
        // compressed size and configs of 2000x1500 then 4000x3000, the first is skipped because it
        // is too small, and the second is taken.
        if (camCapability.getSamsungFeatureSingleCamSupportMultiRawStream()) {
            // first RAW stream that is at least as large as the compressed picture
            for (SuperNightRawStreamConfig info : camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()) {
                Size rawCbImageSize = info.getSize();
                // mFirstCompPicCbImgSizeConfig must already be set; it is read without a null
                // check.
                if (rawCbImageSize.getWidth() < mFirstCompPicCbImgSizeConfig.getSize().getWidth()
                        || rawCbImageSize.getHeight() < mFirstCompPicCbImgSizeConfig.getSize().getHeight()) {
                    continue;
                }
                mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(new Size(rawCbImageSize.getWidth(), rawCbImageSize.getHeight()), Integer.toString(info.getDeviceId()), null);
                mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                break;
            }
        } else {
            // Otherwise configs are sorted into slots by distinct size in iteration order. A
            // config with the same size as the first slot is skipped, the next new size fills the
            // second slot, and any size differing from both fills the third slot, replacing an
            // earlier one. Sizes A, A, B, C, D give A, B and D.
            for (SuperNightRawStreamConfig info : camCapability.getSamsungScalerAvailableSuperNightRawStreamConfigs()) {
                Size rawCbImageSize = info.getSize();
                if (mFirstRawPicCbImgSizeConfig == null) {
                    mFirstRawPicCbImgSizeConfig = new PicCbImgSizeConfig(new Size(rawCbImageSize.getWidth(), rawCbImageSize.getHeight()), Integer.toString(info.getDeviceId()), null);
                    mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
                } else if (!Objects.equals(mFirstRawPicCbImgSizeConfig.getSize(), rawCbImageSize)) {
                    if (mSecondRawPicCbImgSizeConfig == null) {
                        mSecondRawPicCbImgSizeConfig = new PicCbImgSizeConfig(new Size(rawCbImageSize.getWidth(), rawCbImageSize.getHeight()), Integer.toString(info.getDeviceId()), null);
                        mSecondRawPicCbImageFormat = ImageFormat.RAW_SENSOR;

                        // physical camera id goes into the upper bits of the option
                        mSecondRawPicCbOption = 2;
                        // For a physical id of 3 this gives 2 | (3 << 16) = 196610. parseInt
                        // throws if the device id string is not numeric.
                        mSecondRawPicCbOption |= Integer.parseInt(mSecondRawPicCbImgSizeConfig.getPhysicalId()) << 16;
                    } else if (!Objects.equals(mSecondRawPicCbImgSizeConfig.getSize(), rawCbImageSize)) {
                        mThirdRawPicCbImgSizeConfig = new PicCbImgSizeConfig(new Size(rawCbImageSize.getWidth(), rawCbImageSize.getHeight()), Integer.toString(info.getDeviceId()), null);
                        mThirdRawPicCbImageFormat = ImageFormat.RAW_SENSOR;

                        mThirdRawPicCbOption = 2;
                        mThirdRawPicCbOption |= Integer.parseInt(mThirdRawPicCbImgSizeConfig.getPhysicalId()) << 16;
                    }
                }
            }
        }
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        // The compressed and uncompressed streams share the compressed size. When no RAW stream
        // was chosen, the RAW entry gets format 0 and a null size.
        return new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat, mFirstCompPicCbImgSizeConfig.getSize(), mFirstUnCompPicCbOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat, mFirstRawPicCbImgSizeConfig != null ? mFirstRawPicCbImgSizeConfig.getSize() : null, mFirstRawPicCbOption, null)
        );
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        // Second and third slots are optional, so every size is null-checked and a missing slot
        // yields null sizes.
        return new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mSecondCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondCompPicCbOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat, mSecondCompPicCbImgSizeConfig != null ? mSecondCompPicCbImgSizeConfig.getSize() : null, mSecondUnCompPicCbOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(mSecondRawPicCbImageFormat, mSecondRawPicCbImgSizeConfig != null ? mSecondRawPicCbImgSizeConfig.getSize() : null, mSecondRawPicCbOption, null)
        );
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        return new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mThirdCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdCompPicCbOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(mThirdUnCompPicCbImageFormat, mThirdCompPicCbImgSizeConfig != null ? mThirdCompPicCbImgSizeConfig.getSize() : null, mThirdUnCompPicCbOption, null),
                new CamDevice.SessionConfig.ImageCbConfig(mThirdRawPicCbImageFormat, mThirdRawPicCbImgSizeConfig != null ? mThirdRawPicCbImgSizeConfig.getSize() : null, mThirdRawPicCbOption, null)
        );
    }

    @Override
    protected CamDevice.SessionConfig.DepthCbConfig createDepthCbConfig() {
        // No depth stream is configured for this maker.
        return null;
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE, mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE, mExtraSurface != null);

    }

    /**
     * Getter table for the six extra private keys. Each lambda reads its node when called, so it
     * sees the nodes built in initializeMaker; before that the call fails and
     * getPrivateSettingInternal turns the failure into UnsupportedOperationException.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mSuperNightGetPrivateSettingExecutionMap = new HashMap<MakerPrivateKey.ID, Callable<Object>>() {{
        put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mDmcPalmNode.getDeviceOrientation());
        put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
        put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
        put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
        put(MakerPrivateKey.ID.SCENE_DETECTION_MODE, () -> mSceneDetectionNode.getSceneDetectMode());
        put(MakerPrivateKey.ID.SUPPORTED_SCENE_MODE, () -> mSceneDetectionNode.getSupportedSceneMode());
    }};

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] privateKeys = {MakerPrivateKey.DEVICE_ORIENTATION, MakerPrivateKey.ENABLE_PALM_DETECTION, MakerPrivateKey.PALM_DETECTION_INTERVAL, MakerPrivateKey.PALM_DETECTION_MODE,
                MakerPrivateKey.SCENE_DETECTION_MODE, MakerPrivateKey.SUPPORTED_SCENE_MODE};
            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + privateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(privateKeys, 0, mAvailableMakerPrivateKeys, parentsPrivateKeys.length, privateKeys.length);
        }
        return mAvailableMakerPrivateKeys;
    }

    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        } else {
            try {
                Callable<T> callable = (Callable<T>) mSuperNightGetPrivateSettingExecutionMap.get(privateKey.getID());
                Objects.requireNonNull(callable);
                return callable.call();
            } catch (Exception e) {
                throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s", privateKey.toString(), getClass().getSimpleName()));
            }
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> superNightPrivateKey, T value) {
        int superNightResult = super.setPrivateSettingInternal(superNightPrivateKey, value);
        try {
            switch (superNightPrivateKey.getID()) {
                case SCENE_DETECTION_MODE:
                    // Any positive mode enables scene detection, and zero or a negative value
                    // disables it. A non-Integer value throws ClassCastException, which is logged
                    // below.
                    boolean enable = ((Integer) value) > 0;
                    // When the node is active with a different mode, it is deinitialized so the
                    // following initialize starts with the new mode. Switching from mode 1 to mode
                    // 2 runs deinitialize, setSceneDetectMode(2), then initialize.
                    if (enable && mSceneDetectionNode.isActivated()
                            && !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                        mSceneDetectionNode.deinitialize();
                    }
                    mSceneDetectionNode.setSceneDetectMode((Integer) value);
                    if (enable) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }
                    superNightResult = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION, enable);
                    break;
                case PALM_DETECTION_MODE:
                    // setMode's boolean result decides whether the palm detection repeating key is
                    // turned on.
                    superNightResult = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, mDmcPalmNode.setMode((Integer) value));
                    break;
                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // Maps the on/off switch to palm modes 2 and 0, then sets the repeating key
                    // from the same boolean.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    superNightResult = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION, (Boolean) value);
                    break;
                // The orientation is shared by all three preview analysis nodes so their results
                // agree.
                case DEVICE_ORIENTATION:
                    mSceneDetectionNode.setDeviceOrientation((Integer) value);
                    mIntelligentGuideNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    break;
                default:
                    // Keys that neither this class nor the base class support are rejected. That
                    // UnsupportedOperationException is not caught below.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), superNightPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                superNightPrivateKey.toString(), getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(SUPER_NIGHT_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return superNightResult;
    }

    /**
     * Receives the HEIF node's output, the last stage of the encoder chain, and sends it as the
     * picture data.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mEncodeResultCallback = (encodeResult, extra) -> {
        CLog.v(SUPER_NIGHT_PHOTO_TAG, "onDataReceived : mEncodeJpeg " + encodeResult);
        sendPictureData(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, encodeResult, extra);
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            // mCamDevice is read once into a local so the null check and the event use the same
            // device even if the field changes meanwhile.
            CamDevice device = mCamDevice;
            if (device != null) {
                Optional.ofNullable(mPalmDetectionEventCallback)
                        .ifPresent(camDevicePalmDetectionEventCallback -> camDevicePalmDetectionEventCallback.onPalmDetection(timestamp, rect, device));
            }
        }
    };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int sceneType, long[] value) {
            // Events are dropped while no scene detection listener is set.
            Optional.ofNullable(mSceneDetectionEventCallback)
                    .ifPresent(camDeviceSceneDetectionEventCallback -> camDeviceSceneDetectionEventCallback.onSceneDetectionEvent(sceneType, value, mCamDevice));
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            // Every encoder error is reported to the client as code 0.
            CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int percent) {
            // Maps encoder progress onto the last tenth of the client's scale with integer
            // division: 0 becomes 90, 55 becomes 95 and 100 becomes 100.
            CallbackHelper.PictureCallbackHelper.onProgress(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, percent / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer buffer, int pictureFormat, Size size) {
            // The thumbnail is wrapped as a tightly packed image, with stride equal to width and
            // height slice equal to height, and a zero timestamp.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SUPER_NIGHT_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(
                            buffer,
                            new ImageInfo(
                                    size, pictureFormat, 0L, null,
                                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                    mCamDevice);
        }
    };

    private final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int errorCode) {
            // Every HEIF error is reported to the client as code 0, the same as for JPEG errors.
            CallbackHelper.PictureCallbackHelper.onError(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onProgress(int percent) {
            // Uses the same 90-to-100 progress mapping as the JPEG node.
            CallbackHelper.PictureCallbackHelper.onProgress(SUPER_NIGHT_PHOTO_TAG, mPictureCallback, percent / 10 + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer buffer, int pictureFormat, Size size) {
            // Built the same way as the JPEG thumbnail: tightly packed, with a zero timestamp.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(SUPER_NIGHT_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(
                            buffer,
                            new ImageInfo(
                                    size, pictureFormat, 0L, null,
                                    new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight()))),
                    mCamDevice);
        }
    };

    /**
     * Created in initializeMaker and set to null in releaseMaker. mJpegNode and mHeifNode change
     * only under the picture lock, and the others only under the preview lock.
     */
    private DmcPalmNode mDmcPalmNode;
    private SecHeifNode mHeifNode;
    private JpegNodeBase mJpegNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private MakerUtils.BackgroundNodeChainExecutor mSuperNightBgNodeChainExecutor;

    @Override
    protected CLog.Tag getMakerTag() {
        return SUPER_NIGHT_PHOTO_TAG;
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_SUPER_NIGHT;
    }

    @Override
    protected void onPreviewResult(CaptureResult result, CamCapability camCapability) {
        Optional.ofNullable(mIntelligentGuideNode)
                .filter(Node::isActivated)
                .ifPresent(intelligentGuideNode -> intelligentGuideNode.setLatestRepeatingCaptureResult(result));
        Optional.ofNullable(mSceneDetectionNode)
                .filter(Node::isActivated)
                .ifPresent(dmcSceneDetectNode -> dmcSceneDetectNode.onRepeatingCaptureResult(result, !mIsIPPCapturing));
    }

    @Override
    protected void initializeMaker() {
        super.initializeMaker();
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "initializeMaker E");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mHeifNode = new SecHeifNode(camCapability, mHeifNodeCallback);
                // The node given true as the first argument depends on the encode format: the HEIF
                // node for HEIF, and the JPEG node otherwise.
                if (mPictureEncodeFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF) {
                    mJpegNode.initialize(false, true);
                    mHeifNode.initialize(true, true);
                } else {
                    mJpegNode.initialize(true, true);
                    mHeifNode.initialize(false, true);
                }
                // The JPEG output always feeds the HEIF input, and only the HEIF output reaches
                // the client, so every locally encoded picture passes through both nodes.
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mHeifNode.INPUTPORT_PICTURE);
                Node.setOutputPortDataCallback(mHeifNode.OUTPUTPORT_PICTURE, mEncodeResultCallback);
            } finally {
                mPictureProcessLock.unlock();
            }

            // Stays null unless sensor crop is supported. In that case the stream type from the
            // picture request settings selects which active array size scene detection uses.
            Integer sensorStreamType = null;
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                sensorStreamType = SemCaptureRequest.get(mPictureRequestBuilderMap,
                        mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }
            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(
                            mMainPreviewCbSize,
                            camCapability.getSensorInfoActiveArraySize(sensorStreamType),
                            camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(),
                            mContext),
                    mSceneDetectionCallback);

            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize, camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(), mPalmNodeCallback);

            // The chain runs scene detection, intelligent guide and palm detection in that order
            // on background preview ports. The executor built from it is fed by the preview
            // callback.
            NodeChain<ImageBuffer, Void> superNightBgPrevNodeChain = new NodeChain<ImageBuffer, Void>(
                    new NodeChain.Key<ImageBuffer, Void>(1, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    });
            superNightBgPrevNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            superNightBgPrevNodeChain.addNode(mIntelligentGuideNode, IntelligentGuideNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            superNightBgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mSuperNightBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(superNightBgPrevNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        super.releaseMaker();
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "releaseMaker");
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mHeifNode != null) {
                    mHeifNode.release();
                    mHeifNode = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            if (mSuperNightBgNodeChainExecutor != null) {
                mSuperNightBgNodeChainExecutor.release();
                mSuperNightBgNodeChainExecutor = null;
            }
            mDmcPalmNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    public synchronized int stopBurstPictureRepeating() throws CamAccessException {
        CLog.v(SUPER_NIGHT_PHOTO_TAG, "stopBurstPictureRepeating");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        return super.stopBurstPictureRepeatingInternal();
    }

    @Override
    public synchronized void takePicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // The capture uses the running physical id when one is set and the camera id otherwise.
        // Either must parse as an integer, or this throws.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            // Whether the preview target joins the capture is decided from the dynamic shot extra
            // info.
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }

        if (mPictureEncodeFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF) {
            // HEIF output needs an uncompressed frame so the local encoder chain can produce it.
            // No device thumbnail is requested here because the encoder nodes report their own
            // thumbnail.
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.UN_COMP), PictureDataInfo.PicFormat.UN_COMP, true);
        } else {
            builder.setPictureRequestOption(getPicType(PictureDataInfo.PicFormat.COMP), PictureDataInfo.PicFormat.COMP, true);
            // A device thumbnail is requested only when a thumbnail size has been configured.
            builder.setThumbnail(mThumbnailCbImageSize != null);
        }

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void stopTakePicture() throws CamAccessException {
        CLog.i(SUPER_NIGHT_PHOTO_TAG, "stopTakePicture");
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // 1 is the CAPTURING state
        if (mCamDevice.getCaptureState() != 1) {
            throw new IllegalStateException("camDevice is not in CAPTURING state");
        }
        try {
            mCamDevice.restartPreviewRepeating();
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("stopTakePicture fail", e);
        }
    }
}
