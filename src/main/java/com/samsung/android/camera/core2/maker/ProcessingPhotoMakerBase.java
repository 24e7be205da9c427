/*
 * Runs multi-frame photo captures and hands their frames to the shared picture processor manager,
 * either to merge at once (processing picture) or later into a file (post-processing picture).
 * takeProcessingPicture and takePostProcessingPicture check the dynamic shot info and build one
 * request option per picture. They then start takeMultiPicture and record the returned capture
 * sequence id together with a new ProcessRequest.Sequence under mCurrentPictureProcessLock. Camera
 * callbacks match each frame's capture sequence id against that id, may gather frames in a
 * BasketCollector, and turn them into resource or draft requests; failures end the sequence
 * through failSequence. Processor and post-processor status callbacks are relayed to the maker's
 * own callbacks. initializeMaker must run before any capture so the processor manager and the
 * intelligent guide node exist, and releaseMaker tears both down.
 */
package com.samsung.android.camera.core2.maker;

import static com.samsung.android.camera.core2.maker.MakerUtils.CamDeviceSessionState.CONNECTED;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;
import android.os.Handler;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.CamDeviceRequestOptions;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.callbackutil.CallbackHelper;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.exception.CamAccessException;
import com.samsung.android.camera.core2.exception.CamDeviceException;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureRequest;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase;
import com.samsung.android.camera.core2.processor.ProcessRequest;
import com.samsung.android.camera.core2.processor.ProcessResult;
import com.samsung.android.camera.core2.processor.manager.PictureProcessorManager;
import com.samsung.android.camera.core2.processor.manager.ProcessorManagerInterface;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the photo makers whose pictures go through the picture processors: a processing
 * picture is a sequence of frames merged by the immediate processor, a post-processing picture
 * one merged later by the post-processor into a file. It also holds the intelligent guide node
 * the makers put on their preview chains.
 */
abstract class ProcessingPhotoMakerBase extends PhotoMakerBase {

    /**
     * Set from getMakerTag when the instance is built, so the logs and callbacks of this base
     * carry the concrete maker's tag.
     */
    private final CLog.Tag PROCESSING_BASE_TAG = getMakerTag();

    /**
     * Guards the pair mCurrentPictureSequenceId and mCurrentPictureProcessSequence: camera
     * callback threads read them under it while takeProcessingPictureInternal writes them.
     */
    protected final Object mCurrentPictureProcessLock = new Object();
    /**
     * Stays set after its sequence is done; getCurrentSequence and the start check in
     * takeProcessingPictureInternal read its state rather than a null.
     */
    protected ProcessRequest.Sequence<ImageBuffer> mCurrentPictureProcessSequence;
    /**
     * Capture sequence id returned by takeMultiPicture; -1 until the first capture starts.
     */
    protected int mCurrentPictureSequenceId = -1;
    /**
     * True from a processing picture's capture until the immediate processor is done with it.
     */
    protected volatile boolean mIsIPPCapturing;
    /**
     * Every private setting the maker takes; each sequence carries a copy to the processors.
     */
    protected final Map<MakerPrivateKey<?>, Object> mMakerPrivateKeys = new ConcurrentHashMap<>();
    protected MakerPrivateKey[] mAvailableMakerPrivateKeys;
    /**
     * Per sequence id, the frames a maker wants collected before the sequence goes to the
     * processors.
     */
    protected final Map<Integer, BasketCollector> mBasketCollectorMap = new ConcurrentHashMap<>();
    /**
     * Created in initializeMaker and released in releaseMaker, both under mPreviewProcessLock;
     * null outside that span.
     */
    protected IntelligentGuideNodeBase mIntelligentGuideNode;

    /**
     * Guide events are passed on with the device; copying mCamDevice to a local first means the
     * null check and the call see the same device, and events are dropped while no device is set.
     */
    private final IntelligentGuideNodeBase.NodeCallback mIntelligentGuideNodeCallback =
            new IntelligentGuideNodeBase.NodeCallback() {
                @Override
                public void onEventResult(int guideEvent) {
                    CamDevice camDevice = mCamDevice;
                    if (camDevice != null) {
                        Optional.ofNullable(mIntelligentGuideEventCallback)
                                .ifPresent(callback -> callback.onIntelligentEvent(guideEvent, camDevice));
                    }
                }
            };

