/*
 * Runs each YUV preview frame through a foreground beauty chain and a background chain of palm,
 * scene and slow-motion event nodes, issues multi-request dynamic-shot captures, and routes each
 * captured JPEG or YUV frame to the client and, when needed, to the picture processor.
 * initializeMaker builds the nodes under the preview lock and releaseMaker drops them; preview
 * callbacks, preview results and private settings use the nodes in between. takeSTPicture stores
 * the capture sequence id and its ProcessRequest.Sequence under mCurrentPictureProcessLock and
 * computes how many picture callbacks to expect. The picture callbacks check that id and count
 * arrivals, so completion is reported when the count reaches that total. connectCamDevice picks
 * the compressed and thumbnail formats before the base connect runs, and private settings fall
 * back to the base class for its own keys.
 */
package com.samsung.android.camera.core2.maker;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateCommand;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.DmcPalmNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.SrcbEventFinderNode;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.util.ArrayUtils;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Capture uses only takeSTPicture with the multi-picture callback; the other two
 * processing-picture entry points throw.
 */
public class STPhotoMaker extends ProcessingPhotoMakerBase {
    /**
     * Passed as the tag to every log and client callback helper here, and returned by getMakerTag,
     * so error strings built from getMakerTag carry the same tag.
     */
    private static final CLog.Tag ST_PHOTO_TAG = new CLog.Tag(STPhotoMaker.class.getSimpleName());

    /**
     * Foreground chain whose output becomes the produced preview frame; initializeMaker puts only
     * the beauty node in it, so beauty is the one node that changes what is shown.
     */
    private NodeChain<Image, Image> mPreviewNodeChain;
    private BeautyNodeBase mBeautyNode;
    private SceneDetectionNodeBase mSceneDetectionNode;
    private DmcPalmNode mDmcPalmNode;
    private SrcbEventFinderNode mSrcbEventFinderNode;
    /**
     * Receives every preview image before the foreground chain runs and feeds it to the palm,
     * scene detection and event finder nodes; null before initializeMaker and after releaseMaker.
     */
    private MakerUtils.BackgroundNodeChainExecutor mSTBgNodeChainExecutor;

    /**
     * Number of picture callbacks expected for the current capture sequence, set by
     * calculateProcessingCount; isFrameCollectionDone compares the running count against it.
     */
    private int mTotalSTProcessCount;
    /**
     * Picture callbacks counted so far for the current sequence; reset to zero by
     * calculateProcessingCount and raised only for frames whose sequence id matches the current
     * one.
     */
    private int mCurrentSTProcessCount;
    /**
     * Set per capture by takeSTPicture before calculateProcessingCount reads it; true only when
     * dynamic-shot info is available and the device is not limited to YUV capture, and it adds one
     * JPEG to the expected count.
     */
    private boolean mNeedFirstCompPic;
    /**
     * Set per capture by takeSTPicture; true only with a second compressed size configured and
     * captureMode other than 1, and then each request also asks for a second YUV picture counted
     * by calculateProcessingCount.
     */
    private boolean mNeedSecondUnCompPic;

    /* Private Setting getter contract set. */
    private final EnumMap<MakerPrivateKey.ID, Callable<Object>> mSTPhotoGetPrivateSettingExecutionMap =
            new EnumMap<MakerPrivateKey.ID, Callable<Object>>(MakerPrivateKey.ID.class) {{
                // Each entry reads its node when called, not when the map is built, so a getter
                // called before initializeMaker or after releaseMaker throws from the null node,
                // which getPrivateSettingInternal turns into UnsupportedOperationException.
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
                put(MakerPrivateKey.ID.DEVICE_ORIENTATION, () -> mBeautyNode.getDeviceOrientation());
                put(MakerPrivateKey.ID.ENABLE_BEAUTY_BYPASS, () -> mBeautyNode.getBeautyBypass());
                put(MakerPrivateKey.ID.ENABLE_BEAUTY_STR, () -> mBeautyNode.getBeautyStrEnable());
                // Reports whether the palm node is activated, not the mode number;
                // PALM_DETECTION_MODE returns the mode.
                put(MakerPrivateKey.ID.ENABLE_PALM_DETECTION, () -> mDmcPalmNode.isActivated());
                put(MakerPrivateKey.ID.ENABLE_RELIGHT_BEAUTY, () -> mBeautyNode.getRelightEnabled());
                put(MakerPrivateKey.ID.ENABLE_SLOWMOTION_EVENT_DETECT, () -> mSrcbEventFinderNode.isActivated());
                put(MakerPrivateKey.ID.ENABLE_SMART_BEAUTY, () -> mBeautyNode.getSmartBeautyEnable());
                put(MakerPrivateKey.ID.ENABLE_SW_FACE_DETECTION, () -> mBeautyNode.getFaceDetectionEnable());
                put(MakerPrivateKey.ID.PALM_DETECTION_INTERVAL, () -> mDmcPalmNode.getInterval());
                put(MakerPrivateKey.ID.PALM_DETECTION_MODE, () -> mDmcPalmNode.getMode());
                put(MakerPrivateKey.ID.SCENE_DETECTION_MODE, () -> mSceneDetectionNode.getSceneDetectMode());
                // Reports whether the event finder has been initialized, which is the state that
                // enableEventDetection switches for this key's setter.
                put(MakerPrivateKey.ID.SLOWMOTION_EVENT_DETECT_MODE, () -> mSrcbEventFinderNode.isEventFinderNodeInitialized());
                put(MakerPrivateKey.ID.SMART_BEAUTY_LEVEL, () -> mBeautyNode.getSmartBeautyLevel());
                // Read-only here: the setter switch has no case for this key, so setting it throws
                // unless the base class lists it.
                put(MakerPrivateKey.ID.SUPPORTED_SCENE_MODE, () -> mSceneDetectionNode.getSupportedSceneMode());
            }};

