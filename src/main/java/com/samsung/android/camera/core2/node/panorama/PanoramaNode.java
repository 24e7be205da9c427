/*
 * Feeds camera preview frames to a native panorama library and reports live preview images, guide
 * images, a thumbnail, errors and the stitched JPEG through NodeCallback. processPreview puts each
 * frame into a BufferDeque and submits a preview task to a cached thread pool. Under mLock, that
 * task either posts a scaled RGBA live preview (INITIALIZED) or runs frame selection and addImage
 * (CAPTURE). The State enum and its transition table gate every public call: onInitialized must
 * run first, and startCapture is accepted only from INITIALIZED. stopCapture submits a stop task
 * that blocks on mStitchCondition until the library's onResult callback signals it.
 */
package com.samsung.android.camera.core2.node.panorama;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.PrivateMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.BufferDeque;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.CalculationUtils;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.StringUtils;
import com.sec.android.app.TraceWrapper;
import com.samsung.android.panorama.AddImage;
import com.samsung.android.panorama.CaptureParam;
import com.samsung.android.panorama.InitParam;
import com.samsung.android.panorama.Interface;
import com.samsung.android.panorama.PanoCallbackInterface;
import com.samsung.android.panorama.ResultParam;
import com.samsung.android.panorama.SelectFrames;
import com.samsung.android.panorama.UpdateUIImage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PanoramaNode extends PanoramaNodeBase {
    private static final CLog.Tag SEC_PANORAMA_TAG = new CLog.Tag(PanoramaNode.class.getSimpleName());
    private static final boolean DEBUG = false;

    /**
     * Codes from selectFrames: values above WARN_BASE are tested as warning bit flags, values
     * above ERR_BASE but not above WARN_BASE are matched exactly as errors, and the direction
     * codes are what the library puts in SelectFrames.direction.
     */
    private static final int PANORAMA_INTERFACE_WARN_MOVE_SLOPE = 32769;
    private static final int PANORAMA_INTERFACE_WARN_SHAKE_TOO_BIG = 32800;
    private static final int PANORAMA_INTERFACE_WARN_TRACE_LITTLE_QUICK = 32896;
    private static final int PANORAMA_INTERFACE_DIRECTION_UNKNOWN = 0;
    private static final int PANORAMA_INTERFACE_DIRECTION_LEFT2RIGHT = 1;
    private static final int PANORAMA_INTERFACE_DIRECTION_RIGHT2LEFT = 2;
    private static final int PANORAMA_INTERFACE_DIRECTION_TOP2BOTTOM = 3;
    private static final int PANORAMA_INTERFACE_DIRECTION_BOTTOM2TOP = 4;
    private static final int PANORAMA_INTERFACE_ERR_NONE = 0;
    private static final int PANORAMA_INTERFACE_ERR_TRACE_DIRECTION = 28673;
    private static final int PANORAMA_INTERFACE_ERR_TRACE_LESS_FEATURE = 28675;
    private static final int PANORAMA_INTERFACE_ERR_TRACE_DIRECTION_BACK = 28689;
    private static final int PANORAMA_INTERFACE_WARN_BASE = 32768;
    private static final int PANORAMA_INTERFACE_ERR_BASE = 28672;

    /**
     * More than 75 trace-direction failures, or more than 100 results without a detected
     * direction, end the capture with an error; at most 2 preview tasks may be pending at once.
     */
    private static final int MAX_ERROR_COUNT = 75;
    private static final int MAX_NO_DIRECTION_COUNT = 100;
    private static final int MAX_CONCURRENT_PREVIEW_TASK = 2;

    private final PanoramaInitParam mInitParam;
    private final NodeCallback mNodeCallback;
    private Interface mPanoramaInterface;
    /**
     * mLock serializes state changes, library calls and the whole body of the preview and stop
     * tasks; it is reentrant, so onDeinitialized can call cancelCapture while already holding it.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * mStitchLock and mStitchCondition pair the stop task, which waits, with onResult, which
     * signals.
     */
    private final ReentrantLock mStitchLock = new ReentrantLock();
    private final Condition mStitchCondition = mStitchLock.newCondition();
    private final ExecutorServiceEx mPanoramaThreadPool;
    /**
     * Futures of submitted preview tasks; the list is synchronized because processPreview adds and
     * prunes entries from its caller's thread while onDeinitialized clears it under mLock.
     */
    private final List<Future<?>> mPreviewTaskFutures;
    private State mState;
    private int mDeviceOrientation;
    /**
     * mFrameCnt counts frames the library selected, checked against mMaxFrameCnt; mAddCnt counts
     * only frames the library accepted through addImage, and it decides when the thumbnail,
     * direction and UI images are posted.
     */
    private int mFrameCnt;
    private int mMaxFrameCnt;
    /**
     * mErrTraceCnt counts trace-direction failures since the last code at or below ERR_BASE;
     * mNoDirectionCnt counts selectFrames results without a direction while none has been found
     * yet.
     */
    private int mErrTraceCnt;
    private int mNoDirectionCnt;
    private BufferDeque mBufferDeque;
    /**
     * Holds the node-side value mapped in detectPanoramaFrameDirection; it stays UNKNOWN (0) until
     * the library first reports a direction.
     */
    private int mDirection;
    private int mAddCnt;
    /**
     * Width (horizontal sweep) or height (vertical sweep) of the library's UI image at the
     * previous post; 0 before the first post of a capture.
     */
    private int mPreUIImageSize;
    private DirectBuffer mScaledLivePreviewRgbaBuffer;
    private Size mScaledPreviewSize;
    /**
     * mMinUIUpdateSize is the smallest partial strip posted; mMaxUISize is the full guide-image
     * extent and also supplies the stride for the RGBA conversion.
     */
    private Size mMinUIUpdateSize;
    private Size mMaxUISize;
    private DirectBuffer mThumbnailBuffer;
    private DirectBuffer mUIImageBuffer;
    private DirectBuffer mUIImageRgbaBuffer;

    /**
     * Only validates and stores the arguments; the library interface, buffers and deque are
     * created in onInitialized, so the state starts at NONE.
     */
    public PanoramaNode(PanoramaInitParam panoramaInitParam, NodeCallback callback) {
        super(1290100, SEC_PANORAMA_TAG, DEBUG);
        CLog.i(SEC_PANORAMA_TAG, "PanoramaNode - %s, %s", panoramaInitParam, callback);
        ConditionChecker.checkNotNull(panoramaInitParam, "panoramaInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPanoramaThreadPool = new ExecutorServiceEx(Executors.newCachedThreadPool());
        mPreviewTaskFutures = Collections.synchronizedList(new ArrayList<>());
        mState = State.NONE;

        mInitParam = panoramaInitParam;
        mNodeCallback = callback;
    }

    /**
     * Accepted from every state except NONE, since each other state lists INITIALIZED as a next
     * state. A nonzero cancel result throws and leaves mState as it was.
     */
    @Override
    public void cancelCapture() {
        CLog.i(SEC_PANORAMA_TAG, "cancelCapture");
        TraceWrapper.traceBegin("PanoramaNode-cancelCapture");

        mLock.lock();
        try {
            mState.checkTransitState(State.INITIALIZED);
            int ret = mPanoramaInterface.cancel();
            if (ret != 0) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "cancelCapture - PanoramaInterface.cancel fail(%d)", ret));
            }
            mState = State.INITIALIZED;
        } finally {
            mLock.unlock();
        }

        TraceWrapper.traceEnd();
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * startCapture reads this value when it builds CaptureParam, so a change made after the
     * capture starts has no effect on that capture.
     */
    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.i(SEC_PANORAMA_TAG, "setDeviceOrientation - " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
    }

    /**
     * The getter always reports false and the setter does nothing; startCapture also passes false
     * to CaptureParam.
     */
    @Override
    public boolean getMotionStitchingEnable() {
        return false;
    }

    @Override
    public void setMotionStitchingEnable(boolean enable) {

    }

    /**
     * The pool is shut down first, so processPreview's isShutdown check stops submitting new tasks
     * before the base release runs.
     */
    @Override
    public void release() {
        CLog.i(SEC_PANORAMA_TAG, "release");
        mPanoramaThreadPool.shutdownSafely(SEC_PANORAMA_TAG, 3L);
        super.release();
    }

    /**
     * Only valid from INITIALIZED. Counters and the deque are reset only after the library accepts
     * the capture, so a failing capture call throws and leaves the state INITIALIZED. The image
     * orientation combines the device orientation with the lens facing and the camera orientation.
     */
    @Override
    public void startCapture() {
        CLog.i(SEC_PANORAMA_TAG, "startCapture");
        TraceWrapper.traceBegin("PanoramaNode-startCapture");

        mLock.lock();
        try {
            mState.checkTransitState(State.CAPTURE);

            CaptureParam panoramaCaptureParam = new CaptureParam(
                    ImageUtils.getImageOrientation(mDeviceOrientation,
                            mInitParam.lensFacing, mInitParam.cameraOrientation),
                    0,
                    false);

            CLog.v(SEC_PANORAMA_TAG,
                    "startCapture - panoramaCaptureParam deviceOrientation %d motionPanoramaEnabled %b",
                    panoramaCaptureParam.deviceOrientation, panoramaCaptureParam.isMotionPanorama);

            int ret = mPanoramaInterface.capture(panoramaCaptureParam);
            if (ret != 0) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "startCapture - PanoramaInterface.capture fail(%d)", ret));
            }

            mErrTraceCnt = 0;
            mNoDirectionCnt = 0;
            mFrameCnt = 0;
            mMaxFrameCnt = mInitParam.maxFrameCount;
            mAddCnt = 0;
            mDirection = PANORAMA_INTERFACE_DIRECTION_UNKNOWN;
            mPreUIImageSize = 0;
            // Drops frames queued during the live preview, so frame selection starts with frames
            // that arrive after this call.
            mBufferDeque.clear();

            mState = State.CAPTURE;
        } finally {
            mLock.unlock();
        }

        TraceWrapper.traceEnd();
    }

    /**
     * Valid from CAPTURE or WAIT_CAPTURE. Stitching runs on the pool. mState becomes STOP before
     * mLock is released, and the stop task must take mLock, so it always sees STOP unless another
     * call changes the state first. If the pool rejects the task, the exception leaves the state
     * unchanged.
     */
    @Override
    public void stopCapture() {
        CLog.i(SEC_PANORAMA_TAG, "stopCapture");

        mLock.lock();
        try {
            mState.checkTransitState(State.STOP);

            try {
                mPanoramaThreadPool.submit(mStopTask);
            } catch (RejectedExecutionException e) {
                throw new InvalidOperationException("stopCapture fail - " + e);
            }

            mState = State.STOP;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * The view-angle factors come from the interface created in onInitialized, so the call is
     * refused in NONE; the vertical getter below follows the same rule.
     */
    @Override
    public float getHorizontalViewAngleFactor() {
        CLog.v(SEC_PANORAMA_TAG, "getHorizontalViewAngleFactor");
        mLock.lock();
        try {
            mState.checkStateNot(State.NONE);
            return mPanoramaInterface.getHorizontalViewAngleFactor();
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public float getVerticalViewAngleFactor() {
        CLog.v(SEC_PANORAMA_TAG, "getVerticalViewAngleFactor");
        mLock.lock();
        try {
            mState.checkStateNot(State.NONE);
            return mPanoramaInterface.getVerticalViewAngleFactor();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Cancels an active capture first, then moves INITIALIZED to NONE. A deinit failure is only
     * logged. Any exception, including the state check failing when the node was never
     * initialized, is logged rather than thrown, and mState becomes NONE only when every step
     * finishes.
     */
    @Override
    protected void onDeinitialized() {
        CLog.i(SEC_PANORAMA_TAG, "onDeinitialized");

        mLock.lock();
        try {
            switch (mState) {
                case CAPTURE:
                case STOP:
                case WAIT_CAPTURE:
                    cancelCapture();
                    break;
                default:
                    break;
            }
            mState.checkTransitState(State.NONE);

            int ret = mPanoramaInterface.deinit();
            if (ret != 0) {
                CLog.e(SEC_PANORAMA_TAG, "onDeinitialized - PanoramaInterface.deinit fail(%d)", ret);
            }

            if (mBufferDeque != null) {
                mBufferDeque.close();
                mBufferDeque = null;
            }

            mPreviewTaskFutures.clear();
            mState = State.NONE;
        } catch (Exception e) {
            CLog.e(SEC_PANORAMA_TAG, "onDeinitialized fail - " + e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Creates the interface with mPanoramaInterfaceCallback, initializes the library, then derives
     * the working sizes and allocates every buffer. The deque and the INITIALIZED state come last,
     * and super.onInitialized runs after mLock is released.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        CLog.i(SEC_PANORAMA_TAG, "onInitialized");

        mLock.lock();
        try {
            mState.checkTransitState(State.INITIALIZED);

            mPanoramaInterface = new Interface(mPanoramaInterfaceCallback, mInitParam.context);

            InitParam panoramaInitParam = new InitParam(
                    mInitParam.maxFrameCount,
                    mInitParam.maxHorizontalRate,
                    mInitParam.maxVerticalRate,
                    mInitParam.previewSize.getWidth(),
                    mInitParam.previewSize.getHeight(),
                    mInitParam.cameraOrientation,
                    mInitParam.scaleRate,
                    mInitParam.scaleRate,
                    mInitParam.verticalViewAngle,
                    mInitParam.horizontalViewAngle);

            int ret = mPanoramaInterface.init(panoramaInitParam);
            if (ret != 0) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "onInitialized - initialization for panorama library fail(%d)", ret));
            }

            // Preview size divided by scaleRate, then aligned down with a factor of 2; for
            // example, 1920x1080 with scaleRate 4 gives 480x270 before alignment.
            mScaledPreviewSize = new Size(
                    CalculationUtils.alignDown(mInitParam.previewSize.getWidth() / mInitParam.scaleRate, 2),
                    CalculationUtils.alignDown(mInitParam.previewSize.getHeight() / mInitParam.scaleRate, 2));
            int size = ImageUtils.getBufferSize(mScaledPreviewSize, ImageFormat.FLEX_RGBA_8888, null);
            mScaledLivePreviewRgbaBuffer = DirectBuffer.allocate(size + ImageUtils.getRGBAMakerSize());

            // Half of the scaled preview, aligned up with a factor of 4; for 480x270 this starts
            // from 240x135.
            mMinUIUpdateSize = new Size(
                    CalculationUtils.alignUp(mScaledPreviewSize.getWidth() / 2, 4),
                    CalculationUtils.alignUp(mScaledPreviewSize.getHeight() / 2, 4));
            // Full preview size times the max rate, divided by scaleRate; for example, 1920 * 8 /
            // 4 gives a width of 3840 before alignment.
            mMaxUISize = new Size(
                    CalculationUtils.alignDown(mInitParam.previewSize.getWidth() * mInitParam.maxHorizontalRate / mInitParam.scaleRate, 2),
                    CalculationUtils.alignDown(mInitParam.previewSize.getHeight() * mInitParam.maxVerticalRate / mInitParam.scaleRate, 2));
            mThumbnailBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(mInitParam.thumbnailSize));
            Size horizontalUIImageMaxSize = new Size(
                    mMaxUISize.getWidth(),
                    CalculationUtils.alignDown(mInitParam.previewSize.getHeight() / mInitParam.scaleRate, 2));
            Size verticalUIImageMaxSize = new Size(
                    CalculationUtils.alignDown(mInitParam.previewSize.getWidth() / mInitParam.scaleRate, 2),
                    mMaxUISize.getHeight());
            // The sweep direction is not known yet, so the UI buffers are sized for the larger
            // area of a horizontal strip (max width by one scaled height) and a vertical strip
            // (one scaled width by max height). For example, 3840x270 = 1,036,800 beats 480x1080 =
            // 518,400, so the horizontal size is used.
            if (horizontalUIImageMaxSize.getWidth() * horizontalUIImageMaxSize.getHeight() >
                    verticalUIImageMaxSize.getWidth() * verticalUIImageMaxSize.getHeight()) {
                mUIImageBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(horizontalUIImageMaxSize));
                mUIImageRgbaBuffer = DirectBuffer.allocate(
                        ImageUtils.getBufferSize(horizontalUIImageMaxSize, ImageFormat.FLEX_RGBA_8888, null) + ImageUtils.getRGBAMakerSize());
            } else {
                mUIImageBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(verticalUIImageMaxSize));
                mUIImageRgbaBuffer = DirectBuffer.allocate(
                        ImageUtils.getBufferSize(verticalUIImageMaxSize, ImageFormat.FLEX_RGBA_8888, null) + ImageUtils.getRGBAMakerSize());
            }

            // Each deque slot is sized for a padded NV21 frame at full preview size.
            mBufferDeque = new BufferDeque(3, ImageUtils.getPaddedNV21BufferSize(mInitParam.previewSize));
            mState = State.INITIALIZED;
        } finally {
            mLock.unlock();
        }

        super.onInitialized(initParams);
    }

    /**
     * Only frames in INITIALIZED or CAPTURE are queued, and every frame is returned unchanged to
     * the pipeline. No task is submitted once the pool is shut down or while two tasks are
     * pending. A rejected submit is ignored, and the queued frame is left for a later task.
     */
    @Override
    protected Image processPreview(Image previewFrame, ExtraBundle extra) {
        switch (mState) {
            case INITIALIZED:
            case CAPTURE:
                if (mPanoramaThreadPool.isShutdown()) {
                    break;
                } else if (!checkPreviewTaskFuture()) {
                    break;
                }
                // Read into a local because this method takes no lock and onDeinitialized may set
                // mBufferDeque to null meanwhile.
                BufferDeque deque = mBufferDeque;
                if (deque != null) {
                    deque.addLastBuffer(previewFrame, null);

                    try {
                        mPreviewTaskFutures.add(mPanoramaThreadPool.submit(mPanoramaPreviewTask));
                    } catch (RejectedExecutionException ignore) {
                    }
                }
                break;
        }
        return previewFrame;
    }

    /**
     * Rechecks the state under mLock because it may have changed since the task was submitted.
     * When a capture step fails, the state becomes WAIT_CAPTURE, and no task handles frames until
     * stopCapture or cancelCapture. Exceptions are logged and not rethrown.
     */
    private final Runnable mPanoramaPreviewTask = new Runnable() {
        @Override
        public void run() {
            mLock.lock();
            try {
                switch (mState) {
                    case INITIALIZED:
                    case CAPTURE:
                        try {
                            BufferDeque.BufferSlot bufferSlot = mBufferDeque.removeLastBufferAndClear();
                            ImageBuffer buffer = bufferSlot.getBuffer();
                            if (buffer != null) {
                                if (mState == State.INITIALIZED) {
                                    postLivePreview(buffer);
                                } else if (!panoramaCapture(buffer)) {
                                    mState = State.WAIT_CAPTURE;
                                }

                                // The slot goes back to the deque after use, whether or not the
                                // step succeeded.
                                mBufferDeque.releaseBuffer(bufferSlot);
                            }
                        } catch (Exception e) {
                            CLog.w(SEC_PANORAMA_TAG, "PanoramaPreviewTask fail - " + e);
                        }
                        break;
                }
            } finally {
                mLock.unlock();
            }
        }
    };

    /**
     * Holds mLock for the whole stitch, so preview tasks and API calls wait until it ends. The
     * thumbnail is posted before stop(). If stop fails, onPanoramaError(0) is sent and nothing
     * waits.
     */
    private final Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            mLock.lock();
            try {
                switch (mState) {
                    case STOP: {
                        TraceWrapper.traceBegin("PanoramaNode-stopTask");

                        // Holding mStitchLock across stop() means a callback on another thread
                        // blocks in signalToStitchCondition until awaitUninterruptibly releases
                        // the lock, so its signal cannot be missed.
                        mStitchLock.lock();
                        try {
                            postThumbnail();

                            int ret = mPanoramaInterface.stop();
                            if (ret != 0) {
                                CLog.e(SEC_PANORAMA_TAG, "stopTask - PanoramaInterface.stop fail(%d)", ret);
                                mNodeCallback.onPanoramaError(0);
                            } else {
                                // Wait until the library reports the stitching result
                                mStitchCondition.awaitUninterruptibly();
                            }
                        } finally {
                            mStitchLock.unlock();
                        }

                        // Afterwards the deque is cleared and the state returns to INITIALIZED, so
                        // preview tasks go back to posting the live preview.
                        mBufferDeque.clear();
                        mState = State.INITIALIZED;

                        TraceWrapper.traceEnd();
                        break;
                    }
                    // Reached when the state changed, for example through cancelCapture, before
                    // this task got mLock.
                    default:
                        CLog.w(SEC_PANORAMA_TAG, "stopTask - state %s, skip stitch work", mState.name());
                        break;
                }
            } finally {
                mLock.unlock();
            }
        }
    };

    /**
     * Every path of onResult ends in signalToStitchCondition, so the waiting stop task is released
     * on invalid results as well, after onPanoramaError(0).
     */
    private final PanoCallbackInterface mPanoramaInterfaceCallback = new PanoCallbackInterface() {
        public void onResult(ResultParam resultParam) {
            if (resultParam.panoramaJPEG.capacity() < 1 || resultParam.panoramaJPEGSize < 1) {
                CLog.e(SEC_PANORAMA_TAG,
                        "onResult - panoramaJPEG capacity(%d) or panoramaJPEGSize(%d) is less than 1",
                        resultParam.panoramaJPEG.capacity(), resultParam.panoramaJPEGSize);
                mNodeCallback.onPanoramaError(0);
                signalToStitchCondition();
                return;
            } else if (resultParam.width < 1 || resultParam.height < 1) {
                CLog.e(SEC_PANORAMA_TAG,
                        "onResult - result width(%d) or height(%d) is less than 1",
                        resultParam.width, resultParam.height);
                mNodeCallback.onPanoramaError(0);
                signalToStitchCondition();
                return;
            }

            CLog.i(SEC_PANORAMA_TAG,
                    "onResult - jpeg buffer %s buffer size %d width %d height %d orientation %d croppedWidth %d croppedHeight %d fullPanoWidth %d",
                    resultParam.panoramaJPEG, resultParam.panoramaJPEGSize,
                    resultParam.width, resultParam.height, resultParam.orientation,
                    resultParam.croppedWidth, resultParam.croppedHeight,
                    resultParam.fullPanoWidth);

            // Wraps only the first panoramaJPEGSize bytes of the library's buffer.
            DirectBuffer resultBuffer = DirectBuffer.wrap(
                    resultParam.panoramaJPEG, 0, resultParam.panoramaJPEGSize, false);
            Size resultSize = new Size(resultParam.width, resultParam.height);
            // For 90 or 270 only the cropped size is swapped; for example, a 4000x1000 crop at
            // orientation 90 is reported as 1000x4000, while resultSize keeps the width and height
            // as given.
            boolean needRotate = resultParam.orientation == 90 || resultParam.orientation == 270;
            Size croppedSize = needRotate
                    ? new Size(resultParam.croppedHeight, resultParam.croppedWidth)
                    : new Size(resultParam.croppedWidth, resultParam.croppedHeight);
            PanoramaCaptureResult captureResult = new PanoramaCaptureResult(
                    resultBuffer, resultSize, croppedSize, resultParam.fullPanoWidth,
                    resultParam.orientation, needRotate, null);

            mNodeCallback.onPanoramaCaptureResult(captureResult);
            signalToStitchCondition();
        }

        // Stitching progress is passed through unchanged.
        public void onProgress(int progress) {
            CLog.i(SEC_PANORAMA_TAG, "onProgress - %d", progress);
            mNodeCallback.onPanoramaProgressStitching(progress);
        }
    };

    /**
     * Resizes the full-size NV21 frame into the scaled RGBA buffer with bilinear filtering, using
     * the frame's row stride and height slice. It then hands a new byte array to the callback. The
     * array spans the buffer's full capacity, including the marker space added in onInitialized.
     * On a resize failure it returns false without posting, and the preview task ignores the
     * result.
     */
    private boolean postLivePreview(ImageBuffer buffer) {
        ImageInfo.StrideInfo strideInfo = buffer.getImageInfo().getStrideInfo();
        boolean ret = ImageUtils.quramResizeNV21ToRGBA(buffer, mScaledLivePreviewRgbaBuffer,
                mInitParam.previewSize.getWidth(), mInitParam.previewSize.getHeight(),
                strideInfo.getRowStride(), strideInfo.getHeightSlice(),
                mScaledPreviewSize.getWidth(), mScaledPreviewSize.getHeight(),
                true, ImageUtils.QuramResizeType.BILINEAR);
        if (!ret) {
            CLog.e(SEC_PANORAMA_TAG, "postLivePreview fail - quramResizeNV21ToRGBA fail");
            return false;
        }

        int size = mScaledLivePreviewRgbaBuffer.capacity();
        byte[] data = new byte[size];
        mScaledLivePreviewRgbaBuffer.rewind();
        mScaledLivePreviewRgbaBuffer.get(data);
        mNodeCallback.onPanoramaLivePreviewData(data);
        return true;
    }

    /**
     * Returns false to end the capture, which the preview task turns into WAIT_CAPTURE. The steps
     * run in order: selectFrames, the error-code check, direction detection, the rect update, and
     * then, for selected frames only, the frame limit, addImage, the progress check, the thumbnail
     * or direction post, and the UI image.
     */
    private boolean panoramaCapture(ImageBuffer buffer) {
        ByteBuffer nv21Buf = buffer.rentByteBuffer();
        nv21Buf.rewind();

        ImageInfo.StrideInfo strideInfo = buffer.getImageInfo().getStrideInfo();
        SelectFrames selectFrames = new SelectFrames(nv21Buf, strideInfo.getRowStride(), strideInfo.getHeightSlice());
        int ret = mPanoramaInterface.selectFrames(selectFrames);
        // The rented buffer is returned right after selectFrames; saveThumbnail later reads the
        // same frame through the ImageBuffer itself.
        buffer.returnByteBuffer(nv21Buf);
        CLog.i(SEC_PANORAMA_TAG, "PanoramaInterface.selectFrames(%d) "
                        + "outputOffset.x %d, outputOffset.y %d, selected %d, direction %d",
                ret, selectFrames.point_x, selectFrames.point_y, selectFrames.select, selectFrames.direction);

        if (isPanoramaCaptureErrorDetected(ret)) {
            return false;
        } else if (!detectPanoramaFrameDirection(selectFrames)) {
            return false;
        }

        // Rect updates begin only after two images have been added.
        if (mAddCnt > 1) {
            mNodeCallback.onPanoramaRectChanged(new Point(selectFrames.point_x, selectFrames.point_y));
        }

        // An unselected frame still returns true, so the capture continues.
        if (selectFrames.select == 0) {
            CLog.w(SEC_PANORAMA_TAG, "processCapture - preview is not selected, skip addImage");
        } else {
            mFrameCnt++;
            // With maxFrameCount 10, the ninth selected frame reaches 9 >= 9 and raises error 3
            // before addImage, so at most eight frames are added.
            if (mFrameCnt >= mMaxFrameCnt - 1) {
                CLog.e(SEC_PANORAMA_TAG, "processCapture - max frame count is reached");
                mNodeCallback.onPanoramaError(3);
                return false;
            }

            AddImage addImage = new AddImage();
            ret = mPanoramaInterface.addImage(addImage);
            // An addImage failure is only logged; mAddCnt stays the same and the capture
            // continues.
            if (ret != 0) {
                CLog.w(SEC_PANORAMA_TAG, "processCapture - PanoramaInterface.addImage fail(%d)", ret);
            } else {
                mAddCnt++;
                CLog.i(SEC_PANORAMA_TAG, "processCapture - addCount %d", mAddCnt);

                // Progress above 95 ends the capture with notify 1; otherwise each added image
                // sends notify 0.
                if (addImage.stitchProgress > 95) {
                    CLog.w(SEC_PANORAMA_TAG, "processCapture - stitchProgress is reached 95%%");
                    mNodeCallback.onPanoramaNotify(1);
                    return false;
                }

                mNodeCallback.onPanoramaNotify(0);

                // The first added frame becomes the thumbnail, and a thumbnail failure ends the
                // capture. The second added frame posts whatever mDirection holds at that point.
                if (mAddCnt == 1) {
                    if (!saveThumbnail(buffer)) {
                        CLog.e(SEC_PANORAMA_TAG, "processCapture - saveThumbnail fail");
                        mNodeCallback.onPanoramaError(-1);
                        return false;
                    }
                } else if (mAddCnt == 2) {
                    CLog.i(SEC_PANORAMA_TAG, "processCapture - post Direction(%d)", mDirection);
                    mNodeCallback.onPanoramaDirectionChanged(mDirection);
                }

                // The library renders the guide image into mUIImageBuffer; it is posted only from
                // the second added image on, and the post's result is ignored.
                nv21Buf = mUIImageBuffer.rentByteBuffer();
                nv21Buf.rewind();
                UpdateUIImage updateUIImage = new UpdateUIImage(nv21Buf);
                ret = mPanoramaInterface.updateUIImage(updateUIImage);
                if (ret != 0) {
                    CLog.e(SEC_PANORAMA_TAG, "processCapture - PanoramaInterface.updateUIImage fail(%d)", ret);
                } else if (mAddCnt >= 2) {
                    postUIImage(updateUIImage);
                }
                mUIImageBuffer.returnByteBuffer(nv21Buf);
            }
        }
        return true;
    }

    /**
     * Returns true only for the three fatal cases; warnings are logged, and only the trace-quick
     * warning notifies (2). Any code at or below ERR_BASE, including 0, resets the trace-failure
     * counter.
     */
    private boolean isPanoramaCaptureErrorDetected(int ret) {
        boolean result = false;
        if (ret > PANORAMA_INTERFACE_WARN_BASE) {
            // Each warning constant is WARN_BASE plus one low bit (1, 32 or 128), so the masked
            // value exceeds WARN_BASE only when ret has both the base bit and that low bit; for
            // example, 32929 logs all three warnings and 32800 logs only the shake warning.
            if ((PANORAMA_INTERFACE_WARN_SHAKE_TOO_BIG & ret) > PANORAMA_INTERFACE_WARN_BASE) {
                CLog.w(SEC_PANORAMA_TAG, "processCapture - [lib warning] shake too big!");
            }

            if ((PANORAMA_INTERFACE_WARN_MOVE_SLOPE & ret) > PANORAMA_INTERFACE_WARN_BASE) {
                CLog.w(SEC_PANORAMA_TAG, "processCapture - [lib warning] move slope!");
            }

            if ((PANORAMA_INTERFACE_WARN_TRACE_LITTLE_QUICK & ret) > PANORAMA_INTERFACE_WARN_BASE) {
                CLog.w(SEC_PANORAMA_TAG, "processCapture - [lib warning] trace little quick!");
                mNodeCallback.onPanoramaNotify(2);
            }
        } else if (ret > PANORAMA_INTERFACE_ERR_BASE) {
            // Codes in this range other than the three listed are ignored and do not reset
            // mErrTraceCnt.
            switch (ret) {
                case PANORAMA_INTERFACE_ERR_TRACE_DIRECTION: {
                    CLog.w(SEC_PANORAMA_TAG, "processCapture - [lib warning] trace direction fail!");
                    mErrTraceCnt++;
                    // The 76th counted failure crosses the limit and ends the capture with error
                    // 2.
                    if (mErrTraceCnt > MAX_ERROR_COUNT) {
                        CLog.e(SEC_PANORAMA_TAG, "processCapture - max error count is reached");
                        mNodeCallback.onPanoramaError(2);
                        result = true;
                    }
                    break;
                }

                case PANORAMA_INTERFACE_ERR_TRACE_DIRECTION_BACK: {
                    CLog.e(SEC_PANORAMA_TAG, "processCapture - [lib error] trace direction back fail!");
                    mNodeCallback.onPanoramaError(2);
                    result = true;
                    break;
                }

                case PANORAMA_INTERFACE_ERR_TRACE_LESS_FEATURE: {
                    CLog.e(SEC_PANORAMA_TAG, "processCapture - [lib error] trace no feature");
                    mNodeCallback.onPanoramaError(2);
                    result = true;
                    break;
                }
            }
        } else {
            mErrTraceCnt = 0;
        }

        return result;
    }

    /**
     * Once mDirection is set, it returns true without looking at the frame. Before that, the 101st
     * result without a direction raises error 1. Library codes 1 to 4 map to 1, 2, 8 and 4; any
     * other nonzero code raises error -1.
     */
    private boolean detectPanoramaFrameDirection(SelectFrames selectFrames) {
        if (mDirection == PANORAMA_INTERFACE_DIRECTION_UNKNOWN) {
            if (selectFrames.direction == PANORAMA_INTERFACE_DIRECTION_UNKNOWN) {
                mNoDirectionCnt++;
                if (mNoDirectionCnt > MAX_NO_DIRECTION_COUNT) {
                    CLog.e(SEC_PANORAMA_TAG, "processCapture - max unknown direction count is reached");
                    mNodeCallback.onPanoramaError(1);
                    return false;
                }
            } else {
                // Map the library direction to the node direction value
                switch (selectFrames.direction) {
                    case PANORAMA_INTERFACE_DIRECTION_LEFT2RIGHT:
                        mDirection = 1;
                        break;
                    case PANORAMA_INTERFACE_DIRECTION_RIGHT2LEFT:
                        mDirection = 2;
                        break;
                    case PANORAMA_INTERFACE_DIRECTION_TOP2BOTTOM:
                        mDirection = 8;
                        break;
                    case PANORAMA_INTERFACE_DIRECTION_BOTTOM2TOP:
                        mDirection = 4;
                        break;
                    default:
                        CLog.e(SEC_PANORAMA_TAG,
                                "processCapture - unknown lib direction(%d) is detected",
                                selectFrames.direction);
                        mNodeCallback.onPanoramaError(-1);
                        return false;
                }

                CLog.i(SEC_PANORAMA_TAG, "processCapture - direction(%d) is detected", selectFrames.direction);
                mNoDirectionCnt = 0;
            }
        }

        return true;
    }

    /**
     * Resizes the full preview frame, using its strides, into packed NV21 at the thumbnail size in
     * mThumbnailBuffer, where it stays until the stop task posts it.
     */
    private boolean saveThumbnail(ImageBuffer buffer) {
        CLog.v(SEC_PANORAMA_TAG, "saveThumbnail");
        ImageInfo.StrideInfo strideInfo = buffer.getImageInfo().getStrideInfo();
        boolean ret = ImageUtils.quramResizeNV21ToPackedNV21(buffer, mThumbnailBuffer,
                mInitParam.previewSize.getWidth(), mInitParam.previewSize.getHeight(),
                strideInfo.getRowStride(), strideInfo.getHeightSlice(),
                mInitParam.thumbnailSize.getWidth(), mInitParam.thumbnailSize.getHeight());
        if (!ret) {
            CLog.e(SEC_PANORAMA_TAG, "saveThumbnail - quramResizeNV21ToPackedNV21 fail");
            return false;
        }

        return true;
    }

    /**
     * Passes the shared buffer object with the thumbnail size; it holds whatever saveThumbnail
     * last wrote.
     */
    private void postThumbnail() {
        CLog.v(SEC_PANORAMA_TAG, "postThumbnail");
        mNodeCallback.onPanoramaThumbnailData(mThumbnailBuffer, mInitParam.thumbnailSize);
    }

    /**
     * Posts only the newly grown part of the guide image. The first post of a capture sends the
     * full extent, and later posts send the growth since the previous post, never less than
     * mMinUIUpdateSize. The stride is mMaxUISize's width for horizontal sweeps and its height for
     * vertical ones; any other mDirection returns false.
     */
    private boolean postUIImage(UpdateUIImage updateUIImage) {
        int width;
        int height;
        int stride;
        switch (mDirection) {
            case PrivateMetadata.PANORAMA_DIRECTION_RIGHT:
            case PrivateMetadata.PANORAMA_DIRECTION_LEFT:
                width = updateUIImage.UIWidth;
                height = updateUIImage.UIHeight;

                if (mPreUIImageSize > 0) {
                    // With a minimum width of 240 and a previous width of 600, a new width of 1000
                    // gives diff 400 and a partial width of 400 (aligned up by 4), while 700 gives
                    // diff 100 and a width of 240. A shrinking width is rejected and
                    // mPreUIImageSize is left unchanged.
                    int diff = updateUIImage.UIWidth - mPreUIImageSize;
                    if (diff < 0) {
                        CLog.e(SEC_PANORAMA_TAG,
                                "postUIImage - width(%d) is lower than preUIImageSize(%d)(may be Lib bug)",
                                updateUIImage.UIWidth, mPreUIImageSize);
                        return false;
                    } else if (diff > mMinUIUpdateSize.getWidth()) {
                        width = CalculationUtils.alignUp(diff, 4);
                    } else if (updateUIImage.UIWidth < mMinUIUpdateSize.getWidth()) {
                        CLog.e(SEC_PANORAMA_TAG,
                                "postUIImage - width(%d) is lower than minUIUpdateSize(%d)",
                                updateUIImage.UIWidth, mMinUIUpdateSize.getWidth());
                        return false;
                    } else {
                        width = mMinUIUpdateSize.getWidth();
                    }
                }

                mPreUIImageSize = updateUIImage.UIWidth;
                stride = mMaxUISize.getWidth();
                break;
            case PrivateMetadata.PANORAMA_DIRECTION_UP:
            case PrivateMetadata.PANORAMA_DIRECTION_DOWN:
                width = updateUIImage.UIWidth;
                height = updateUIImage.UIHeight;

                // Same rule as the horizontal case, applied to heights.
                if (mPreUIImageSize > 0) {
                    int diff = updateUIImage.UIHeight - mPreUIImageSize;
                    if (diff < 0) {
                        CLog.e(SEC_PANORAMA_TAG,
                                "postUIImage - height(%d) is lower than preUIImageSize(%d)(may be Lib bug)",
                                updateUIImage.UIHeight, mPreUIImageSize);
                        return false;
                    } else if (diff > mMinUIUpdateSize.getHeight()) {
                        height = CalculationUtils.alignUp(diff, 4);
                    } else if (updateUIImage.UIHeight < mMinUIUpdateSize.getHeight()) {
                        CLog.e(SEC_PANORAMA_TAG,
                                "postUIImage - height(%d) is lower than minUIUpdateSize(%d)",
                                updateUIImage.UIHeight, mMinUIUpdateSize.getHeight());
                        return false;
                    } else {
                        height = mMinUIUpdateSize.getHeight();
                    }
                }

                mPreUIImageSize = updateUIImage.UIHeight;
                stride = mMaxUISize.getHeight();
                break;
            default:
                CLog.e(SEC_PANORAMA_TAG, "postUIImage - direction(%d) is unknown", mDirection);
                return false;
        }

        CLog.i(SEC_PANORAMA_TAG,
                "postUIImage - uiImageWidth %d, uiImageHeight %d, partialWidth %d, paritalHeight %d",
                updateUIImage.UIWidth, updateUIImage.UIHeight, width, height);

        boolean ret = ImageUtils.convertPackedNV21ToRGBA_Partial(mUIImageBuffer, mUIImageRgbaBuffer,
                mDirection, updateUIImage.UIWidth, updateUIImage.UIHeight, width, height,
                true, 0, stride);
        if (!ret) {
            CLog.e(SEC_PANORAMA_TAG, "postUIImage - convertPackedNV21ToRGBA_Partial fail");
            return false;
        }

        // The output array is sized for the partial width by height in RGBA plus the marker, and
        // it is filled from the start of the RGBA buffer.
        byte[] data = new byte[ImageUtils.getBufferSize(width, height, ImageFormat.FLEX_RGBA_8888, null) + ImageUtils.getRGBAMakerSize()];
        mUIImageRgbaBuffer.rewind();
        mUIImageRgbaBuffer.get(data);
        mNodeCallback.onPanoramaUIImageData(data);

        return true;
    }

    /**
     * Condition.signal requires holding the condition's lock, otherwise ReentrantLock throws
     * IllegalMonitorStateException.
     */
    private void signalToStitchCondition() {
        mStitchLock.lock();
        try {
            mStitchCondition.signal();
        } finally {
            mStitchLock.unlock();
        }
    }

    /**
     * Removes finished futures first, then allows a new submit only while fewer than 2 tasks
     * remain pending or running.
     */
    private boolean checkPreviewTaskFuture() {
        mPreviewTaskFutures.removeIf(mFuture -> mFuture.isDone());
        return mPreviewTaskFutures.size() < MAX_CONCURRENT_PREVIEW_TASK;
    }

    /**
     * NONE: before onInitialized or after onDeinitialized. INITIALIZED: live preview. CAPTURE:
     * frames go to the library. WAIT_CAPTURE: the node ended the capture and awaits stop or
     * cancel. STOP: stitching.
     */
    private enum State {
        NONE,
        INITIALIZED,
        CAPTURE,
        WAIT_CAPTURE,
        STOP;

        /**
         * Passes when the current state equals any argument and throws otherwise; with no
         * arguments it always throws.
         */
        public void checkStateIn(State... checkStates) {
            for (State check : checkStates) {
                if (this == check) {
                    return;
                }
            }

            throw new InvalidOperationException(String.format(Locale.UK,
                    "checkStateIn fail - current state %s isn't one of %s", name(), StringUtils.deepToString(checkStates)));
        }

        /**
         * Throws when the current state equals any argument; with no arguments it always passes.
         */
        public void checkStateNot(State... checkStates) {
            for (State check : checkStates) {
                if (this == check) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "checkStateNot fail - current state %s is one of %s", name(), StringUtils.deepToString(checkStates)));
                }
            }
        }

        /**
         * Only checks the table; callers assign mState themselves once their own steps have
         * succeeded.
         */
        public void checkTransitState(State newState) {
            if (!Rule.POSSIBLE_NEXT_STATES.get(this).contains(newState)) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "checkTransitState fail - invalid state %s -> %s", name(), newState.name()));
            }
        }

        /**
         * NONE and STOP go only to INITIALIZED; INITIALIZED to INITIALIZED, CAPTURE or NONE;
         * CAPTURE to INITIALIZED, STOP or WAIT_CAPTURE; WAIT_CAPTURE to INITIALIZED or STOP. The
         * switch covers all five states, so every state has an entry.
         */
        private static class Rule {
            private static final EnumMap<State, List<State>> POSSIBLE_NEXT_STATES;

            static {
                POSSIBLE_NEXT_STATES = new EnumMap<>(State.class);
                for (State state : State.values()) {
                    List<State> possibleNextStates = null;
                    switch (state) {
                        case NONE:
                        case STOP:
                            possibleNextStates = Collections.singletonList(INITIALIZED);
                            break;
                        case INITIALIZED:
                            possibleNextStates = Collections.unmodifiableList(Arrays.asList(INITIALIZED, CAPTURE, NONE));
                            break;
                        case CAPTURE:
                            possibleNextStates = Collections.unmodifiableList(Arrays.asList(INITIALIZED, STOP, WAIT_CAPTURE));
                            break;
                        case WAIT_CAPTURE:
                            possibleNextStates = Collections.unmodifiableList(Arrays.asList(INITIALIZED, STOP));
                            break;
                    }

                    POSSIBLE_NEXT_STATES.put(state, possibleNextStates);
                }
            }
        }
    }
}