    /**
     * Completion and error both clear mIsIPPCapturing, ending the capturing state that
     * takeProcessingPictureInternal set for an immediate sequence.
     */
    private final ProcessorManagerInterface.ImmediateProcessCallback mImmediateProcessCallback =
            new ProcessorManagerInterface.ImmediateProcessCallback() {
                @Override
                public void onProcessCompleted(ProcessResult<ImageBuffer> result) {
                    mIsIPPCapturing = false;
                    // The merged image and the extra bundle from the processor's result reach the
                    // caller as the processing picture.
                    CallbackHelper.PictureCallbackHelper.onProcessingPictureTaken(PROCESSING_BASE_TAG, mPictureCallback,
                            result.getData(), result.getExtraBundle(), mCamDevice);
                }

                @Override
                public void onProcessError(int sequenceId) {
                    mIsIPPCapturing = false;
                    CallbackHelper.PictureCallbackHelper.onError(PROCESSING_BASE_TAG, mPictureCallback,
                            MakerInterface.PictureCallback.ERROR_REASON_ERROR, mCamDevice);
                }

                @Override
                public void onProcessProgress(ProcessResult<ImageBuffer> result, int progress) {
                    // The processor's progress value is passed through unchanged; the result
                    // itself is not forwarded.
                    CallbackHelper.PictureCallbackHelper.onProgress(PROCESSING_BASE_TAG, mPictureCallback,
                            progress, mCamDevice);
                }
            };

    /**
     * The post-processor may finish after the maker was disconnected; its results still go to
     * the picture callback.
     */
    private final ProcessorManagerInterface.PostProcessCallback mPostProcessCallback =
            new ProcessorManagerInterface.PostProcessCallback() {
                @Override
                public void onRequestCollectionCompleted(int sequenceId) {
                    // Fires when the post-processor holds every frame of the sequence, before the
                    // merged file exists.
                    CallbackHelper.PictureCallbackHelper.onPostProcessingFrameCollectionCompleted(PROCESSING_BASE_TAG,
                            mPictureCallback, mCamDevice);
                }

                @Override
                public void onProcessProgress(ProcessResult<ImageBuffer> result, int progress) {
                    CallbackHelper.PictureCallbackHelper.onProgress(PROCESSING_BASE_TAG, mPictureCallback,
                            progress, mCamDevice);
                }

                @Override
                public void onProcessCompleted(ProcessResult<ImageBuffer> result, File resultFile) {
                    // Only the result file goes to the caller; the ProcessResult is not forwarded.
                    CallbackHelper.PictureCallbackHelper.onPostProcessingPictureTaken(PROCESSING_BASE_TAG,
                            mPictureCallback, resultFile, mCamDevice);
                }

                @Override
                public void onProcessError(int sequenceId) {
                    CallbackHelper.PictureCallbackHelper.onError(PROCESSING_BASE_TAG, mPictureCallback,
                            MakerInterface.PictureCallback.ERROR_REASON_ERROR, mCamDevice);
                }

                @Override
                public void onDraftPictureSaved(int sequenceId, Uri resultUri, File resultFile) {
                    // A draft is reported with both its Uri and file, ahead of the final picture.
                    CallbackHelper.PictureCallbackHelper.onDraftPostProcessingPictureTaken(PROCESSING_BASE_TAG,
                            mPictureCallback, resultUri, resultFile, mCamDevice);
                }
            };

    /**
     * Relays the post-processor's ready and active states to mPostProcessorStatusCallback,
     * separate from the picture callback.
     */
    private final ProcessorManagerInterface.PPPStatusCallback mPPPStatusCallback =
            new ProcessorManagerInterface.PPPStatusCallback() {
                @Override
                public void onProcessorReady() {
                    CallbackHelper.PostProcessorStatusCallbackHelper.onPostProcessorReady(PROCESSING_BASE_TAG,
                            mPostProcessorStatusCallback, mCamDevice);
                }

                @Override
                public void onProcessorActive() {
                    CallbackHelper.PostProcessorStatusCallbackHelper.onPostProcessorActive(PROCESSING_BASE_TAG,
                            mPostProcessorStatusCallback, mCamDevice);
                }
            };