    /**
     * Fixes the preview and both uncompressed picture streams to YUV_420_888 and installs the
     * preview, single-picture and multi-picture device callbacks; the compressed and thumbnail
     * formats wait for connectCamDevice because they depend on the device capability.
     */
    public STPhotoMaker(Handler handler, Context context) {
        super(handler, context);

        mMainPreviewCbImageFormat = ImageFormat.YUV_420_888;
        mFirstUnCompPicCbImageFormat = ImageFormat.YUV_420_888;
        mSecondUnCompPicCbImageFormat = ImageFormat.YUV_420_888;

        mPreviewUpdateByHal = false;

        // A frame is handled only if the preview lock can be taken with its flag enabled;
        // otherwise the frame is skipped with no callback at all. Order per frame: background
        // executor, then the beauty chain whose output is produced as the preview frame, then the
        // extra preview frame, then the client callback with the original image rather than the
        // chain output.
        mCamDeviceMainPreviewCallback = (Image previewData, CamCapability camCapability) -> {
            if (mPreviewProcessLock.lockIfFlagEnabled()) {
                try {
                    mSTBgNodeChainExecutor.execute(previewData, new ExtraBundle());

                    producePreviewFrame(mPreviewNodeChain.process(previewData));

                    produceExtraPreviewFrame(previewData);

                    CallbackHelper.PreviewCallbackHelper.onPreviewFrame(ST_PHOTO_TAG, mMainPreviewCallback, previewData, mCamDevice);
                } finally {
                    // Unlocking in finally keeps a node exception from leaving the lock held,
                    // which would block releaseMaker and initializeMaker since they take the same
                    // lock with a blocking lock().
                    mPreviewProcessLock.unlock();
                }
            }
        };

        // Single-picture path: every picture is forwarded to the ST callback and counted; the
        // completion callback fires on the picture that makes the count equal
        // mTotalSTProcessCount.
        mCamDevicePictureCallback = new CamDevice.PictureCallback() {
            @Override

            public void onError(CaptureFailure failure) {
                CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                        mSTPictureCallback, failure.getReason(), mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, ExtraBundle extraBundle, CamCapability camCapability, boolean hasThumbnailImage) {
                CLog.i(ST_PHOTO_TAG, "PictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b",
                        pictureData, hasThumbnailImage);
                CallbackHelper.STPictureCallbackHelper.onPictureTaken(ST_PHOTO_TAG,
                        mSTPictureCallback, pictureData, extraBundle, mCamDevice);

                // The sequence id comes from the picture's own capture result, so pictures from an
                // older sequence are not counted and never trigger completion.
                if (isFrameCollectionDone(pictureData.getImageInfo().getCaptureResult().getSequenceId())) {
                    CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG,
                            mSTPictureCallback, null, null,
                            null, mCamDevice);
                }
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long lastFrameNumber) {
                CLog.i(ST_PHOTO_TAG, "PictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, lastFrameNumber);
                CallbackHelper.STPictureCallbackHelper.onPictureSequenceCompleted(ST_PHOTO_TAG,
                        mSTPictureCallback, sequenceId, lastFrameNumber, mCamDevice);
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_PHOTO_TAG,
                        mSTPictureCallback, timeStamp, mCamDevice);
            }
        };

