/*
 * Builds dual-camera bokeh photos by routing camera device output through chains of processing
 * nodes. Uncompressed YUV pictures go to the dual bokeh node, then JPEG encoding, then SEF
 * handling that makes a round trip through a temporary file using two converter nodes, and finally
 * reach the picture callback. JPEG pictures from the device skip the chain and go straight to the
 * client. Preview frames feed a background chain made of palm detection and scene detection nodes.
 * connectCamDevice chooses physical multi-camera mode and the main and sub ids before the base
 * class connects, initializeMaker builds the nodes under the preview and picture locks, and
 * releaseMaker tears them down; the private-setting getters and setters reach into those nodes.
 */
package com.samsung.android.camera.core2.maker;

import static com.samsung.android.camera.core2.CamDeviceRequestOptions.PictureRequestType.FIRST_COMP;
import static com.samsung.android.camera.core2.CamDeviceRequestOptions.PictureRequestType.FIRST_RAW;
import static com.samsung.android.camera.core2.CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP;
import static com.samsung.android.camera.core2.CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PicCbImgSizeConfig;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehDummyNode;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/**
 * @hide
 */
class DualBokehPhotoMaker extends ProcessingPhotoMakerBase {

    private static final CLog.Tag DUAL_BOKEH_PHOTO_TAG = new CLog.Tag(DualBokehPhotoMaker.class.getSimpleName());