    {
        // The frames of a processing picture go to the processors: uncompressed ones as the
        // sequence's resources, a compressed one as its draft.
        mCamDeviceMultiPictureCallback = new CamDevice.MultiPictureCallback() {
            @Override
            public void onShutter(Long timestamp) {
                // The shutter is forwarded at once and does not depend on a sequence being
                // current.
                CallbackHelper.PictureCallbackHelper.onShutter(PROCESSING_BASE_TAG, mPictureCallback, timestamp, mCamDevice);
            }

            @Override
            public void onPictureTaken(ImageBuffer pictureData, CamCapability camCapability, boolean hasThumbnailImage,
                                       int requestIndex, int requestListSize) {
                CLog.i(PROCESSING_BASE_TAG, "MultiPictureCallback onPictureTaken - pictureData %s, requestIndex %d/%d",
                        pictureData, requestIndex, requestListSize);
                // A frame of an older or unknown capture is rejected here, and the caller gets an
                // error for it.
                ProcessRequest.Sequence<ImageBuffer> sequence = getCurrentSequence(pictureData);
                if (sequence == null) {
                    CallbackHelper.PictureCallbackHelper.onError(PROCESSING_BASE_TAG, mPictureCallback,
                            MakerInterface.PictureCallback.ERROR_REASON_ERROR, mCamDevice);
                    return;
                }
                // Only uncompressed YUV frames report collection progress; a JPEG draft or other
                // format does not.
                int format = pictureData.getImageInfo().getFormat();
                if (format == ImageFormat.YUV_420_888) {
                    // Collection progress in percent of the request list: request 1 of 4 is 25.
                    CallbackHelper.PictureCallbackHelper.onProcessingFrameCollected(PROCESSING_BASE_TAG, mPictureCallback,
                            requestIndex * 100 / requestListSize, mCamDevice);
                }
                // processFrame decides between the basket, a resource request and a draft request.
                processFrame(sequence, pictureData, camCapability);
            }

            @Override
            public void onPictureDepth(ImageBuffer depthData, CamCapability camCapability) {
                // Unlike a picture, a depth frame that matches no current sequence is dropped with
                // only the log from getCurrentSequence, and no error reaches the caller.
                ProcessRequest.Sequence<ImageBuffer> sequence = getCurrentSequence(depthData);
                if (sequence != null) {
                    processFrame(sequence, depthData, camCapability);
                }
            }

            @Override
            public void onError(CaptureFailure failure, int requestIndex, int requestListSize) {
                CLog.e(PROCESSING_BASE_TAG, "MultiPictureCallback onError - reason %d", failure.getReason());
                ProcessRequest.Sequence<ImageBuffer> sequence;
                // Failures of any capture but the current one are ignored; the id check and the
                // read of the sequence happen under one lock so they belong together.
                synchronized (mCurrentPictureProcessLock) {
                    if (failure.getSequenceId() != mCurrentPictureSequenceId) {
                        return;
                    }
                    sequence = mCurrentPictureProcessSequence;
                }
                // The camera's failure reason becomes the error reason given to the caller, and
                // the message with its ids goes to the processors.
                failSequence(sequence, String.format(Locale.UK,
                        "%s : getting onError sequenceId %d, frameNumber %d, requestIndex %d/%d, reason %d",
                        getMakerTag(), failure.getSequenceId(), failure.getFrameNumber(), requestIndex,
                        requestListSize, failure.getReason()), failure.getReason());
            }

            @Override
            public void onPictureSequenceCompleted(int sequenceId, long frameNumber) {
                // Only logged; the end of a sequence is reported by the processors, not from here.
                CLog.i(PROCESSING_BASE_TAG, "MultiPictureCallback onPictureSequenceCompleted - sequenceId %d, frameNumber %d",
                        sequenceId, frameNumber);
            }
        };
        // A capture asking for depth gets it through the picture depth callback; it joins the
        // multi picture callback in use.
        mCamDevicePictureDepthCallback = (depthData, camCapability) ->
                mCamDeviceMultiPictureCallback.onPictureDepth(depthData, camCapability);
    }

    /**
     * The callbacks are built by the field initializers and the instance initializer, which run
     * after super returns and before the caller gets the object.
     */
    protected ProcessingPhotoMakerBase(Handler eventHandler, Context context) {
        super(eventHandler, context);
    }