        // Receives the frames of the request list that takeSTPicture submits through
        // takeMultiPicture; requestIndex and requestListSize give the frame's place in that list.
        mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {
            @Override
            public void onError(CaptureFailure failure, int requestIndex, int requestListSize) {
                CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onError - reason %d", failure.getReason());
                ProcessRequest.Sequence<ImageBuffer> sequence;
                // The id check and the read of the sequence happen under the same lock that
                // takeSTPicture holds while storing both, so a failure cannot pair the new id with
                // the old sequence. Failures from an older sequence are dropped without telling
                // the client.
                synchronized (mCurrentPictureProcessLock) {
                    if (failure.getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onError - sequenceId %d is not equal with current sequence %d",
                                failure.getSequenceId(), mCurrentPictureSequenceId);
                        return;
                    }

                    sequence = mCurrentPictureProcessSequence;
                }

                // The client hears about the failure only when errorRequest returns a request; on
                // null nothing is sent to the processor or the client.
                ProcessRequest<ImageBuffer> errorRequest = sequence.errorRequest(
                        String.format(Locale.UK,
                                "%s : getting onError sequenceId %d, frameNumber %d, requestIndex %d/%d, reason %d",
                                getMakerTag(),
                                failure.getSequenceId(),
                                failure.getFrameNumber(),
                                requestIndex, requestListSize,
                                failure.getReason()));

                if (errorRequest != null) {
                    PictureProcessorManager.getInstance().process(errorRequest);
                    CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                            mSTPictureCallback, failure.getReason(), mCamDevice);
                }
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage,
                                       int requestIndex, int requestListSize) {
                CLog.i(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - pictureData %s, hasThumbnailImage %b, requestIndex %d, requestListSize %d, picType %s",
                        pictureData, hasThumbnailImage, requestIndex, requestListSize, pictureData.getImageInfo().getPicType());

                ImageInfo imageInfo = pictureData.getImageInfo();
                ProcessRequest.Sequence<ImageBuffer> sequence;

                TotalCaptureResult result = imageInfo.getCaptureResult();
                int sequenceId = imageInfo.getCaptureResult().getSequenceId();
                // A missing hint or extra-info key reads as 0, which decodes as no dynamic shot
                // and no LTM, so such a frame is treated as a plain capture below and in
                // isProcessingRequired.
                int dsHint = Optional.ofNullable(SemCaptureResult.get(result,
                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);
                int dsMode = PublicMetadata.getDsMode(dsHint);
                int extraInfo = Optional.ofNullable(SemCaptureResult.get(result,
                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
                boolean needLTM = PublicMetadata.getDsExtraInfoNeedLTM(extraInfo);

                CLog.i(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - frameNumber: %d, timeStamp: %d, dsHint: 0x%X, dsExtraInfo: 0x%X", result.getFrameNumber(),
                        imageInfo.getTimestamp(), dsHint, extraInfo);

                // Unlike onError, a frame from a stale sequence is reported to the client as an
                // error with reason 0, and it is neither counted nor processed.
                synchronized (mCurrentPictureProcessLock) {
                    if (imageInfo.getCaptureResult().getSequenceId() != mCurrentPictureSequenceId) {
                        CLog.e(ST_PHOTO_TAG,
                                "MultiPictureCallback onPictureTaken - sequenceId %d is not equal with current sequence %d",
                                imageInfo.getCaptureResult().getSequenceId(),
                                mCurrentPictureSequenceId);

                        CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                                mSTPictureCallback, 0, mCamDevice);
                        return;
                    }

                    sequence = mCurrentPictureProcessSequence;
                }

                switch (imageInfo.getFormat()) {
                    case ImageFormat.YUV_420_888:
                        // Plain frames (dynamic-shot mode 0 without LTM) and every SECOND picture
                        // go to the client as unprocessed. Plain frames then stop at
                        // isProcessingRequired; SECOND frames of a dynamic shot still go on to
                        // processing unless the camera is logical.
                        if ((dsMode == 0 && !needLTM)
                                || Objects.equals(PictureDataInfo.PicType.SECOND, imageInfo.getPicType())) {
                            CallbackHelper.STPictureCallbackHelper.onUnProcessedPictureTaken(ST_PHOTO_TAG,
                                    mSTPictureCallback, pictureData, ExtraBundle.obtain(), mCamDevice);
                        }

                        // Counted before the processing check, so frames that need no processing
                        // still count toward completion; with total 2, the second YUV frame fires
                        // completion even when it skips processing.
                        if (isFrameCollectionDone(sequenceId)) {
                            CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG,
                                    mSTPictureCallback, null, null,
                                    null, mCamDevice);
                        }

                        // Returns before taking the picture lock, so frames that need no
                        // processing never create a request in the sequence.
                        if (!isProcessingRequired(pictureData)) {
                            return;
                        }

                        // A failed lock means picture processing is disabled, handled in the else
                        // branch by failing the sequence instead of dropping the frame.
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                // A null request means the sequence did not accept the frame; the
                                // client is told only if the sequence is not already in error, so
                                // a second failure does not produce a second error callback.
                                ProcessRequest<ImageBuffer> nextRequest = sequence.nextRequest(
                                        ProcessRequest.Usage.RESOURCE_IMAGE, pictureData, camCapability);
                                if (nextRequest == null) {
                                    CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - nextRequest is null");
                                    if (!sequence.isError()) {
                                        CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                                                mSTPictureCallback, 0, mCamDevice);
                                    }
                                    return;
                                }

                                // When the sequence needs depth and this is its last request, for
                                // example current and total count both 3, the request is submitted
                                // only if TOF depth data is already stored in the sequence;
                                // otherwise it is not submitted from here.
                                if (sequence.needDepth() &&
                                        (sequence.getCurrentProcessCount() == sequence.getTotalProcessCount())) {
                                    // The last request waits for the TOF depth data
                                    if (sequence.get(ExtraBundle.MULTI_PICTURE_DATA_TOF_DEPTH) != null) {
                                        PictureProcessorManager.getInstance().process(nextRequest);
                                    }
                                } else {
                                    PictureProcessorManager.getInstance().process(nextRequest);
                                }
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - pictureProcess is not enabled");
                            ProcessRequest<ImageBuffer> errorRequest = sequence.errorRequest(
                                    String.format(Locale.UK, "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                                            getMakerTag(), imageInfo.getFormat()));

                            if (errorRequest != null) {
                                PictureProcessorManager.getInstance().process(errorRequest);
                                CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                                        mSTPictureCallback, 0, mCamDevice);
                            }
                        }
                        break;

                    // JPEG frames never go to the picture processor: each is passed to the client
                    // as the final picture and counted toward completion while the picture lock is
                    // held.
                    case ImageFormat.JPEG:
                        if (mPictureProcessLock.lockIfFlagEnabled()) {
                            try {
                                CallbackHelper.STPictureCallbackHelper.onPictureTaken(ST_PHOTO_TAG,
                                        mSTPictureCallback, pictureData, ExtraBundle.obtain(), mCamDevice);

                                if (isFrameCollectionDone(sequenceId)) {
                                    CallbackHelper.STPictureCallbackHelper.onPictureTakeCompleted(ST_PHOTO_TAG,
                                            mSTPictureCallback, null, null,
                                            null, mCamDevice);
                                }
                            } finally {
                                mPictureProcessLock.unlock();
                            }
                        } else {
                            CLog.e(ST_PHOTO_TAG, "MultiPictureCallback onPictureTaken - pictureProcess is not enabled");
                            ProcessRequest<ImageBuffer> errorRequest = sequence.errorRequest(
                                    String.format(Locale.UK, "%s : maker was disconnected but getting image(format %d) from onPictureTaken",
                                            getMakerTag(), imageInfo.getFormat()));

                            if (errorRequest != null) {
                                PictureProcessorManager.getInstance().process(errorRequest);
                                CallbackHelper.STPictureCallbackHelper.onError(ST_PHOTO_TAG,
                                        mSTPictureCallback, 0, mCamDevice);
                            }
                        }

                        break;

                    // Frames in any other format are only logged; they are not counted, so they
                    // never help complete a sequence.
                    default:
                        CLog.w(ST_PHOTO_TAG, "unsupported format(" + imageInfo.getFormat() + ").");
                }
            }

            // Depth frames are ignored in this maker.
            @Override
            public void onPictureDepth(ImageBuffer depthData, CamCapability camCapability) {
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long lastFrameNumber) {
                CLog.i(ST_PHOTO_TAG, "MultiPictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, lastFrameNumber);

                CallbackHelper.STPictureCallbackHelper.onPictureSequenceCompleted(ST_PHOTO_TAG,
                        mSTPictureCallback, sequenceId, lastFrameNumber, mCamDevice);
            }

            @Override
            public void onShutter(Long timeStamp) {
                CallbackHelper.STPictureCallbackHelper.onShutter(ST_PHOTO_TAG,
                        mSTPictureCallback, timeStamp, mCamDevice);
            }
        };
    }

    /**
     * Switches the event finder under the preview lock so it cannot interleave with a preview
     * frame or with releaseMaker nulling the node; if the lock flag is disabled the request is
     * silently ignored. A null isSet throws when unboxed.
     */
    private void enableEventDetection(Boolean isSet) {
        if (mPreviewProcessLock.lockIfFlagEnabled()) {
            try {
                CLog.d(ST_PHOTO_TAG, "enableEventDetection : " + isSet);
                if (isSet) {
                    mSrcbEventFinderNode.initEventFinderNode();
                } else {
                    mSrcbEventFinderNode.releaseEventFinder();
                }
            } finally {
                mPreviewProcessLock.unlock();
            }
        }
    }

    /**
     * On devices limited to YUV capture, JPEG and thumbnail streams get UNKNOWN format; otherwise
     * JPEG and a YUV thumbnail. Both are set before delegating to the base connect so they are in
     * place while it runs.
     */
    @Override
    public synchronized void connectCamDevice(CamDevice device,
                                              DeviceConfiguration config, MakerInterface.StateCallback stateCallback,
                                              Handler taskHandler) throws CamAccessException {
        boolean dontNeedUnComp = device.getCamCapability().getSamsungFeatureStpSupportYuvCaptureOnly();

        mFirstCompPicCbImageFormat = dontNeedUnComp ? ImageFormat.UNKNOWN : ImageFormat.JPEG;
        mThumbnailCbImageFormat = dontNeedUnComp ? ImageFormat.UNKNOWN : ImageFormat.YUV_420_888;

        super.connectCamDevice(device, config, stateCallback, taskHandler);
    }

    /**
     * Not available here; captures go through takeSTPicture.
     */
    @Override
    public void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takeProcessingPicture");
    }

    /**
     * Not available here; captures go through takeSTPicture.
     */
    @Override
    public void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File imageFile) {
        throw new UnsupportedOperationException("MakerInterface variants cannot support takePostProcessingPicture");
    }

    /**
     * Builds one request per dynamic-shot picture, submits them as one multi-picture capture, then
     * records the sequence id, the processing sequence and the expected callback count for the
     * callbacks. Throws if the device session is not connected.
     */
    @Override
    public synchronized void takeSTPicture(DynamicShotInfo dynamicShotInfo,
                                           File referenceImageFile, int extraInfo, int captureMode) throws CamAccessException {
        CLog.i(ST_PHOTO_TAG, "takeSTPicture - dynamicShotInfo %s, runningPhysicalId %s, extraInfo %d captureMode %d ",
                dynamicShotInfo, mRunningPhysicalId, extraInfo, captureMode);
        getCamDeviceSessionState().checkState(MakerUtils.CamDeviceSessionState.CONNECTED);
        // Uses the running physical id when set, else the camera id; the string must parse as an
        // int or NumberFormatException is thrown before any request is made.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId).orElse(mCamDevice.getCamCapability().getCameraId()));

        List<CamDeviceRequestOptions> requestOptionsList = new ArrayList<>();
        CamDeviceRequestOptions.Builder sTRequestOptionsBuilder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        ProcessRequest.Sequence<ImageBuffer> sequence;
        int dsCondition = dynamicShotInfo.getDsCondition();
        int dsExtraInfo = dynamicShotInfo.getDsExtraInfo();
        long dsDeviceInfo = dynamicShotInfo.getDsDeviceInfo();

        int dsMode = PublicMetadata.getDsMode(dsCondition);
        // Mode 0 means a single request; any other mode takes the picture count decoded from
        // dsCondition, which calculateProcessingCount decodes the same way.
        int sTPicCnt = (dsMode == 0) ? 1 : PublicMetadata.getDsPicCnt(dsCondition);
        CLog.i(ST_PHOTO_TAG, "dsMode : 0x%X dsPicCnt : %d dsExtraInfo 0x%X dsDeviceInfo 0x%X",
                dsMode, sTPicCnt, dsExtraInfo, dsDeviceInfo);

        // The dynamic-shot hint, extra info, optional device info and capture physical id are put
        // on the builder once, before the loop, so every request built from it can carry them;
        // without the capability none are sent.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            sTRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT,
                    dsCondition);
            sTRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO,
                    dsExtraInfo);

            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                sTRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO,
                        dsDeviceInfo);
            }

            sTRequestOptionsBuilder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID,
                    mCapturePhysicalId);
        }

        boolean DSAvailable = mCamDevice.getCamCapability().getSamsungFeatureDynamicShotInfoAvailable();
        boolean dontNeedUnComp = mCamDevice.getCamCapability().getSamsungFeatureStpSupportYuvCaptureOnly();
        // Both flags must be set here because calculateProcessingCount, called after the capture
        // is submitted, reads them to size the expected callback count.
        mNeedFirstCompPic = DSAvailable && !dontNeedUnComp;
        mNeedSecondUnCompPic = (mSecondCompPicCbImgSizeConfig != null) && (mSecondCompPicCbImgSizeConfig.getSize() != null) && (captureMode != 1);

        // The depth flag is true only when a depth callback size is configured, which makes the
        // multi-picture callback hold the last request until TOF depth data is in the sequence.
        sequence =
                new ProcessRequest.Sequence<>(mPictureEncodeFormat,
                        mFirstCompPicCbImgSizeConfig.getSize(),
                        null,
                        dynamicShotInfo,
                        mMakerPrivateKeys,
                        mPictureDepthCbImageSize != null);


        // May be null when the setting was never set, in which case 0 is added below.
        Integer evComp = getPublicSetting(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        boolean reqPreviewTarget = PublicMetadata.getDsExtraInfoNeedPreviewTarget(dsExtraInfo);
        for (int idx = 0; idx < sTPicCnt; ++idx) {
            if (PublicMetadata.isMfHdrDsMode(dsMode)) {
                // Exposure per request is list[idx] times the compensation step reciprocal plus
                // the user EV, cast to int; past the list end the list term is 0. With list {-2,
                // 0, 2}, reciprocal 3 and user EV 1: requests get -5, 1, 7, and a fourth would get
                // 1.
                sTRequestOptionsBuilder.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                        (int) ((((camCapability.getSamsungControlMfHdrEvCompensationList().length - 1) >= idx) ? camCapability.getSamsungControlMfHdrEvCompensationList()[idx] : 0) * camCapability.getControlAeCompensationStepReciprocal() + ((evComp != null) ? evComp.intValue() : 0)));
            } else if (PublicMetadata.isLlHdrDsMode(dsMode)) {
                sTRequestOptionsBuilder.put(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                        (int) ((((camCapability.getSamsungControlLlHdrEvCompensationList().length - 1) >= idx) ? camCapability.getSamsungControlLlHdrEvCompensationList()[idx] : 0) * camCapability.getControlAeCompensationStepReciprocal() + ((evComp != null) ? evComp.intValue() : 0)));
            }
            CLog.e(ST_PHOTO_TAG, "dynamicShot nextRequest count " + (idx + 1));

            // The JPEG and thumbnail are requested only on the first iteration, which matches
            // calculateProcessingCount counting at most one JPEG per sequence.
            if (idx == 0) {
                sTRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_COMP,
                        mNeedFirstCompPic);
                sTRequestOptionsBuilder.setThumbnail(DSAvailable && !dontNeedUnComp);
            }
            sTRequestOptionsBuilder.setPreview(reqPreviewTarget);
            // Every request asks for the first YUV picture, giving the yuvCnt base of 1 per
            // request in calculateProcessingCount.
            sTRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.FIRST_UN_COMP,
                    true);
            sTRequestOptionsBuilder.setPicture(CamDeviceRequestOptions.PictureRequestType.SECOND_UN_COMP,
                    mNeedSecondUnCompPic);

            requestOptionsList.add(sTRequestOptionsBuilder.build());
            // Called after each build so the next iteration starts its stream choices again; the
            // first-picture and thumbnail flags are set only when idx is 0.
            sTRequestOptionsBuilder.clearStreamOption();
        }

        try {
            // Holding the lock across submission and storage makes callbacks that check the id
            // under this lock wait until the id, sequence and counters all belong to this capture.
            synchronized (mCurrentPictureProcessLock) {
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(requestOptionsList);
                mCurrentPictureProcessSequence = sequence;
                calculateProcessingCount(dynamicShotInfo);
            }
        } catch (CamDeviceException e) {
            // takeMultiPicture throws before the assignments, so a failed submission leaves the
            // previous id and sequence unchanged.
            throw new InvalidOperationException("takeSTPicture fail", e);
        }
    }

    /**
     * Feeds repeating results to the scene node only while it is activated, and to the beauty
     * node. The beauty field is read once into a local so a concurrent releaseMaker setting it to
     * null cannot fail between the check and the calls.
     */
    @Override
    protected void onPreviewResult(CaptureResult previewResult,
                                   CamCapability camCapability) {
        Optional.ofNullable(mSceneDetectionNode).filter(Node::isActivated)
                .ifPresent((node) -> node.onRepeatingCaptureResult(previewResult, true));
        BeautyNodeBase beautyNode = mBeautyNode;
        if (beautyNode != null) {
            Integer beautyLightCondition = SemCaptureResult.get(previewResult,
                    SemCaptureResult.CONTROL_LIGHT_CONDITION);
            if (beautyLightCondition != null) {
                // A light condition of 16 or more sets the property true: 20 gives true, 15 gives
                // false.
                beautyNode.setLLSProperty(
                        16 <= beautyLightCondition);
            }
            Integer beautySceneIndex = SemCaptureResult.get(previewResult,
                    SemCaptureResult.CONTROL_BEAUTY_SCENE_INDEX);
            if (beautySceneIndex != null) {
                beautyNode.setSceneBvProperty(beautySceneIndex);
            }
            int[] beautyIso = SemCaptureResult.get(previewResult,
                    SemCaptureResult.SENSOR_WDR_SENSITIVITY);
            if (beautyIso != null) {
                // Only the first element of the sensitivity array is passed on.
                beautyNode.setIsoProperty(beautyIso[0]);
            }
        }
    }

    /**
     * MakerInterface variants. Additional commands.
     */
    @Override
    protected MakerPrivateCommand[] getAvailableMakerPrivateCommandsInternal() {
        // The only command added by this maker; setPrivateCommandInternal handles just this one.
        return new MakerPrivateCommand[]{
                MakerPrivateCommand.REQUEST_SLOWMOTION_EVENT_RESULT
        };
    }

    @Override
    protected int setPrivateCommandInternal(MakerPrivateCommand privateCommand) {
        // Stays -1 for the supported command too; every other command throws before returning.
        int sTResult = -1;
        switch (privateCommand.getID()) {
            case REQUEST_SLOWMOTION_EVENT_RESULT:
                mSrcbEventFinderNode.requestEventFinderResult();
                break;

            default:
                throw new UnsupportedOperationException(String.format(Locale.UK,
                        "privateCommand: %s is not supported in %s",
                        privateCommand.toString(),
                        getClass().getSimpleName()));
        }

        return sTResult;
    }

    /**
     * MakerInterface variants. Additional private settings.
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // Built once and cached: the base keys first, then the 30 keys below, so with 5 base keys
        // the array holds 35 with these at indexes 5 to 34. Later calls return the same array.
        if (mAvailableMakerPrivateKeys == null) {
            MakerPrivateKey[] parentsPrivateKeys = super.getAvailableMakerPrivateKeysInternal();
            MakerPrivateKey[] privateKeys = new MakerPrivateKey[]{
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
                    MakerPrivateKey.DEVICE_ORIENTATION,
                    MakerPrivateKey.ENABLE_BEAUTY_BYPASS,
                    MakerPrivateKey.ENABLE_BEAUTY_STR,
                    MakerPrivateKey.ENABLE_PALM_DETECTION,
                    MakerPrivateKey.ENABLE_RELIGHT_BEAUTY,
                    MakerPrivateKey.ENABLE_SLOWMOTION_EVENT_DETECT,
                    MakerPrivateKey.ENABLE_SMART_BEAUTY,
                    MakerPrivateKey.ENABLE_SW_FACE_DETECTION,
                    MakerPrivateKey.PALM_DETECTION_INTERVAL,
                    MakerPrivateKey.PALM_DETECTION_MODE,
                    MakerPrivateKey.SCENE_DETECTION_MODE,
                    MakerPrivateKey.SLOWMOTION_EVENT_DETECT_MODE,
                    MakerPrivateKey.SMART_BEAUTY_LEVEL,
                    MakerPrivateKey.SUPPORTED_SCENE_MODE
            };

            mAvailableMakerPrivateKeys =
                    new MakerPrivateKey[parentsPrivateKeys.length + privateKeys.length];
            System.arraycopy(parentsPrivateKeys, 0, mAvailableMakerPrivateKeys, 0,
                    parentsPrivateKeys.length);
            System.arraycopy(privateKeys, 0, mAvailableMakerPrivateKeys, parentsPrivateKeys.length,
                    privateKeys.length);
        }

        return mAvailableMakerPrivateKeys;
    }

    /**
     * Base-class keys are answered by the base first. Other keys go to the getter map; a key
     * missing from the map fails requireNonNull, and that or any getter exception, such as a null
     * node, becomes UnsupportedOperationException. The cast to T is unchecked, so a mismatched
     * type shows up only at the caller.
     */
    @Override
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> sTPrivateKey) {
        if (ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(), sTPrivateKey)) {
            return super.getPrivateSettingInternal(sTPrivateKey);
        }

        try {
            return (T) Objects.requireNonNull(
                    mSTPhotoGetPrivateSettingExecutionMap.get(sTPrivateKey.getID())).call();
        } catch (Exception e) {
            throw new UnsupportedOperationException(String.format(Locale.UK,
                    "privateKey: %s is not supported in %s",
                    sTPrivateKey.toString(),
                    getClass().getSimpleName()));
        }
    }

    /**
     * The base setter runs first for every key and its result is returned unless a case below
     * replaces it with applyRepeatingKey. A value of the wrong type raises ClassCastException,
     * which is logged and swallowed, leaving the base result; CamAccessException is rethrown as
     * InvalidOperationException. A null node throws NullPointerException, which no catch here
     * handles.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> sTPrivateKey, T value) {
        int sTResult = super.setPrivateSettingInternal(sTPrivateKey, value);

        try {
            switch (sTPrivateKey.getID()) {
                case BEAUTY_BRIGHTEN_LEVEL:
                    mBeautyNode.setSkinBrightLevel((Integer) value);
                    break;

                case BEAUTY_EFFECT_IGNORE:
                    mBeautyNode.setBeautyEffectIgnore((Boolean) value);
                    break;

                case BEAUTY_EYE_ENLARGE_LEVEL:
                    mBeautyNode.setEyeEnlargementLevel((Integer) value);
                    break;

                case BEAUTY_FACE_COLOR_LEVEL:
                    mBeautyNode.setFaceColorLevel((Integer) value);
                    break;

                case BEAUTY_FACE_RETOUCH_LEVEL:
                    mBeautyNode.setBeautyFaceRetouchLevel((Integer) value);
                    break;

                case BEAUTY_RELIGHT_DIRECTION:
                    mBeautyNode.setRelightDirection((Point) value);
                    break;

                case BEAUTY_RELIGHT_LEVEL:
                    mBeautyNode.setRelightLevel((Integer) value);
                    break;

                case BEAUTY_RESHAPE_AUTO_SUPPORT:
                    mBeautyNode.setReshapeAutoSupport((Integer) value);
                    break;

                case BEAUTY_RESHAPE_CHEEK_LEVEL:
                    mBeautyNode.setReshapeCheekLevel((Integer) value);
                    break;

                case BEAUTY_RESHAPE_CHIN_LEVEL:
                    mBeautyNode.setReshapeChinLevel((Integer) value);
                    break;

                case BEAUTY_RESHAPE_EYE_LEVEL:
                    mBeautyNode.setReshapeEyeLevel((Integer) value);
                    break;

                case BEAUTY_RESHAPE_LIP_LEVEL:
                    mBeautyNode.setReshapeLipLevel((Integer) value);
                    break;

                case BEAUTY_RESHAPE_NOSE_LEVEL:
                    mBeautyNode.setReshapeNoseLevel((Integer) value);
                    break;

                case BEAUTY_SLIM_FACE_LEVEL:
                    mBeautyNode.setSlimFaceLevel((Integer) value);
                    break;

                case BEAUTY_SMOOTHNESS_LEVEL:
                    mBeautyNode.setBeautySmoothnessLevel((Integer) value);
                    break;

                case BEAUTY_SELFIE_TONE_MODE:
                    mBeautyNode.setSelfieToneMode((Integer) value);
                    break;

                case ENABLE_BEAUTY_BYPASS:
                    mBeautyNode.setBeautyBypass((Boolean) value);
                    break;

                case ENABLE_BEAUTY_STR:
                    mBeautyNode.setBeautyStrEnable((Boolean) value);
                    break;

                case ENABLE_PALM_DETECTION:
                    CLog.d(ST_PHOTO_TAG, "ENABLE_PALM_DETECTION: " + value);
                    // Following code is set the palm detection mode as on/off.
                    if ((Boolean) value) {
                        mDmcPalmNode.setMode(2);
                    } else {
                        mDmcPalmNode.setMode(0);
                    }

                    // The repeating key follows the requested Boolean, whereas PALM_DETECTION_MODE
                    // uses the value returned by setMode.
                    sTResult = applyRepeatingKey(
                            PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            (Boolean) value);
                    break;

                case ENABLE_RELIGHT_BEAUTY:
                    mBeautyNode.setRelightEnabled((Boolean) value);

                    sTResult = applyRepeatingKey(
                            PhotoMakerRepeatingModeManager.REPEATING_KEY_RELIGHT_BEAUTY,
                            (Boolean) value);
                    break;

                case ENABLE_SLOWMOTION_EVENT_DETECT:
                    CLog.d(ST_PHOTO_TAG, "ENABLE_SLOWMOTION_EVENT_DETECT: " + value);
                    // Initializes or deinitializes the node itself; SLOWMOTION_EVENT_DETECT_MODE
                    // instead switches only the event finder inside it, under the preview lock.
                    if ((Boolean) value) {
                        mSrcbEventFinderNode.initialize(true, true);
                    } else {
                        mSrcbEventFinderNode.deinitialize();
                    }

                    sTResult = applyRepeatingKey(
                            PhotoMakerRepeatingModeManager.REPEATING_KEY_EVENT_DRIVEN,
                            (Boolean) value);
                    break;

                case ENABLE_SMART_BEAUTY:
                    mBeautyNode.setSmartBeautyEnable((Boolean) value);
                    break;

                case ENABLE_SW_FACE_DETECTION:
                    mBeautyNode.setFaceDetectionEnable((Boolean) value);

                    sTResult = applyRepeatingKey(
                            PhotoMakerRepeatingModeManager.REPEATING_KEY_SW_FACE_DETECTION,
                            (Boolean) value);
                    break;

                case DEVICE_ORIENTATION:
                    // Nodes are updated in this order; if one throws, the ones after it keep the
                    // old orientation.
                    mDmcPalmNode.setDeviceOrientation((Integer) value);
                    mSceneDetectionNode.setDeviceOrientation((Integer) value);
                    mSrcbEventFinderNode.setDeviceOrientation((Integer) value);
                    mBeautyNode.setDeviceOrientation((Integer) value);
                    break;

                case PALM_DETECTION_INTERVAL:
                    mDmcPalmNode.setInterval((Long) value);
                    break;

                case PALM_DETECTION_MODE:
                    // The repeating key is enabled only when setMode reports the mode as enabling
                    // detection.
                    boolean isEnable = mDmcPalmNode.setMode((Integer) value);
                    sTResult = applyRepeatingKey(
                            PhotoMakerRepeatingModeManager.REPEATING_KEY_PALM_DETECTION,
                            isEnable);
                    break;

                case SCENE_DETECTION_MODE:
                    CLog.d(ST_PHOTO_TAG, "SCENE_DETECTION_MODE: " + value);
                    // Any value above 0 enables detection. Active with mode 1 and asked for 2:
                    // deinitialize, set 2, initialize. Asked for 0: set 0, then deinitialize.
                    // Asked for 1 while already on 1: no deinitialize, just set and initialize
                    // again.
                    boolean enableSceneDetect = ((Integer) value) > 0;
                    // requested for enabling while already active with a different mode
                    if (enableSceneDetect && mSceneDetectionNode.isActivated()
                            && !Objects.equals(value, mSceneDetectionNode.getSceneDetectMode())) {
                        mSceneDetectionNode.deinitialize();
                    }

                    mSceneDetectionNode.setSceneDetectMode((Integer) value);
                    if (enableSceneDetect) { // requested for enabling scene detection
                        mSceneDetectionNode.initialize(true, true);
                    } else { // requested for disabling scene detection
                        mSceneDetectionNode.deinitialize();
                    }

                    sTResult = applyRepeatingKey(
                            PhotoMakerRepeatingModeManager.REPEATING_KEY_SCENE_DETECTION,
                            enableSceneDetect);
                    break;

                case SLOWMOTION_EVENT_DETECT_MODE:
                    enableEventDetection((Boolean) value);
                    break;

                case SMART_BEAUTY_LEVEL:
                    mBeautyNode.setSmartBeautyLevel((Integer) value);
                    break;

                default:
                    // Keys from the base list were already applied by the base setter at the top,
                    // so they fall through here quietly; any other key, including
                    // SUPPORTED_SCENE_MODE, throws UnsupportedOperationException, which the catch
                    // clauses below do not catch.
                    if (!ArrayUtils.contains(super.getAvailableMakerPrivateKeysInternal(),
                            sTPrivateKey)) {
                        throw new UnsupportedOperationException(String.format(Locale.UK,
                                "privateKey: %s is not supported in %s",
                                sTPrivateKey.toString(),
                                getClass().getSimpleName()));
                    }
                    break;
            }
        } catch (IllegalStateException | ClassCastException e) {
            CLog.w(ST_PHOTO_TAG, "setPrivateSettingInternal fail - " + e);
        } catch (CamAccessException e) {
            throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
        }

        return sTResult;
    }

    /**
     * Maker common functions.
     */
    @Override
    protected void initializeMaker() {
        // The base setup runs first, then all nodes and chains are built under a blocking preview
        // lock so no preview frame sees a half-built set. Only the beauty node is initialized
        // here; scene detection and the event finder wait for their private settings, and the palm
        // node for a mode.
        super.initializeMaker();

        CLog.i(ST_PHOTO_TAG, "initializeMaker E");

        mPreviewProcessLock.lock();
        try {
            CamCapability camCapability = mCamDevice.getCamCapability();

            mRepeatingModeManager.enableRepeatingKey(
                    PhotoMakerRepeatingModeManager.REPEATING_KEY_MAIN_PREVIEW_CALLBACK_ONLY,
                    true);
            enableProducePreviewFrame(true);

            mSrcbEventFinderNode = new SrcbEventFinderNode(mMainPreviewCbSize,
                    camCapability.getLensFacing(),
                    camCapability.getSensorOrientation(),
                    mSrcbEventFinderNodeCallback);

            // The empty braces make an anonymous subclass, so the Key's type arguments are kept in
            // its class; the chain is keyed 1 on the preview port.
            mPreviewNodeChain =
                    new NodeChain<>(
                            new NodeChain.Key<Image, Image>(1, Node.PORT_TYPE_PREVIEW) {
                            }
                    );

            mDmcPalmNode =
                    new DmcPalmNode(mMainPreviewCbSize,
                            camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(),
                            mPalmNodeCallback,
                            true);

            mBeautyNode =
                    NodeFactory.create(BeautyNodeBase.class,
                            new BeautyNodeBase.BeautyInitParam(mMainPreviewCbSize, camCapability, true),
                            mBeautyNodeCallback);
            mBeautyNode.initialize(true, true);

            // The stream type is read from the picture request builders only when sensor crop is
            // available; otherwise null is passed when asking for the active array size.
            Integer streamType = null;
            if (camCapability.getSamsungFeatureSensorCropAvailable()) {
                streamType = SemCaptureRequest.get(mPictureRequestBuilderMap, mCamDevice.getId(),
                        SemCaptureRequest.SENSOR_STREAM_TYPE);
            }
            mSceneDetectionNode = NodeFactory.create(SceneDetectionNodeBase.class,
                    new SceneDetectionNodeBase.SceneDetectionInitParam(mMainPreviewCbSize,
                            camCapability.getSensorInfoActiveArraySize(streamType), camCapability.getLensFacing(),
                            camCapability.getSensorOrientation(),
                            mContext),
                    mSceneDetectionCallback);

            // Beauty is enabled for preview and is the only node in the foreground chain.
            mBeautyNode.setPreviewBeautyEnable(true);

            mPreviewNodeChain.addNode(mBeautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PREVIEW);

            // Keyed 2 on the background preview port; the palm, scene and event finder nodes are
            // added in that order and the executor runs the chain with the preview callback size.
            NodeChain<ImageBuffer, Void> bgPrevNodeChain = new NodeChain<>(
                    new NodeChain.Key<ImageBuffer, Void>(2, Node.PORT_TYPE_BACKGROUND_PREVIEW) {
                    }
            );
            bgPrevNodeChain.addNode(mDmcPalmNode, DmcPalmNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            bgPrevNodeChain.addNode(mSceneDetectionNode, SceneDetectionNodeBase.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            bgPrevNodeChain.addNode(mSrcbEventFinderNode, SrcbEventFinderNode.class, Node.PORT_TYPE_BACKGROUND_PREVIEW);
            mSTBgNodeChainExecutor = new MakerUtils.BackgroundNodeChainExecutor(bgPrevNodeChain, mMainPreviewCbSize);
        } finally {
            mPreviewProcessLock.unlock();
        }

        CLog.i(ST_PHOTO_TAG, "initializeMaker X");
    }

    @Override
    protected void releaseMaker() {
        // Base release runs first, then nodes are dropped under a blocking preview lock so no
        // preview frame or enableEventDetection call is using them. After this, private getters
        // throw UnsupportedOperationException and most setters throw NullPointerException.
        super.releaseMaker();

        CLog.i(ST_PHOTO_TAG, "releaseMaker");

        mPreviewProcessLock.lock();
        try {
            if (mBeautyNode != null) {
                mBeautyNode.release();
                mBeautyNode = null;
            }

            if (mPreviewNodeChain != null) {
                mPreviewNodeChain.release();
                mPreviewNodeChain = null;
            }
            if (mSTBgNodeChainExecutor != null) {
                mSTBgNodeChainExecutor.release();
                mSTBgNodeChainExecutor = null;
            }

            // These three get no release call of their own here; they are dropped after the
            // executor that runs them has been released.
            mDmcPalmNode = null;
            mSceneDetectionNode = null;
            mSrcbEventFinderNode = null;
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected int getMakerIndex() {
        // Front-facing devices get the front index; anything else, including no connected device,
        // gets the rear index.
        if (mCamDevice != null && Objects.equals(mCamDevice.getCamCapability().getLensFacing(), CameraCharacteristics.LENS_FACING_FRONT)) {
            return MAKER_INDEX_ST_FRONT;
        }
        return MAKER_INDEX_ST_REAR;
    }

    @Override
    protected CLog.Tag getMakerTag() {
        return ST_PHOTO_TAG;
    }

    /**
     * Preview results from the beauty node are ignored. Errors go to the plain picture callback,
     * not the ST callback, with reason 0; relight and software face data reach their listeners
     * only when both the device and the listener are set.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onPreviewProcessResult(int id, Object previewResult) {
        }

        @Override
        public void onError() {
            CallbackHelper.PictureCallbackHelper.onError(ST_PHOTO_TAG,
                    mPictureCallback, 0, mCamDevice);
        }

        @Override
        public void onRelightData(RelightTransformData[] rtdList) {
            Optional.ofNullable(mCamDevice).ifPresent(camDevice ->
                    Optional.ofNullable(mBeautyEventCallback).ifPresent(callback ->
                            callback.onRelightData(rtdList, camDevice)));
        }

        @Override
        public void onSwFaceDetection(final Face[] swFaces) {
            Optional.ofNullable(mCamDevice).ifPresent(camDevice ->
                    Optional.ofNullable(mSwFaceDetectionEventCallback).ifPresent(callback ->
                            callback.onSwFaceDetection(swFaces, camDevice)));
        }
    };

    /**
     * Palm rectangles reach the listener only when a device is connected and the listener is set.
     */
    private final DmcPalmNode.NodeCallback mPalmNodeCallback = new DmcPalmNode.NodeCallback() {
        @Override
        public void onPalmRect(Long timestamp, Rect palmRect) {
            Optional.ofNullable(mCamDevice).ifPresent(camDevice ->
                    Optional.ofNullable(mPalmDetectionEventCallback).ifPresent(callback ->
                            callback.onPalmDetection(timestamp, palmRect, camDevice)));
        }
    };

    /**
     * Only the listener is checked, so mCamDevice is passed as it is, possibly null.
     */
    private final SceneDetectionNodeBase.NodeCallback mSceneDetectionCallback = new SceneDetectionNodeBase.NodeCallback() {
        @Override
        public void onDetectScene(int sceneIndex, long[] sceneInfo) {
            Optional.ofNullable(mSceneDetectionEventCallback).ifPresent(callback -> {
                CLog.d(ST_PHOTO_TAG, "onDetectScene : sceneIndex=" + sceneIndex + ", sceneInfo=" + Arrays.toString(sceneInfo));
                callback.onSceneDetectionEvent(sceneIndex, sceneInfo, mCamDevice);
            });
        }
    };

    /**
     * Slow-motion event results are forwarded only when both the device and the listener are set.
     */
    private final SrcbEventFinderNode.NodeCallback mSrcbEventFinderNodeCallback =
            new SrcbEventFinderNode.NodeCallback() {
                @Override
                public void onEventFinderResult(SlowMotionEvent[] events) {
                    Optional.ofNullable(mCamDevice).ifPresent(camDevice ->
                            Optional.ofNullable(mSlowMotionEventDetectionEventCallback).ifPresent(callback -> {
                                callback.onEventDetectionResult(events, camDevice);
                            }));
                }
            };

    /**
     * Counts one arrival for the current sequence and returns true only on the arrival that makes
     * the count equal the total. With total 3, calls return false, false, true, and a fourth
     * returns false again. A different sequence id leaves the count unchanged and returns false.
     */
    private boolean isFrameCollectionDone(int sequenceId) {
        boolean isFrameCollectionDone = false;
        if (mCurrentPictureSequenceId == sequenceId) {
            mCurrentSTProcessCount++;
            CLog.i(ST_PHOTO_TAG, "Current status about FrameCollection - total: %d / processCount: %d",
                    mTotalSTProcessCount, mCurrentSTProcessCount);

            if (mTotalSTProcessCount == mCurrentSTProcessCount) {
                isFrameCollectionDone = true;
                CLog.i(ST_PHOTO_TAG, "FrameCollectionDone - total: %d / processCount: %d",
                        mTotalSTProcessCount, mCurrentSTProcessCount);
            }
        } else {
            isFrameCollectionDone = false;
            CLog.d(ST_PHOTO_TAG, "before FrameCollection completion, another sequence ID has been arrived: " + sequenceId);
        }
        return isFrameCollectionDone;
    }

    /**
     * Expected callbacks: jpegCnt is 1 with a first compressed picture, yuvCnt is 1 plus 1 for a
     * second uncompressed picture. Mode 0 gives jpeg + yuv, plus 1 with LTM; other modes give jpeg
     * + yuv × picCount + 1. With a JPEG, no second YUV and 3 pictures: 1 + 1×3 + 1 = 5. Must run
     * after takeSTPicture sets both flags.
     */
    private void calculateProcessingCount(DynamicShotInfo info) {

        int dsCondition = info.getDsCondition();
        int dsExtraInfo = info.getDsExtraInfo();

        int dsMode = PublicMetadata.getDsMode(dsCondition);
        int dsPicCnt = (dsMode == 0) ? 1 : PublicMetadata.getDsPicCnt(dsCondition);

        int jpegCnt = mNeedFirstCompPic ? 1 : 0;
        int yuvCnt = 1 + (mNeedSecondUnCompPic ? 1 : 0);

        mTotalSTProcessCount = 0;

        CLog.i(ST_PHOTO_TAG, "calculateProcessingCount - jpegCount : %d yuvCount : %d", jpegCnt, yuvCnt);

        if (dsMode == 0) {
            if (PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo)) {
                mTotalSTProcessCount = jpegCnt + yuvCnt + 1;
            } else {
                mTotalSTProcessCount = jpegCnt + yuvCnt;
            }
        } else {
            mTotalSTProcessCount = jpegCnt + yuvCnt * dsPicCnt + 1;
        }

        // Reset here so counting restarts for the new sequence; frames still arriving from the old
        // one are not counted because their sequence id differs.
        mCurrentSTProcessCount = 0;
    }

    /**
     * Decides from the frame's own capture result, not from the DynamicShotInfo. Mode 0 without
     * LTM gives false; a dynamic shot's SECOND frame on a logical camera gives false; the same
     * frame on a non-logical camera gives true. With no device the camera counts as non-logical.
     */
    private boolean isProcessingRequired (ImageBuffer imageBuffer) {
        ImageInfo imageInfo = imageBuffer.getImageInfo();
        TotalCaptureResult result = imageInfo.getCaptureResult();

        int dsHint = Optional.ofNullable(SemCaptureResult.get(result,
                SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT)).orElse(0);
        int dsMode = PublicMetadata.getDsMode(dsHint);
        int dsExtraInfo = Optional.ofNullable(SemCaptureResult.get(result,
                SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0);
        boolean needLTM = PublicMetadata.getDsExtraInfoNeedLTM(dsExtraInfo);
        boolean isSecondImage = Objects.equals(PictureDataInfo.PicType.SECOND, imageInfo.getPicType());
        boolean isLogicalCamera = (mCamDevice != null) && (mCamDevice.getCamCapability().getCapabilityLogicalMultiCamera());

        // Processing is skipped for the second image of a logical camera.
        return (dsMode != 0 || needLTM) && !(isLogicalCamera && isSecondImage);
    }

}