    /**
     * Maps each private key id to a getter that runs at call time, so it reads whichever node the
     * field holds at that moment. An id with no entry makes get return null, and the resulting
     * NullPointerException from call() is caught in getPrivateSettingInternal, which turns it into
     * UnsupportedOperationException. The same happens when a node field is still null because
     * initializeMaker has not run.
     */
    private final HashMap<MakerPrivateKey.ID, Callable<Object>> mDualBokehGetPrivateSettingExecutionMap =
            new HashMap<MakerPrivateKey.ID, Callable<Object>>() {{
                put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mDualBokehNode.getDeviceOrientation());
                put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
                put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
                put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
                put(MakerPrivateKey.ID.SCENE_DETECTION_MODE, () -> mSceneDetectionNode.getSceneDetectMode());
            }};

    /**
     * Both converter nodes share this callback, so a failure in either direction is reported as a
     * picture error with code 0.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback,
                    0, mCamDevice);
        }
    };

    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        /**
         * callback for palm event
         *
         * @param timestamp time stamp
         * @param rect      rectangle about palm region
         */
        @Override
        public void onPalmRect(Long timestamp, Rect rect) {
            // Copies the field into a local, so the null check and the later use inside the lambda
            // see the same reference even if the field changes in between.
            CamDevice camDevice = mCamDevice;
            if (camDevice != null) {
                // If no palm listener is registered, the palm rectangle is dropped without any
                // error.
                Optional.ofNullable(mPalmDetectionEventCallback)
                        .ifPresent(callback -> callback.onPalmDetection(timestamp, rect, camDevice));
            }
        }
    };

    /**
     * Holds the main and sub physical ids, sorted by StringUtils.NumComparator, in multi-camera
     * mode, and is null otherwise. createMakerRequestBuilder passes it as the id set for the
     * combined picture request builder.
     */
    private Set<String> mDualBokehIds;

    private final DualBokehNodeBase.NodeCallback mDualBokehNodeCallback = new DualBokehNodeBase.NodeCallback() {
        @Override
        public void onProgress(ExtraBundle extraBundle, int progress) {
            // Maps the node's progress into the 90 to 100 band using integer division: 0 gives 90,
            // 55 gives 95, and 100 gives 100.
            CallbackHelper.PictureCallbackHelper.onProgress(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, (progress / 10) + 90, mCamDevice);
        }

        @Override
        public void onError(int errorCode) {
            // Only error codes 1 and 2 reach the client, as a picture error with code 0; any other
            // code is ignored here.
            if (errorCode == 1 || errorCode == 2) {
                CallbackHelper.PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback,
                        0, mCamDevice);
            }

        }

        @Override
        public void onSefData(Map<Integer, byte[]> data) {
            // SEF data produced by the bokeh node is installed as the SEF node's process, so the
            // SEF stage later in the picture chain can apply it to the encoded picture.
            mSefNode.setSefProcess(SefNode.createDualBokehSefProcess(5, data));
        }
    };

    private final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int error) {
            CallbackHelper.PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback,
                    0, mCamDevice);
        }

        @Override
        public void onProgress(int progress) {
            // Uses the same 90 to 100 mapping as the bokeh node, so both stages report progress
            // into the same final band.
            CallbackHelper.PictureCallbackHelper.onProgress(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, (progress / 10) + 90, mCamDevice);
        }

        @Override
        public void onThumbnail(DirectBuffer data, int format, Size size) {
            // Wraps the raw thumbnail with a row stride equal to the width and a height slice
            // equal to the height. The timestamp is 0 and there is no capture result, because the
            // JPEG node supplies only the buffer, format and size.
            CallbackHelper.ThumbnailCallbackHelper.onThumbnailTaken(DUAL_BOKEH_PHOTO_TAG, mThumbnailCallback,
                    ImageBuffer.wrap(data, new ImageInfo(size, format, 0L, null, new ImageInfo.StrideInfo(size, size.getWidth(), size.getHeight())))
                    , mCamDevice);

        }

    };

    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int sceneIndex, long[] sceneInfo) {
            // Nothing is logged or forwarded when no scene listener is registered.
            Optional.ofNullable(mSceneDetectionEventCallback)
                    .ifPresent(callback -> {
                        CLog.d(DUAL_BOKEH_PHOTO_TAG, "onDetectScene : sceneIndex=" + sceneIndex + ", sceneInfo=" + Arrays.toString(sceneInfo));
                        callback.onSceneDetectionEvent(sceneIndex, sceneInfo, mCamDevice);
                    });
        }
    };

    private final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback,
                    0, mCamDevice);
        }
    };

    /**
     * Set in connectCamDevice. In multi-camera mode they hold the main id and the first other
     * physical id; otherwise both are null and mIsPhysicalMultiMode is false.
     */
    private String mMainPhysicalId;
    private String mSubPhysicalId;
    private boolean mIsPhysicalMultiMode;

    /**
     * Created in initializeMaker and cleared in releaseMaker. Callbacks and settings dereference
     * them, so they are only usable between those two calls.
     */
    private DualBokehNodeBase mDualBokehNode;
    private ConverterNode mBufferToFileConverterNode;
    private SefNode mSefNode;
    private ConverterNode mFileToBufferConverterNode;
    private DmcPalmNode mDmcPalmNode;
    private JpegNodeBase mJpegNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private MakerUtils.BackgroundNodeChainExecutor mDualBokehBgNodeChainExecutor;

    /**
     * Temporary file that the buffer-to-file converter writes into on the SEF round trip;
     * releaseMaker deletes it.
     */
    private ImageFile mTempSef;
    /**
     * Taken from the device configuration's first picture size in connectCamDevice. It sizes the
     * picture streams in multi-camera mode, sizes each processing sequence, and is stamped on
     * every picture leaving the chain.
     */
    private Size mResultPictureSize;

    /**
     * Final stage of the picture chain, receiving the buffer that the file-to-buffer converter
     * rebuilt from the SEF file.
     */
    private final Node.OutputPort.PortDataCallback<ImageBuffer> mOutPortPictureCallback = (data, extraBundle) -> {
        CLog.v(DUAL_BOKEH_PHOTO_TAG, "onDataReceived : mOutPortPictureCallback " + data);

        // Overwrites the buffer's format and size, so the client always sees a JPEG of
        // mResultPictureSize, whatever the converter recorded.
        data.getImageInfo().setFormat(ImageFormat.JPEG);
        data.getImageInfo().setSize(mResultPictureSize);

        CallbackHelper.PictureCallbackHelper.onPictureTaken(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, data, extraBundle, mCamDevice);
    };

    public DualBokehPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        // The uncompressed picture formats are not set here, because connectCamDevice sets them
        // according to multi-camera mode.
        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstCompPicCbImageFormat = ImageFormat.JPEG;
        mFirstRawPicCbImageFormat = ImageFormat.RAW_SENSOR;
        mPictureDepthCbImageFormat = ImageFormat.DEPTH16;
        mThumbnailCbImageFormat = ImageFormat.YUV_420_888;

        // Frames are passed to the background preview chain only while the preview-process flag
        // lets the lock be taken; otherwise they are dropped. The finally block makes sure the
        // lock is released even if the executor throws.
        mCamDeviceMainPreviewCallback = (previewData, camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mDualBokehBgNodeChainExecutor.execute(previewData, new ExtraBundle());
                } finally {
                    mPreviewProcessLock.unlock();
                }
            }
        };

        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override
            public void onError(CaptureFailure failure) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onError %d", failure.getReason());
                CallbackHelper.PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability,
                                       boolean hasThumbnailImage) {
                CLog.i(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);
                // When picture processing is disabled, for example outside the window between
                // initializeMaker and releaseMaker, the picture is dropped and the client gets an
                // error with code 0.
                if (!mPictureProcessLock.lockIfFlagEnabled()) {
                    CLog.e(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - pictureProcess is not enabled");
                    CallbackHelper.PictureCallbackHelper.onError(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, 0, mCamDevice);
                    return;
                }

                try {
                    ImageInfo imageInfo = pictureData.getImageInfo();
                    switch (imageInfo.getFormat()) {
                        case ImageFormat.YUV_420_888: {
                            // The compression settings are pushed into the JPEG node before the
                            // YUV frame enters the bokeh node, because the bokeh node's output
                            // flows into the JPEG node and must be encoded with this frame's
                            // stride, height slice and capability.
                            JpegNodeBase.CompressConfiguration compressConfiguration = new JpegNodeBase.CompressConfiguration();
                            compressConfiguration.compressType = 0;
                            compressConfiguration.camCapability = camCapability;
                            compressConfiguration.addThumbnail = true;
                            compressConfiguration.rowStride = imageInfo.getStrideInfo().getRowStride();
                            compressConfiguration.heightSlice = imageInfo.getStrideInfo().getHeightSlice();
                            mJpegNode.setCompressConfiguration(compressConfiguration);

                            // The dual bokeh node collects one more input than the burst count
                            Integer dsHint = SemCaptureResult.get(imageInfo.getCaptureResult(),
                                    SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT);
                            int dsMode = PublicMetadata.getDsMode(dsHint);
                            int dsPicCnt = PublicMetadata.getDsPicCnt(dsHint);
                            // A dynamic-shot mode of 0 always gives 2. For a nonzero mode with a
                            // picture count of 4, the maximum is 4 + 1 = 5. The value travels to
                            // the bokeh node in the extra bundle.
                            int maxYuvInputCount = dsMode != 0 ? dsPicCnt + 1 : 2;
                            extraBundle.put(ExtraBundle.MULTI_PICTURE_INFO_MAX_YUV_INPUT_COUNT, maxYuvInputCount);

                            // Feeding the bokeh node's input port starts the whole picture chain
                            // for this frame.
                            Node.set(mDualBokehNode.INPUTPORT_PICTURE, pictureData, extraBundle);
                            break;
                        }
                        case ImageFormat.JPEG:
                            // When the device delivered no separate thumbnail image, one is
                            // produced from the JPEG itself before the picture goes out.
                            if (!hasThumbnailImage) {
                                sendJpegThumbnail(pictureData);
                            }
                            CallbackHelper.PictureCallbackHelper.onPictureTaken(DUAL_BOKEH_PHOTO_TAG, mPictureCallback,
                                    pictureData, extraBundle, mCamDevice);
                            break;
                        // Other formats are only logged: the client gets no callback for them, and
                        // the finally block still releases the lock.
                        default:
                            CLog.e(DUAL_BOKEH_PHOTO_TAG, "PictureCallback onPictureTaken fail - unsupported pictureFormat"
                                    + imageInfo.getFormat());
                            break;
                    }
                } finally {
                    mPictureProcessLock.unlock();
                }
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.PictureCallbackHelper.onShutter(DUAL_BOKEH_PHOTO_TAG, mPictureCallback, timeStamp, mCamDevice);
            }
        };
    }

    @Override
    protected void prepareFirstPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        // In multi-camera mode the compressed size comes from the main physical camera's tetra
        // first-JPEG sizes for the current stream type. It is picked by
        // getLimitedMaximumSizeInRatio against mResultPictureSize. Otherwise the device
        // configuration's size is used as given.
        if (mIsPhysicalMultiMode) {
            Integer streamType = deviceConfiguration.getParameters().getStreamType().getValue();
            mFirstCompPicCbImgSizeConfig = new PicCbImgSizeConfig(
                    ImageUtils.getLimitedMaximumSizeInRatio(mResultPictureSize,
                            camCapability.getSamsungScalerAvailableTetraFirstJpegPictureSizes(mMainPhysicalId, streamType)),
                    null, null);
        } else {
            mFirstCompPicCbImgSizeConfig = deviceConfiguration.getFirstPicCbImgSizeConfig();
        }
    }

    @Override
    protected void prepareSecondPicCbConfig(CamCapability camCapability, DeviceConfiguration deviceConfiguration) {
        // The sub camera's size is taken from the sub id's size list using getMaximumSizeInRatio
        // rather than the limited variant. Outside multi-camera mode it is cloned from the first
        // config, so prepareFirstPicCbConfig must run first. If the clone fails, the failure is
        // only logged and the previous value stays.
        if (mIsPhysicalMultiMode) {
            Integer streamType = deviceConfiguration.getParameters().getStreamType().getValue();
            mSecondCompPicCbImgSizeConfig = new PicCbImgSizeConfig(
                    ImageUtils.getMaximumSizeInRatio(mResultPictureSize,
                            camCapability.getSamsungScalerAvailableTetraFirstJpegPictureSizes(mSubPhysicalId, streamType)),
                    null, null);
        } else {
            try {
                mSecondCompPicCbImgSizeConfig = (PicCbImgSizeConfig) mFirstCompPicCbImgSizeConfig.clone();
            } catch (CloneNotSupportedException e) {
                CLog.e(DUAL_BOKEH_PHOTO_TAG, "check if implement cloneable" + e.getMessage());
            }
        }
    }

    @Override
    protected void prepareDepthCbConfig(CamCapability camCapability) {
        // The sizes are queried for mMainPhysicalId, which is null outside multi-camera mode. An
        // UNKNOWN format or an empty list leaves the depth size null, and that null later turns
        // depth off in takePicture and in each processing sequence.
        List<Size> depth16Sizes = camCapability.getSamsungDepthAvailableDepthSizes(mMainPhysicalId, mPictureDepthCbImageFormat);
        if (mPictureDepthCbImageFormat == ImageFormat.UNKNOWN || depth16Sizes.isEmpty()) {
            mPictureDepthCbImageSize = null;
            CLog.i(DUAL_BOKEH_PHOTO_TAG, "mPictureDepthCbImageSize is null");
        } else {
            mPictureDepthCbImageSize = ArrayUtils.getMaxSize(depth16Sizes);
            CLog.i(DUAL_BOKEH_PHOTO_TAG, "mPictureDepthCbImageSize is " + mPictureDepthCbImageSize);
        }
    }

    @Override
    protected CamDevice.SessionConfig.PreviewCbConfig createPreviewCbConfig(CamCapability camCapability) {
        // The main preview callback uses a single image config with no physical id and no second
        // image config.
        return new CamDevice.SessionConfig.PreviewCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mMainPreviewCbImageFormat, mMainPreviewCbSize, mMainPreviewCbOption, null), null);
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createFirstPicCbConfig() {
        // The compressed and uncompressed slots on the main camera share the same first-compressed
        // size; the third slot takes the raw format together with the depth size and depth option.
        return new CamDevice.SessionConfig.PicCbConfig(
                new CamDevice.SessionConfig.ImageCbConfig(mFirstCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(), mFirstCompPicCbOption, mMainPhysicalId),
                new CamDevice.SessionConfig.ImageCbConfig(mFirstUnCompPicCbImageFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(), mFirstUnCompPicCbOption, mMainPhysicalId),
                new CamDevice.SessionConfig.ImageCbConfig(mFirstRawPicCbImageFormat,
                        mPictureDepthCbImageSize, mPictureDepthCbOption, mMainPhysicalId));
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createSecondPicCbConfig() {
        // Only an uncompressed stream is requested from the sub camera. Its format is UNKNOWN
        // outside multi-camera mode, because connectCamDevice sets it that way.
        return new CamDevice.SessionConfig.PicCbConfig(null,
                new CamDevice.SessionConfig.ImageCbConfig(mSecondUnCompPicCbImageFormat,
                        mSecondCompPicCbImgSizeConfig.getSize(), mSecondUnCompPicCbOption, mSubPhysicalId),
                null);
    }

    @Override
    protected CamDevice.SessionConfig.PicCbConfig createThirdPicCbConfig() {
        // This maker uses no third picture stream.
        return null;
    }

    @Override
    protected CamDevice.SessionConfig.ImageCbConfig createThumbnailCbConfig() {
        return new CamDevice.SessionConfig.ImageCbConfig(mThumbnailCbImageFormat,
                mThumbnailCbImageSize, mThumbnailCbOption, mMainPhysicalId);
    }

    @Override
    protected CamDevice.SessionConfig.DepthCbConfig createDepthCbConfig() {
        // Only the second slot of the depth config is filled, with the depth format and size on
        // the main camera.
        return new CamDevice.SessionConfig.DepthCbConfig(null,
                new CamDevice.SessionConfig.ImageCbConfig(mPictureDepthCbImageFormat,
                        mPictureDepthCbImageSize, mPictureDepthCbOption, mMainPhysicalId));
    }

    @Override
    protected void setRepeatingKey(CamCapability camCapability) {
        // Each repeating surface key is enabled only when its surface exists, so a missing surface
        // is never added to the repeating request.
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PREVIEW_SURFACE,
                mMainPreviewSurface != null);
        mRepeatingModeManager.enableRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_EXTRA_SURFACE,
                mExtraSurface != null);
    }

    @Override
    public synchronized void connectCamDevice(@NonNull CamDevice camDevice,
                                              @NonNull DeviceConfiguration deviceConfiguration,
                                              @NonNull MakerInterface.StateCallback stateCallback,
                                              @NonNull Handler handler) throws CamAccessException {
        // The result size and the physical-id fields are all assigned before
        // super.connectCamDevice runs at the end of this method, so anything the base class runs
        // during connection sees the new values.
        mResultPictureSize = deviceConfiguration.getFirstPicCbImgSizeConfig().getSize();

        CamCapability camCapability = camDevice.getCamCapability();
        Set<String> physicalIds = camCapability.getPhysicalCameraIds();
        // Multi-camera mode requires at least two physical ids and support for dynamic-shot info;
        // either condition failing falls back to single-stream behaviour.
        mIsPhysicalMultiMode = physicalIds.size() >= 2 && camCapability.getSamsungFeatureDynamicShotInfoAvailable();
        if (mIsPhysicalMultiMode) {

            mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
            mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

            // The ordered set drops duplicates and sorts ids with StringUtils.NumComparator.
            mDualBokehIds = new TreeSet<>(new StringUtils.NumComparator());
            try {
                // The capability lookup's IllegalArgumentException is rethrown as the same type
                // with the HAL message added.
                mMainPhysicalId = camCapability.getSamsungLogicalMultiCameraMainPhysicalId();
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Null MainPhysicalId received from HAL with error -" + e.getMessage());
            }
            mDualBokehIds.add(mMainPhysicalId);

            // The first physical id other than the main one is used as the sub id.
            for (String subPhysicalId : physicalIds) {
                // physicalIds is a Set with at least two entries, so at least one id differs from
                // the main id and mSubPhysicalId is always assigned. Which one is chosen depends
                // on the set's iteration order.
                if (!Objects.equals(subPhysicalId, mMainPhysicalId)) {
                    mSubPhysicalId = subPhysicalId;
                    mDualBokehIds.add(mSubPhysicalId);
                    break;
                }
            }
        } else {
            // Outside multi-camera mode the uncompressed streams are disabled through the UNKNOWN
            // format, and every id field is cleared, so values from a previous connection do not
            // leak into this one.
            mFirstUnCompPicCbImageFormat = ImageFormat.UNKNOWN;
            mSecondUnCompPicCbImageFormat = ImageFormat.UNKNOWN;
            mDualBokehIds = null;
            mMainPhysicalId = null;
            mSubPhysicalId = null;
        }

        CLog.i(DUAL_BOKEH_PHOTO_TAG, "DualBokehIds : %s MainId : %s SubId : %s", mDualBokehIds, mMainPhysicalId, mSubPhysicalId);
        super.connectCamDevice(camDevice, deviceConfiguration, stateCallback, handler);
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "connectCamDevice : ResultPictureSize=%s, FirstCompPicCbImgSizeConfig=%s SecondCompPicCbImgSizeConfig=%s", mResultPictureSize, mFirstCompPicCbImgSizeConfig, mSecondCompPicCbImgSizeConfig);
    }

    @Override
    public synchronized void takePicture(@NonNull DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takePicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);

        // Throws unless the device session is connected.
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Uses the running physical id when there is one and the logical camera id otherwise.
        // Either way the id is parsed as an int, so a non-numeric id throws NumberFormatException.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        // The dynamic-shot keys and the preview target are added only when the capability supports
        // dynamic-shot info.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, dynamicShotInfo.getDsCondition());
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
            builder.setPreview(PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo()));
        }
        // A plain capture asks for a single compressed picture. Depth and thumbnail are requested
        // only when their sizes were configured.
        builder.setPicture(FIRST_COMP, true);
        builder.setPicDepth(mPictureDepthCbImageSize != null);
        builder.setThumbnail(mThumbnailCbImageSize != null);

        try {
            mCamDevice.takePicture(builder.build());
        } catch (CamDeviceException e) {
            // Device failures reach the caller as InvalidOperationException, with the
            // CamDeviceException as the cause.
            throw new InvalidOperationException("takePicture fail", e);
        }
    }

    @Override
    public synchronized void takeProcessingPicture(@NonNull DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        try {
            // A malformed DynamicShotInfo is reported as InvalidOperationException rather than
            // IllegalArgumentException.
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }

        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        takeProcessingPictureInternal(dynamicShotInfo, null);
    }

    @Override
    public synchronized void takePostProcessingPicture(@NonNull DynamicShotInfo dynamicShotInfo, @NonNull File resultFile) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takePostProcessingPicture - dynamicShotInfo %s runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, mRunningPhysicalId, mDFovStreamType);
        try {
            ConditionChecker.checkNotNull(resultFile, "resultFile");
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }

        // Post-processing additionally requires the post processor to be in a usable state before
        // the session state is checked.
        checkPostProcessorState();
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);

        takeProcessingPictureInternal(dynamicShotInfo, resultFile);
    }

    /**
     * postModeFile is null for an in-process capture and non-null for post-processing; it goes
     * into the Sequence, which decides the process type checked below.
     */
    private void takeProcessingPictureInternal(@NonNull DynamicShotInfo dynamicShotInfo, @Nullable File postModeFile) throws CamAccessException {
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - dynamicShotInfo %s isPostMode %b runningPhysicalId %s DFovStreamType %s",
                dynamicShotInfo, postModeFile != null, mRunningPhysicalId, mDFovStreamType);

        mCapturePhysicalId = Integer.parseInt(
                Optional.ofNullable(mRunningPhysicalId)
                        .orElse(mCamDevice.getCamCapability().getCameraId()));

        // If a current sequence exists and reports isInvalid(), the new request is refused with
        // InvalidOperationException before anything is queued.
        synchronized (mCurrentPictureProcessLock) {
            Optional.ofNullable(mCurrentPictureProcessSequence)
                    .ifPresent(sequence -> {
                        if (sequence.isInvalid()) {
                            throw new InvalidOperationException("previous sequence is not finished");
                        }
                    });
        }

        List<CamDeviceRequestOptions> captureOptionsList = new ArrayList<>();
        int condition = dynamicShotInfo.getDsCondition();
        int extraInfo = dynamicShotInfo.getDsExtraInfo();
        long deviceInfo = dynamicShotInfo.getDsDeviceInfo();
        int mode = PublicMetadata.getDsMode(condition);
        boolean needSeparatedCompPic = PublicMetadata.getDsModeNeedSeparatedCompPic(mode);
        boolean needPreviewTarget = PublicMetadata.getDsExtraInfoNeedPreviewTarget(extraInfo);
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - PictureDepthCbImageSize = " + mPictureDepthCbImageSize
                + ", BrightnessValue = " + mBrightnessValue);
        // Depth is used only when a depth size was found and the preview has reported a brightness
        // value that is not negative.
        ProcessRequest.Sequence<ImageBuffer> sequence = new ProcessRequest.Sequence<>(mPictureEncodeFormat, mResultPictureSize,
                postModeFile, dynamicShotInfo, mMakerPrivateKeys, mPictureDepthCbImageSize != null && mBrightnessValue != null && mBrightnessValue >= 0);
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - " + sequence);

        // Registers a collector under the sequence id. It expects getTotalProcessCount YUV frames,
        // plus one DEPTH16 item and one RAW_SENSOR item when depth is needed, and none of either
        // when it is not.
        mBasketCollectorMap.put(sequence.getId(),
                new BasketCollector(ImageFormat.YUV_420_888, sequence.getTotalProcessCount())
                        .addItemList(0, ImageFormat.DEPTH16, sequence.needDepth() ? 1 : 0)
                        .addItemList(1, ImageFormat.RAW_SENSOR, sequence.needDepth() ? 1 : 0));

        int burstCount = 0;
        // For post-processing that needs a separate compressed picture, the hint is incremented by
        // one. The incremented value is what both getDsPicCnt and the CONTROL_DYNAMIC_SHOT_HINT
        // key receive.
        if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS && needSeparatedCompPic) {
            condition++;
        }

        // With mode 0, burstCount stays 0. The do-while loop still builds exactly one request in
        // that case.
        if (mode != 0) {
            burstCount = PublicMetadata.getDsPicCnt(condition);
        }
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "takeProcessingPictureInternal - dsPicCnt : %d", burstCount);
        final CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, condition);
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, extraInfo);
            if (mCamDevice.getCamCapability().getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, deviceInfo);
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        int burstIndex = 0;
        // Picks the streams for each frame. For post-processing with a separate compressed picture
        // and 3 frames: frame 0 has the compressed picture and thumbnail only, frame 1 has both
        // uncompressed streams, and frame 2 has only the main uncompressed stream. Without a
        // separate picture, every frame has the main uncompressed stream, and frame 0 also has the
        // compressed picture, thumbnail and sub stream. Outside post-processing, every frame has
        // the main uncompressed stream and frame 0 adds the sub stream.
        do {
            if (sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS) {
                builder.setPicture(FIRST_COMP, burstIndex == 0);
                builder.setThumbnail(burstIndex == 0);
                if (needSeparatedCompPic) {
                    builder.setPicture(FIRST_UN_COMP, burstIndex != 0);
                    builder.setPicture(SECOND_UN_COMP, burstIndex == 1);
                } else {
                    builder.setPicture(FIRST_UN_COMP, true);
                    builder.setPicture(SECOND_UN_COMP, burstIndex == 0);
                }
            } else {
                builder.setPicture(FIRST_UN_COMP, true);
                builder.setPicture(SECOND_UN_COMP, burstIndex == 0);
            }
            builder.setPreview(needPreviewTarget);
            // Raw and depth are attached only to the first frame, and only when the sequence needs
            // depth, matching the single DEPTH16 and RAW_SENSOR items the collector expects.
            builder.setPicture(FIRST_RAW, burstIndex == 0 && sequence.needDepth());
            builder.setPicDepth(burstIndex == 0 && sequence.needDepth());
            captureOptionsList.add(builder.build());
            // The builder is reused for every frame, so its stream options are cleared after each
            // build before the next frame sets its own.
            builder.clearStreamOption();
        } while (++burstIndex < burstCount);

        try {
            synchronized (mCurrentPictureProcessLock) {
                // The sequence id and the sequence are recorded together under the lock, so
                // readers see a matching pair. Neither is updated if takeMultiPicture throws.
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(captureOptionsList);
                mCurrentPictureProcessSequence = sequence;
            }
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeProcessingPictureInternal fail", e);
        }
    }

    @Override
    protected synchronized void createMakerRequestBuilder() throws CamAccessException {
        // In multi-camera mode, picture builders are created for the main id alone, the sub id
        // alone, and the combined id set. The preview builder gets a null id set, and so does the
        // combined picture builder outside multi-camera mode, because mDualBokehIds is null there.
        if (mCamDevice != null) {
            if (mIsPhysicalMultiMode) {
                createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, new TreeSet<>(Collections.singleton(mMainPhysicalId)));
                createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, new TreeSet<>(Collections.singleton(mSubPhysicalId)));
            }
            createRequestBuilder(mCamDevice, mPreviewRequestBuilderMap, 1, null);
            createRequestBuilder(mCamDevice, mPictureRequestBuilderMap, 2, mDualBokehIds);
        } else {
            CLog.e(DUAL_BOKEH_PHOTO_TAG, "createMakerRequestBuilder fail - mCamDevice is null");
        }
    }

    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // Built once and cached: the parent keys come first, followed by the five dual bokeh keys,
        // and later calls return the same array.
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] dualBokehPrivateKeys = new MakerPrivateKey[]{
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
            };
            mAvailableMakerPrivateKeys = new MakerPrivateKey[parentsPrivateKeys.length + dualBokehPrivateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0, parentsPrivateKeys.length);
            System.arraycopy(dualBokehPrivateKeys, 0, mAvailableMakerPrivateKeys, parentsPrivateKeys.length, dualBokehPrivateKeys.length);
        }
        return mAvailableMakerPrivateKeys;
    }

    @Override
    protected int getDsExtraInfo(CaptureResult captureResult) {
        int ret = super.getDsExtraInfo(captureResult);
        // Always sets the 0x10000 bit on top of whatever the base class computed.
        ret = ret | 0x10000;
        return ret;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T getPrivateSettingInternal(@NonNull MakerPrivateKey<T> privateKey) {
        // Keys known to the base class are answered there; every other key goes through the getter
        // map.
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), privateKey)) {
            return super.getPrivateSettingInternal(privateKey);
        }

        try {
            return (T) mDualBokehGetPrivateSettingExecutionMap.get(privateKey.getID()).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                    privateKey.toString(), getClass().getSimpleName()));
        }
    }

    @Override
    protected <T> int setPrivateSettingInternal(@NonNull MakerPrivateKey<T> dualBokehPrivateKey, T value) {
        // The base setter always runs first. Its result is returned unless a case below replaces
        // it with the result of applyRepeatingKey.
        int dualBokehResult = super.setPrivateSettingInternal(dualBokehPrivateKey, value);

        try {
            switch (dualBokehPrivateKey.getID()) {
                // The same orientation is pushed to the bokeh, palm and scene detection nodes, so
                // all three stay in agreement.
                case DEVICE_ORIENTATION:
                    mDualBokehNode.setDeviceOrientation((Integer) value);
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mSceneDetectionNode.setDeviceOrientation((Integer) value);
                    break;
                case ENABLE_PALM_DETECTION:
                    // true selects palm mode 2 and false selects mode 0; the palm repeating key
                    // then follows the boolean value.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }
                    dualBokehResult = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            (Boolean) value);
                    break;
                case PALM_DETECTION_INTERVAL:
                    //noinspection WrongConstant
                    mDmcPalmNode.setInterval((Long) value);
                    break;
                case PALM_DETECTION_MODE:
                    // setMode reports whether palm detection ends up enabled, and that result,
                    // rather than the raw value, drives the repeating key.
                    boolean enable = mDmcPalmNode.setMode((Integer) value);
                    dualBokehResult = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            enable);
                    break;
                case SCENE_DETECTION_MODE:
                    //noinspection WrongConstant
                    enable = (Integer) value > 0;
                    if (enable && mSceneDetectionNode.isActivated() &&
                            !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                        mSceneDetectionNode.deinitialize();
                    }

                    CLog.i(DUAL_BOKEH_PHOTO_TAG, "SCENE_DETECTION_MODE : mode = %d, enable = %b", value, enable);
                    //noinspection WrongConstant
                    mSceneDetectionNode.setSceneDetectMode((Integer) value);
                    if (enable) {
                        mSceneDetectionNode.initialize(true, true);
                    } else {
                        mSceneDetectionNode.deinitialize();
                    }
                    dualBokehResult = applyRepeatingKey(PhotoMakerBase.PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION,
                            enable);
                    break;
                default:
                    // Keys handled neither here nor by the base class are rejected with
                    // UnsupportedOperationException.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), dualBokehPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                                dualBokehPrivateKey.toString(), getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(DUAL_BOKEH_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }
        return dualBokehResult;
    }

    @Override
    protected void initializeMaker() {
        // The base initialization runs before the nodes are built, and mCamDevice is read right
        // after, so it must already be set.
        super.initializeMaker();
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "initializeMaker E");

        // Takes the preview lock and then the picture lock, the same order as releaseMaker, so
        // neither callback can run against half-built nodes.
        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            CamCapability camCapability = mCamDevice.getCamCapability();
            try {
                // The temporary SEF file lives in the app's private files directory.
                mTempSef = ImageFile.wrap(FileUtils.createFile(new File(mContext.getFilesDir(), "dual_bokeh_temp.jpg")), null);

                mDualBokehNode = NodeFactory.create(DualBokehNodeBase.class,
                        new DualBokehNodeBase.DualBokehInitParam(5, camCapability), mDualBokehNodeCallback);
                // A dummy bokeh node is created but never initialized.
                if (!(mDualBokehNode instanceof DualBokehDummyNode)) {
                    mDualBokehNode.initialize(true, true);
                }
                mJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                mJpegNode.initialize(true, true);
                mBufferToFileConverterNode = new ConverterNode(mConverterNodeCallback);
                mBufferToFileConverterNode.initialize(true);
                mBufferToFileConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
                mBufferToFileConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, mTempSef);
                mSefNode = new SefNode(mSefNodeCallback);
                mSefNode.initialize(true);

                mFileToBufferConverterNode = new ConverterNode(mConverterNodeCallback);
                mFileToBufferConverterNode.initialize(true);
                mFileToBufferConverterNode.setPortType(Node.PORT_TYPE_PICTURE_FILE, Node.PORT_TYPE_PICTURE);

                // Wiring: bokeh, then JPEG, then SEF picture input, then the buffer-to-file
                // converter, back into the SEF file input, then the file-to-buffer converter, and
                // finally mOutPortPictureCallback. The SEF node therefore handles each picture
                // twice, once as a buffer and once as a file.
                Node.connectPort(mDualBokehNode.OUTPUTPORT_PICTURE, mJpegNode.INPUTPORT_PICTURE);
                Node.connectPort(mJpegNode.OUTPUTPORT_PICTURE, mSefNode.INPUTPORT_PICTURE);
                Node.connectPort(mSefNode.OUTPUTPORT_PICTURE, mBufferToFileConverterNode.INPUTPORT_PICTURE);
                Node.connectPort(mBufferToFileConverterNode.OUTPUTPORT_PICTURE_FILE, mSefNode.INPUTPORT_PICTURE_FILE);
                Node.connectPort(mSefNode.OUTPUTPORT_PICTURE_FILE, mFileToBufferConverterNode.INPUTPORT_PICTURE_FILE);
                Node.setOutputPortDataCallback(mFileToBufferConverterNode.OUTPUTPORT_PICTURE, mOutPortPictureCallback);
            } finally {
                // The picture lock is released here while the preview lock is still held for
                // building the preview nodes.
                mPictureProcessLock.unlock();
            }

            //Create dual bokeh preview node chain
            mDmcPalmNode = new DmcPalmNode(mMainPreviewCbSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mPalmNodeCallback);

            // A stream type is read from the picture request builders only when sensor crop is
            // supported; otherwise null is passed when the active array size is looked up.
            Integer streamType = null;
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(), SemCaptureRequest.SENSOR_STREAM_TYPE);
            }
            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize, camCapability.getSensorInfoActiveArraySize(streamType),
                            camCapability.getLensFacing(), camCapability.getSensorOrientation(), mContext), mSceneDetectionCallback);

            NodeChain<ImageBuffer, Void> dualBokehBgPrevNodeChain
                    = new NodeChain<ImageBuffer, Void>(new NodeChain.Key<ImageBuffer, Void>(3,
                    Node.PORT_TYPE_BACKGROUND_PREVIEW) {
            });

            // Palm detection is added before scene detection, which sets their order in the
            // background chain.
            dualBokehBgPrevNodeChain.addNode(mDmcPalmNode,
                    DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            dualBokehBgPrevNodeChain.addNode(mSceneDetectionNode,
                    SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);

            // The preview callback uses this executor, so it must exist before the preview lock is
            // released.
            mDualBokehBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(dualBokehBgPrevNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void onPreviewResult(CaptureResult captureResult, CamCapability camCapability) {
        // Preview results reach the scene node only while it is active. The flag passed along is
        // false while an IPP capture is running.
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated)
                .ifPresent(node -> node.onRepeatingCaptureResult(captureResult, !mIsIPPCapturing));
    }

    @Override
    protected void releaseMaker() {
        // The base class is released first, and then the nodes are torn down under the same lock
        // order as initializeMaker.
        super.releaseMaker();
        CLog.i(DUAL_BOKEH_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            mPictureProcessLock.lock();
            try {
                if (mBufferToFileConverterNode != null) {
                    mBufferToFileConverterNode.release();
                    mBufferToFileConverterNode = null;
                }
                // Each node is released only if it exists and is then cleared, so calling
                // releaseMaker twice, or after a partial initializeMaker, does no harm.
                if (mDualBokehNode != null) {
                    mDualBokehNode.release();
                    mDualBokehNode = null;
                }
                if (mFileToBufferConverterNode != null) {
                    mFileToBufferConverterNode.release();
                    mFileToBufferConverterNode = null;
                }
                if (mJpegNode != null) {
                    mJpegNode.release();
                    mJpegNode = null;
                }
                if (mSefNode != null) {
                    mSefNode.release();
                    mSefNode = null;
                }
                // Deletes the temporary SEF file created in initializeMaker.
                if (mTempSef != null) {
                    mTempSef.delete();
                    mTempSef = null;
                }
            } finally {
                mPictureProcessLock.unlock();
            }

            // The background executor is released only after the picture lock is dropped, while
            // the preview lock still keeps the preview callback out.
            if (mDualBokehBgNodeChainExecutor != null) {
                mDualBokehBgNodeChainExecutor.release();
                mDualBokehBgNodeChainExecutor = null;
            }

            // The palm and scene detection fields are only cleared here, not released directly.
            mDmcPalmNode = null;
            mSceneDetectionNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        return MAKER_INDEX_DUAL_BOKEH;
    }

    /**
     * Supplies this class's log tag to the base class.
     */
    @Override
    protected CLog.Tag getMakerTag() {
        return DUAL_BOKEH_PHOTO_TAG;
    }
}