    /**
     * The current sequence, or null for a frame of another capture or of a sequence that is done.
     */
    private ProcessRequest.Sequence<ImageBuffer> getCurrentSequence(ImageBuffer frame) {
        // The capture result ties a frame to its capture sequence; a frame without one cannot be
        // matched and is treated as foreign.
        TotalCaptureResult captureResult = frame.getImageInfo().getCaptureResult();
        ProcessRequest.Sequence<ImageBuffer> sequence;
        synchronized (mCurrentPictureProcessLock) {
            if (captureResult == null || captureResult.getSequenceId() != mCurrentPictureSequenceId) {
                CLog.e(PROCESSING_BASE_TAG, "getCurrentSequence - %s is not of current sequence %d",
                        frame, mCurrentPictureSequenceId);
                return null;
            }
            sequence = mCurrentPictureProcessSequence;
        }
        // The id matched, so a null or finished sequence here means a late frame arriving after
        // the processors were done with it.
        if (sequence == null || sequence.isDone()) {
            CLog.e(PROCESSING_BASE_TAG, "getCurrentSequence - sequence %s is already done", sequence);
            return null;
        }
        return sequence;
    }

    /**
     * Runs on the camera callback thread for every matched frame, depth included.
     */
    private void processFrame(ProcessRequest.Sequence<ImageBuffer> sequence, ImageBuffer frame, CamCapability camCapability) {
        int format = frame.getImageInfo().getFormat();
        // A failed sequence was reported once already; its later frames are dropped.
        if (sequence.isError()) {
            CLog.e(PROCESSING_BASE_TAG, "processFrame - sequence got error, ignore image(format %d)", format);
            return;
        }
        // Frames after a disconnect end the sequence instead of reaching the released processors.
        if (!mPictureProcessLock.lockIfFlagEnabled()) {
            failSequence(sequence, String.format(Locale.UK,
                    "%s : maker was disconnected but getting image(format %d)", getMakerTag(), format),
                    MakerInterface.PictureCallback.ERROR_REASON_ERROR);
            return;
        }
        // Everything below holds mPictureProcessLock, released in the finally block even if a
        // request throws.
        try {
            // A maker that registered a basket for this sequence id gets its frames first; a frame
            // the basket refuses falls through to the format switch. Example: a basket for 2 YUV
            // frames and 1 DEPTH16 sees YUV, DEPTH16, YUV; after the third, isFull holds, the
            // depth is put on the sequence and two resource requests follow. A third YUV frame
            // arriving later goes straight to a resource request.
            BasketCollector basketCollector = mBasketCollectorMap.get(sequence.getId());
            if (basketCollector != null && basketCollector.collect(frame)) {
                if (basketCollector.isFull()) {
                    // Removing the basket first means later frames of this id skip it and are
                    // handled by format.
                    mBasketCollectorMap.remove(sequence.getId());
                    // The extra items are set on the sequence before any main item is requested,
                    // so they are in place with the first request.
                    basketCollector.putItems(sequence);
                    for (ImageBuffer mainItem : basketCollector.getMainItems()) {
                        process(sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, mainItem, camCapability));
                    }
                }
                return;
            }
            switch (format) {
                case ImageFormat.YUV_420_888:
                    process(sequence.nextRequest(ProcessRequest.Usage.RESOURCE_IMAGE, frame, camCapability));
                    break;
                case ImageFormat.JPEG:
                    process(sequence.nextRequest(ProcessRequest.Usage.DRAFT_IMAGE, frame, camCapability));
                    break;
                default:
                    CLog.w(PROCESSING_BASE_TAG, "processFrame - unsupported format(%d)", format);
                    break;
            }
        } finally {
            mPictureProcessLock.unlock();
        }
    }

    /**
     * A null request from nextRequest is skipped rather than sent.
     */
    private void process(ProcessRequest<ImageBuffer> request) {
        if (request != null) {
            PictureProcessorManager.getInstance().process(request);
        }
    }

    /**
     * Ends the sequence; the processors and the caller hear of it once.
     */
    private void failSequence(ProcessRequest.Sequence<ImageBuffer> sequence, String reason, int errorReason) {
        // The rest runs only when errorRequest gives a request; with a null result neither the
        // processors nor the caller hear anything.
        ProcessRequest<ImageBuffer> errorRequest = sequence.errorRequest(reason);
        if (errorRequest != null) {
            // The basket of a failed sequence is dropped with its copied frames, so no later frame
            // of the id can complete it.
            mBasketCollectorMap.remove(sequence.getId());
            // Only an immediate sequence set mIsIPPCapturing, so only it clears the flag; a
            // post-processing failure leaves it alone.
            if (sequence.getProcessType() == ProcessRequest.ProcessType.IMMEDIATE_PROCESS) {
                mIsIPPCapturing = false;
            }
            PictureProcessorManager.getInstance().process(errorRequest);
            CallbackHelper.PictureCallbackHelper.onError(PROCESSING_BASE_TAG, mPictureCallback, errorReason, mCamDevice);
        }
    }

    // Processing pictures
    // ================================================================================================================

    @Override
    public synchronized void takeProcessingPicture(DynamicShotInfo dynamicShotInfo) throws CamAccessException {
        // Synchronized with takePostProcessingPicture, so two captures cannot build and start
        // sequences at once.
        CLog.i(PROCESSING_BASE_TAG, "takeProcessingPicture - dynamicShotInfo %s runningPhysicalId %s",
                dynamicShotInfo, mRunningPhysicalId);
        try {
            // Argument errors are rethrown as InvalidOperationException before any device state is
            // checked.
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }
        getCamDeviceSessionState().checkState(CONNECTED);
        // A null file is what separates this path from takePostProcessingPicture.
        takeProcessingPictureInternal(dynamicShotInfo, null);
    }

    @Override
    public synchronized void takePostProcessingPicture(DynamicShotInfo dynamicShotInfo, File resultFile)
            throws CamAccessException {
        CLog.i(PROCESSING_BASE_TAG, "takePostProcessingPicture - dynamicShotInfo %s runningPhysicalId %s",
                dynamicShotInfo, mRunningPhysicalId);
        try {
            // A missing result file is reported like a bad shot info, as
            // InvalidOperationException.
            ConditionChecker.checkNotNull(resultFile, "resultFile");
            checkDynamicShotInfoForProcessingPicture(dynamicShotInfo);
        } catch (IllegalArgumentException e) {
            throw new InvalidOperationException(e);
        }
        // The post-processor must be bound before the session state is checked or a request is
        // built.
        checkPostProcessorState();
        getCamDeviceSessionState().checkState(CONNECTED);
        takeProcessingPictureInternal(dynamicShotInfo, resultFile);
    }

    /**
     * One request per picture of the dynamic shot, each with an uncompressed frame. A
     * post-processing picture also takes the compressed picture and the thumbnail with the first
     * request, as the draft; a mode that needs it separated gets one more request for it alone.
     */
    private void takeProcessingPictureInternal(DynamicShotInfo dynamicShotInfo, File postModeFile)
            throws CamAccessException {
        // The running physical camera if one is set, else the logical camera id; either must be a
        // decimal string for parseInt.
        mCapturePhysicalId = Integer.parseInt(Optional.ofNullable(mRunningPhysicalId)
                .orElse(mCamDevice.getCamCapability().getCameraId()));

        synchronized (mCurrentPictureProcessLock) {
            // A new capture is refused while the current sequence reports isInvalid; no sequence,
            // or one in any other state, lets it go on.
            if (mCurrentPictureProcessSequence != null && mCurrentPictureProcessSequence.isInvalid()) {
                throw new InvalidOperationException("previous sequence is not finished");
            }
        }

        // The process type read below comes from the sequence itself, not from this method.
        ProcessRequest.Sequence<ImageBuffer> sequence = new ProcessRequest.Sequence<>(mPictureEncodeFormat,
                getCompPictureSize(), postModeFile, dynamicShotInfo, mMakerPrivateKeys, false);
        initializeSequence(sequence);
        CLog.i(PROCESSING_BASE_TAG, "takeProcessingPictureInternal - " + sequence);

        // Example of the raised hint: a hint asking for 3 pictures becomes one asking for 4, so
        // four requests are built, request 0 holding only the compressed picture.
        int condition = dynamicShotInfo.getDsCondition();
        int mode = PublicMetadata.getDsMode(condition);
        boolean isPostProcess = sequence.getProcessType() == ProcessRequest.ProcessType.POST_PROCESS;
        boolean needSeparatedCompPic = isPostProcess && PublicMetadata.getDsModeNeedSeparatedCompPic(mode);
        // The picture count of the hint is raised by the request that carries the compressed
        // picture alone, and the device is sent the raised hint.
        if (needSeparatedCompPic) {
            condition++;
        }
        // At least one request: with mode 0 (a processing mode only) the ternary gives 0 and max
        // makes it 1.
        int requestCount = Math.max(1, (mode != 0) ? PublicMetadata.getDsPicCnt(condition) : 0);

        CamDeviceRequestOptions.Builder builder = CamDeviceRequestOptions.createRequestOptions();
        CamCapability camCapability = mCamDevice.getCamCapability();
        // The dynamic shot keys go only to devices whose capability reports them; others get
        // requests with the same streams and no hint.
        if (camCapability.getSamsungFeatureDynamicShotInfoAvailable()) {
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_HINT, condition);
            builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_EXTRA_INFO, dynamicShotInfo.getDsExtraInfo());
            if (camCapability.getSamsungFeatureDynamicShotDeviceInfoAvailable()) {
                builder.put(SemCaptureRequest.CONTROL_DYNAMIC_SHOT_DEVICE_INFO, dynamicShotInfo.getDsDeviceInfo());
            }
            builder.put(SemCaptureRequest.CONTROL_CAPTURE_PHYSICAL_ID, mCapturePhysicalId);
        }
        // Whether each request also targets the preview stream comes from the extra info and holds
        // for every request.
        boolean needPreviewTarget = PublicMetadata.getDsExtraInfoNeedPreviewTarget(dynamicShotInfo.getDsExtraInfo());
        PictureDataInfo.PicType compPicType = getPicType(PictureDataInfo.PicFormat.COMP);
        PictureDataInfo.PicType unCompPicType = getPicType(PictureDataInfo.PicFormat.UN_COMP);
        List<CamDeviceRequestOptions> requestOptionsList = new ArrayList<>();
        // Example with 3 requests: for post-processing with a separated compressed picture,
        // request 0 has the compressed picture and thumbnail only and requests 1 and 2 an
        // uncompressed frame each; without separation request 0 has all three. An immediate
        // capture gives uncompressed frames only.
        for (int requestIndex = 0; requestIndex < requestCount; requestIndex++) {
            if (isPostProcess) {
                builder.setPictureRequestOption(compPicType, PictureDataInfo.PicFormat.COMP, requestIndex == 0);
                // A thumbnail is asked for only with the first request and only when a thumbnail
                // callback size is set.
                builder.setThumbnail(requestIndex == 0 && mThumbnailCbImageSize != null);
            }
            builder.setPictureRequestOption(unCompPicType, PictureDataInfo.PicFormat.UN_COMP,
                    !(needSeparatedCompPic && requestIndex == 0));
            builder.setPreview(needPreviewTarget);
            requestOptionsList.add(builder.build());
            // The keys stay for the next request; the streams are set again for each.
            builder.clearStreamOption();
        }

        // takeMultiPicture is called while the lock is held, so a frame that arrives before it
        // returns waits in getCurrentSequence until the new id and sequence are both set.
        try {
            // The id and the sequence change together, so a callback never sees one without the
            // other.
            synchronized (mCurrentPictureProcessLock) {
                mCurrentPictureSequenceId = mCamDevice.takeMultiPicture(requestOptionsList);
                mCurrentPictureProcessSequence = sequence;
                mIsIPPCapturing = !isPostProcess;
            }
        } catch (CamDeviceException e) {
            throw new InvalidOperationException("takeProcessingPictureInternal fail", e);
        }
    }

    /**
     * A processing picture needs a dynamic shot mode or a processing mode; without either the
     * sequence would wait for no frame.
     */
    protected void checkDynamicShotInfoForProcessingPicture(DynamicShotInfo dynamicShotInfo) {
        ConditionChecker.checkNotNull(dynamicShotInfo, "dynamicShotInfo");
        // Passes when either value is nonzero; a shot info with mode 0 and processing mode 0 fails
        // with IllegalArgumentException.
        if (PublicMetadata.getDsMode(dynamicShotInfo.getDsCondition()) == 0
                && PublicMetadata.getDsExtraInfoProcessingMode(dynamicShotInfo.getDsExtraInfo()) == 0) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "dynamicShotInfo %s has neither a dynamic shot mode nor a processing mode", dynamicShotInfo));
        }
    }

    protected void checkPostProcessorState() {
        // The post-processor has to be bound through the maker service first; this is checked on
        // each post-processing capture.
        if (!PictureProcessorManager.getInstance().isPPPInitialized()) {
            throw new InvalidOperationException("post-processor is not bound, call MakerInterface.bindMakerService first");
        }
    }

    /**
     * Makers add what their processors need to the sequence; the base adds nothing.
     */
    protected void initializeSequence(ProcessRequest.Sequence sequence) {
        // Called after the sequence is built and before any request options exist, so overriders
        // can set sequence data the first frame will need.
        CLog.v(PROCESSING_BASE_TAG, "initializeSequence - %s", sequence);
    }

    /**
     * Delivers a picture the maker's own node chain made.
     */
    protected void sendPictureData(CLog.Tag tag, MakerInterface.PictureCallback pictureCallback, ImageBuffer picture,
                                   ExtraBundle extraBundle) {
        // Unlike the processor results, callers choose the tag and callback, so a subclass can
        // report under its own.
        CallbackHelper.PictureCallbackHelper.onPictureTaken(tag, pictureCallback, picture, extraBundle, mCamDevice);
    }

    // Private settings
    // ================================================================================================================

    /**
     * The intelligent guide, and the filter the processors apply (they read it from the
     * sequence's private settings).
     */
    @Override
    protected MakerPrivateKey[] getAvailableMakerPrivateKeysInternal() {
        // A new array on each call, so callers cannot alter the list others get.
        return new MakerPrivateKey[]{
                MakerPrivateKey.ENABLE_INTELLIGENT_GUIDE,
                MakerPrivateKey.FILTER_ID,
                MakerPrivateKey.FILTER_INTENSITY,
                MakerPrivateKey.FILTER_MODE
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T getPrivateSettingInternal(MakerPrivateKey<T> privateKey) {
        switch (privateKey.getID()) {
            case ENABLE_INTELLIGENT_GUIDE:
                // Reads the node's live state, not the stored value; after releaseMaker it reads
                // false whatever was set.
                return (T) Boolean.valueOf(mIntelligentGuideNode != null && mIntelligentGuideNode.isActivated());
            case FILTER_ID:
            case FILTER_INTENSITY:
            case FILTER_MODE:
                // The filter keys give what was last set, or null when never set.
                return (T) mMakerPrivateKeys.get(privateKey);
            default:
                throw new UnsupportedOperationException(String.format(Locale.UK, "privateKey: %s is not supported in %s",
                        privateKey, getClass().getSimpleName()));
        }
    }

    /**
     * Keeps every value for the sequences and applies its own keys. Keys it does not know are left
     * to the subclass that called it, with -1.
     */
    @Override
    protected <T> int setPrivateSettingInternal(MakerPrivateKey<T> privateKey, T value) {
        // Stored first, so a key this base does not apply, or one whose apply fails, still reaches
        // the next sequences.
        mMakerPrivateKeys.put(privateKey, value);
        int result = -1;
        if (privateKey.getID() == MakerPrivateKey.ID.ENABLE_INTELLIGENT_GUIDE) {
            try {
                // True starts the node and false stops it; the repeating preview request is then
                // updated with the same flag, and its result is returned.
                if ((Boolean) value) {
                    mIntelligentGuideNode.initialize(true);
                } else {
                    mIntelligentGuideNode.deinitialize();
                }
                result = applyRepeatingKey(PhotoMakerRepeatingModeManager.REPEATING_KEY_INTELLIGENT_GUIDE, (Boolean) value);
            } catch (IllegalStateException e) {
                CLog.w(PROCESSING_BASE_TAG, "setPrivateSettingInternal fail - " + e);
            } catch (CamAccessException e) {
                throw new InvalidOperationException("setPrivateSettingInternal fail - ", e);
            }
        }
        return result;
    }

    // Maker lifecycle
    // ================================================================================================================

    @Override
    protected void initializeMaker() {
        // The superclass runs first; then the processor manager gets this device's capability and
        // this maker's three callbacks.
        super.initializeMaker();
        CamCapability camCapability = mCamDevice.getCamCapability();
        ProcessorManagerInterface processorManager = PictureProcessorManager.getInstance();
        processorManager.initialize(camCapability, mContext);
        processorManager.setImmediateProcessCallback(mImmediateProcessCallback);
        processorManager.setPostProcessCallback(mPostProcessCallback);
        processorManager.setPPPStatusCallback(mPPPStatusCallback);

        // Built under the same lock releaseMaker holds to release it, so creation and release
        // cannot interleave.
        mPreviewProcessLock.lock();
        try {
            // Not started; ENABLE_INTELLIGENT_GUIDE starts it on the maker's preview chain.
            mIntelligentGuideNode = NodeFactory.create(IntelligentGuideNodeBase.class,
                    new IntelligentGuideNodeBase.IntelligentGuideInitParam(mMainPreviewCbSize,
                            camCapability.getLensFacing(), camCapability.getSensorOrientation(), mContext),
                    mIntelligentGuideNodeCallback);
        } finally {
            mPreviewProcessLock.unlock();
        }
    }

    @Override
    protected void releaseMaker() {
        // The superclass runs first; the processor manager is deinitialized last, after the node
        // is released and the baskets cleared.
        super.releaseMaker();
        mPreviewProcessLock.lock();
        try {
            if (mIntelligentGuideNode != null) {
                mIntelligentGuideNode.release();
                mIntelligentGuideNode = null;
            }
        } finally {
            mPreviewProcessLock.unlock();
        }
        // Baskets of unfinished sequences are dropped with their copied frames.
        mBasketCollectorMap.clear();
        // Cleared here because a sequence cut short by release may never reach the immediate
        // process callback.
        mIsIPPCapturing = false;
        PictureProcessorManager.getInstance().deinitialize();
    }

    /**
     * Collects the frames of one sequence: the main items of one format, and item lists of other
     * formats. A depth item goes to the sequence as its ToF depth, a RAW one as its confidence
     * map. The frames are copied, as the camera's images close once their callback returns.
     */
    protected static class BasketCollector {
        /**
         * Frames of this format become resource requests once the basket is full.
         */
        private final int mMainImageFormat;
        private final int mMainCount;
        private final List<ImageBuffer> mMainItems = new ArrayList<>();
        /**
         * Keyed by a caller-chosen index; adding a list with an index already in use replaces the
         * earlier list.
         */
        private final Map<Integer, ItemList> mItemLists = new ConcurrentHashMap<>();

        public BasketCollector(int mainImageFormat, int mainCount) {
            mMainImageFormat = mainImageFormat;
            mMainCount = mainCount;
        }

        /**
         * Returns this for chaining, e.g. new BasketCollector(YUV_420_888, 2).addItemList(0,
         * DEPTH16, 1).
         */
        public BasketCollector addItemList(int index, int imageFormat, int count) {
            mItemLists.put(index, new ItemList(imageFormat, count));
            return this;
        }

        /**
         * False when the frame has no place left in the basket.
         */
        synchronized boolean collect(ImageBuffer frame) {
            int format = frame.getImageInfo().getFormat();
            // The main list is tried first: if a list shares the main format, frames fill the main
            // items and only then that list.
            if (format == mMainImageFormat && mMainItems.size() < mMainCount) {
                mMainItems.add(ImageBuffer.copyFrom(frame));
                return true;
            }
            // The lists are tried in map order; the first with this format and room left takes the
            // frame.
            for (ItemList itemList : mItemLists.values()) {
                if (itemList.mImageFormat == format && itemList.mItems.size() < itemList.mCount) {
                    itemList.mItems.add(ImageBuffer.copyFrom(frame));
                    return true;
                }
            }
            return false;
        }

        synchronized boolean isFull() {
            // The basket is full only when the main items and every list hold exactly their
            // counts.
            return mMainItems.size() == mMainCount
                    && mItemLists.values().stream().allMatch(itemList -> itemList.mItems.size() == itemList.mCount);
        }

        synchronized List<ImageBuffer> getMainItems() {
            // A copy, so processFrame can loop over it without holding this basket's lock.
            return new ArrayList<>(mMainItems);
        }

        /**
         * Only DEPTH16 and RAW_SENSOR items are set on the sequence; items of other formats are
         * collected but not passed on.
         */
        synchronized void putItems(ProcessRequest.Sequence<ImageBuffer> sequence) {
            for (ItemList itemList : mItemLists.values()) {
                for (ImageBuffer item : itemList.mItems) {
                    switch (itemList.mImageFormat) {
                        case ImageFormat.DEPTH16:
                            sequence.set(ExtraBundle.MULTI_PICTURE_DATA_TOF_DEPTH, item);
                            break;
                        case ImageFormat.RAW_SENSOR:
                            sequence.set(ExtraBundle.MULTI_PICTURE_DATA_CONFIDENCE, item);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Its fields are read directly by BasketCollector under the basket's lock; it has no
         * locking of its own.
         */
        private static class ItemList {
            private final int mImageFormat;
            private final int mCount;
            private final List<ImageBuffer> mItems = new ArrayList<>();

            private ItemList(int imageFormat, int count) {
                mImageFormat = imageFormat;
                mCount = count;
            }
        }
    }
}
