/*
 * Drives a native wide-selfie stitching library through a five-state machine guarded by mLock.
 * onInitialized registers nine native callbacks, sends the init command, and creates a temporary
 * mp4 file and a three-slot BufferDeque. processPreview queues each preview frame into the deque
 * and submits mWideSelfiePreviewTask to a cached thread pool. That task feeds the frame to the
 * library as a live preview or as a capture frame, depending on the state. startCapture,
 * stopCapture and cancelCapture check the transition table before moving the state, and mStopTask
 * finishes stopping asynchronously. Results, progress and errors come back through the native
 * callbacks and are forwarded to the NodeCallback.
 */
package com.samsung.android.camera.core2.node.wideselfie.samsung.v1;

import android.media.Image;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.NativeNode.Command;
import com.samsung.android.camera.core2.node.wideselfie.WideSelfieNodeBase;
import com.samsung.android.camera.core2.util.BufferDeque;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link SecWideSelfieNode} is a {@link WideSelfieNodeBase} which implements wide selfie based on
 * sec-WideSelfie v1 library.
 */
public class SecWideSelfieNode extends WideSelfieNodeBase {
    @NonNull
    private static final CLog.Tag SEC_WIDESELFIE_V1_TAG = new CLog.Tag(
            "V1/" + SecWideSelfieNode.class.getSimpleName());

    /**
     * Slot count of the deque that carries preview frames from processPreview to the preview task;
     * it is one more than MAX_CONCURRENT_PREVIEW_TASK.
     */
    private static final int BUFFER_DEQUEUE_COUNT = 3;
    /**
     * checkPreviewTaskFuture allows a new submission only while fewer than this many tasks are
     * unfinished, so at most two preview tasks are pending after an add.
     */
    private static final int MAX_CONCURRENT_PREVIEW_TASK = 2;
    /**
     * Together with MAX_MOTION_VIDEO_CAPACITY this sets the motion-mode storage threshold:
     * 31,457,280 + 104,857,600 = 136,314,880 bytes of free internal storage must be exceeded.
     */
    private static final long MAX_WIDESELFIE_PICTURE_CAPACITY = 30L * 1024L * 1024L; // 30 Mb
    private static final long MAX_MOTION_VIDEO_CAPACITY = 100L * 1024L * 1024L; // 100 Mb

    /**
     * Command ids 0 to 5 and their argument types form the native protocol; callers treat an
     * Integer result of 0 as success where they inspect it.
     */
    @NonNull
    private static final Command<Integer> NATIVE_COMMAND_INIT = new Command<Integer>(
            0, WideSelfieInitParam.class) {};
    /**
     * Sent from the preview task while no capture runs; its Integer result is not inspected.
     */
    @NonNull
    private static final Command<Integer> NATIVE_COMMAND_POST_LIVE_PREVIEW = new Command<Integer>(
            1, DirectBuffer.class, ImageInfo.StrideInfo.class) {};
    @NonNull
    private static final Command<Integer> NATIVE_COMMAND_START_CAPTURE = new Command<Integer>(
            2, WideSelfieCaptureParam.class) {};
    /**
     * Has no result, so cancelCapture only relies on the call returning without throwing.
     */
    @NonNull
    private static final Command<Void> NATIVE_COMMAND_CANCEL_CAPTURE =
            new Command<Void>(3) {};
    /**
     * A non-zero result makes the preview task switch to WIDE_SELFIE_WAIT_CAPTURE, so no further
     * capture frames are sent.
     */
    @NonNull
    private static final Command<Integer> NATIVE_COMMAND_CAPTURE_WIDE_SELFIE = new Command<Integer>(
            4, DirectBuffer.class, ImageInfo.StrideInfo.class) {};
    /**
     * Sent only from mStopTask on the thread pool; only an InvalidOperationException from it is
     * handled.
     */
    @NonNull
    private static final Command<Integer> NATIVE_COMMAND_STOP_CAPTURE =
            new Command<Integer>(5) {};

    /**
     * {@link State} is an enumeration of {@link SecWideSelfieNode}'s possible internal states.
     */
    private enum State {
        /**
         * Not started status, this is the initial state.
         */
        WIDE_SELFIE_NONE,
        /**
         * {@link SecWideSelfieNode} is initialized, this means every native instances has been prepared and ready
         * to preview, or release.
         */
        WIDE_SELFIE_INITIALIZED,
        /**
         * Capturing status, {@link WideSelfieNodeBase#stopCapture()} or {@link
         * WideSelfieNodeBase#cancelCapture()} can be called.
         */
        WIDE_SELFIE_CAPTURE,
        /**
         * The status after the library stopped taking capture frames, waiting
         * {@link WideSelfieNodeBase#stopCapture()} or {@link WideSelfieNodeBase#cancelCapture()}.
         */
        WIDE_SELFIE_WAIT_CAPTURE,
        /**
         * Capture is being stopped.
         */
        WIDE_SELFIE_STOP;

        /**
         * Check current state.
         *
         * @param checkState the expected state.
         */
        public void checkState(@NonNull State checkState) {
            if (this != checkState) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "checkState fail - current state %s doesn't equal with %s", name(), checkState.name()));
            }
        }

        /**
         * Checks current transit state is valid or not.
         *
         * @param newState the transit state.
         */
        public void checkTransitState(@NonNull State newState) {
            // Every constant gets an entry in Rule, so this lookup is never null. Example: from
            // WIDE_SELFIE_STOP only WIDE_SELFIE_INITIALIZED passes, so a second stopCapture
            // throws.
            if (!Rule.POSSIBLE_NEXT_STATES.get(this).contains(newState)) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "checkTransitState fail - invalid state %s -> %s", name(), newState.name()));
            }
        }

        /**
         * As a nested class, Rule is initialized on its first use inside checkTransitState, after
         * all State constants exist, so values() can be iterated in its static block.
         */
        private static class Rule {
            @NonNull
            private static final EnumMap<State, List<State>> POSSIBLE_NEXT_STATES = new EnumMap<>(State.class);
            static {
                for (State state : State.values()) {
                    List<State> possibleNextStates = null;
                    switch (state) {
                        case WIDE_SELFIE_NONE:
                            // Only initialization leaves the idle state.
                            possibleNextStates = Collections.singletonList(WIDE_SELFIE_INITIALIZED);
                            break;
                        case WIDE_SELFIE_INITIALIZED:
                            // INITIALIZED lists itself, so cancelCapture and a repeated
                            // onInitialized pass the check while no capture runs.
                            possibleNextStates = Collections.unmodifiableList(Arrays.asList(WIDE_SELFIE_INITIALIZED,
                                    WIDE_SELFIE_CAPTURE, WIDE_SELFIE_NONE));
                            break;
                        case WIDE_SELFIE_CAPTURE:
                            // A capture ends by cancel (INITIALIZED), stop (STOP) or the library
                            // refusing frames (WAIT_CAPTURE). It cannot go straight to NONE, which
                            // is why onDeinitialized cancels first.
                            possibleNextStates = Collections.unmodifiableList(
                                    Arrays.asList(WIDE_SELFIE_INITIALIZED, WIDE_SELFIE_STOP, WIDE_SELFIE_WAIT_CAPTURE));
                            break;
                        case WIDE_SELFIE_STOP:
                            // A stopping capture ends only in INITIALIZED, set either by mStopTask
                            // or by cancelCapture.
                            possibleNextStates = Collections.singletonList(WIDE_SELFIE_INITIALIZED);
                            break;
                        case WIDE_SELFIE_WAIT_CAPTURE:
                            // Once frames stop, the capture must still be stopped or cancelled;
                            // startCapture is rejected from here.
                            possibleNextStates = Collections.unmodifiableList(
                                    Arrays.asList(WIDE_SELFIE_INITIALIZED, WIDE_SELFIE_STOP));
                            break;
                    }

                    POSSIBLE_NEXT_STATES.put(state, possibleNextStates);
                }
            }
        }
    }

    @NonNull
    private final NodeCallback mNodeCallback;
    @NonNull
    private final WideSelfieInitParam mInitParam;
    /**
     * Assigned only while mLock is held. processPreview reads it without the lock as a snapshot.
     */
    @NonNull
    private State mState = State.WIDE_SELFIE_NONE;
    /**
     * Serializes state changes, native command calls and both task bodies. It is reentrant, so
     * onDeinitialized can call cancelCapture while holding it.
     */
    @NonNull
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Held where mBufferDeque is created, closed or filled and where mPreviewTaskFutures is used.
     * It is kept separate from mLock, which the preview task holds across native calls, so
     * processPreview does not wait on those calls.
     */
    @NonNull
    private final ReentrantLock mPreviewTaskLock = new ReentrantLock();
    /**
     * Runs both the preview tasks and the stop task. Once release shuts it down, processPreview
     * stops submitting work.
     */
    @NonNull
    private final ExecutorServiceEx mWideSelfieThreadPool = new ExecutorServiceEx(Executors.newCachedThreadPool());
    /**
     * Futures of submitted preview tasks; finished entries are pruned by checkPreviewTaskFuture.
     */
    @NonNull
    private final List<Future<?>> mPreviewTaskFutures = new ArrayList<>();
    /**
     * Null before onInitialized and again after onDeinitialized; each slot is sized for a padded
     * NV21 copy of previewSize.
     */
    private BufferDeque mBufferDeque;
    /**
     * In degrees; startCapture combines it with lens facing and camera orientation to get the
     * object orientation.
     */
    private int mDeviceOrientation;
    /**
     * Created under cacheDir in onInitialized. Its path goes to the library at startCapture, it is
     * handed out with motion results, and it is deleted in onDeinitialized.
     */
    private File mTempMp4;
    /**
     * Both stitching flags are read when startCapture builds its parameters, so changing them
     * during a capture affects only the next capture.
     */
    private boolean mFlipStitchingEnable;
    private boolean mMotionStitchingEnable;

    /**
     * Keeps a reference to the given init parameters and then assigns three of their fields, so
     * the caller's object sees those values too.
     */
    public SecWideSelfieNode(@NonNull WideSelfieInitParam wideSelfieInitParam,
            @NonNull WideSelfieNodeBase.NodeCallback callback) {
        super(1600100, SEC_WIDESELFIE_V1_TAG, true);
        CLog.v(SEC_WIDESELFIE_V1_TAG, "SecWideSelfieNode - wideSelfieInitParam %s, callback %s",
                wideSelfieInitParam, callback);

        ConditionChecker.checkNotNull(wideSelfieInitParam, "wideSelfieInitParam");
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
        mInitParam = wideSelfieInitParam;

        // Fixed scale rate and view angles (in degrees) passed to the wide selfie library.
        mInitParam.scaleRate = 10;
        mInitParam.horizontalViewAngle = 68;
        mInitParam.verticalViewAngle = 52;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelCapture() {
        CLog.v(SEC_WIDESELFIE_V1_TAG, "cancelCapture");
        mLock.lock();
        try {
            // The check accepts INITIALIZED, CAPTURE, STOP and WAIT_CAPTURE; from NONE it throws
            // before any native call. The state changes only if the native cancel returns
            // normally.
            mState.checkTransitState(State.WIDE_SELFIE_INITIALIZED);
            nativeCall(NATIVE_COMMAND_CANCEL_CAPTURE);
            mState = State.WIDE_SELFIE_INITIALIZED;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Unsupported in {@link SecWideSelfieNode}
     */
    @Override
    public void completeStillCapture(@NonNull ImageBuffer picture) {
        // Always throws; this node delivers its picture through the native capture-result callback
        // instead.
        throw new UnsupportedOperationException("cannot support completeStillCapture in SecWideSelfieNode");
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientationDegree) {
        CLog.i(SEC_WIDESELFIE_V1_TAG, "setDeviceOrientation - " + deviceOrientationDegree);
        // Only stored here; it is read when startCapture computes the object orientation.
        mDeviceOrientation = deviceOrientationDegree;
    }

    @Override
    public boolean getFlipStitchingEnable() {
        return mFlipStitchingEnable;
    }

    @Override
    public void setFlipStitchingEnable(boolean enable) {
        CLog.i(SEC_WIDESELFIE_V1_TAG, "setFlipStitchingEnable - " + enable);
        mFlipStitchingEnable = enable;
    }

    @Override
    public boolean getMotionStitchingEnable() {
        return mMotionStitchingEnable;
    }

    @Override
    public void setMotionStitchingEnable(boolean enable) {
        CLog.i(SEC_WIDESELFIE_V1_TAG, "setMotionStitchingEnable - " + enable);
        mMotionStitchingEnable = enable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        CLog.v(SEC_WIDESELFIE_V1_TAG, "release");
        // The pool is shut down before the base release, and processPreview checks isShutdown
        // before submitting work.
        mWideSelfieThreadPool.shutdownSafely(SEC_WIDESELFIE_V1_TAG, 3L);
        super.release();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startCapture() {
        CLog.v(SEC_WIDESELFIE_V1_TAG, "startCapture");
        // Runs before mLock is taken. In motion mode it fails unless free space exceeds
        // 136,314,880 bytes, so exactly 130 MiB free is rejected; without motion it always passes.
        if (!checkAvailableInternalStorageCapacityIfMotionMode()) {
            throw new StorageNotEnoughException(
                    "startCapture fail - available internal storage is not enough to store motion video");
        }

        mLock.lock();
        try {
            // Passes only from INITIALIZED. Because it runs before mTempMp4 is used, a node that
            // was never initialized fails here rather than on a null file.
            mState.checkTransitState(State.WIDE_SELFIE_CAPTURE);
            WideSelfieCaptureParam wideSelfieCaptureParam =
                    new WideSelfieCaptureParam(ImageUtils.getObjectOrientation(mDeviceOrientation,
                            mInitParam.lensFacing, mInitParam.cameraOrientation), mMotionStitchingEnable,
                            mFlipStitchingEnable, mTempMp4.getAbsolutePath());
            CLog.i(SEC_WIDESELFIE_V1_TAG, "startCapture - wideSelfieCaptureParam %s",
                    wideSelfieCaptureParam);
            // On a non-zero result the exception leaves the state INITIALIZED and the deque
            // uncleared.
            int wideSelfieRet = nativeCall(NATIVE_COMMAND_START_CAPTURE, wideSelfieCaptureParam);
            if (wideSelfieRet != 0) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "startCapture fail - NATIVE_COMMAND_START_CAPTURE fail(%d)", wideSelfieRet));
            }

            // Discards frames queued during live preview before the state turns CAPTURE, so the
            // first capture task does not send a pre-capture frame.
            mBufferDeque.clear();
            mState = State.WIDE_SELFIE_CAPTURE;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopCapture() {
        CLog.v(SEC_WIDESELFIE_V1_TAG, "stopCapture");
        mLock.lock();
        try {
            // Accepted from CAPTURE or WAIT_CAPTURE. The native stop runs later on the pool, but
            // the state becomes STOP at once, so preview tasks skip frames until mStopTask sets
            // INITIALIZED.
            mState.checkTransitState(State.WIDE_SELFIE_STOP);
            try {
                // mStopTask needs mLock, which this thread holds, so its body cannot run before
                // the state below is set to STOP.
                mWideSelfieThreadPool.submit(mStopTask);
            } catch (RejectedExecutionException e) {
                // Raised when the pool is already shut down; the state is left unchanged.
                throw new InvalidOperationException("stopCapture fail - " + e);
            }
            mState = State.WIDE_SELFIE_STOP;
        } finally {
            mLock.unlock();
        }
    }

    @Override
    protected void onDeinitialized() {
        CLog.v(SEC_WIDESELFIE_V1_TAG, "onDeinitialized");
        mLock.lock();
        try {
            // Any active capture is cancelled first, because NONE is reachable only from
            // INITIALIZED.
            switch (mState) {
                case WIDE_SELFIE_CAPTURE:
                case WIDE_SELFIE_WAIT_CAPTURE:
                case WIDE_SELFIE_STOP:
                    cancelCapture();
                    break;

                default:
            }

            mState.checkTransitState(State.WIDE_SELFIE_NONE);
            mPreviewTaskLock.lock();
            try {
                // Closing and nulling under mPreviewTaskLock means processPreview sees either the
                // open deque or null.
                mBufferDeque.close();
                mBufferDeque = null;
            } finally {
                mPreviewTaskLock.unlock();
            }

            // A failed delete is only logged, and deinitialization continues.
            if (!mTempMp4.delete()) {
                CLog.e(SEC_WIDESELFIE_V1_TAG, "onDeinitialized fail - deleting tempMp4 fail");
            }            

            mState = State.WIDE_SELFIE_NONE;
        } catch (Exception e) {
            // Exceptions are logged and not rethrown; the state stays wherever the failure left
            // it.
            CLog.e(SEC_WIDESELFIE_V1_TAG, "onDeinitialized fail - " + e);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    protected void onInitialized(@Nullable Map<Command<?>, Object[]> initParams) {
        CLog.v(SEC_WIDESELFIE_V1_TAG, "onInitialized");
        // All nine native callbacks are registered before the init command is sent.
        setNativeCallback(mWideSelfieErrorNativeCallback);
        setNativeCallback(mWideSelfieNotifyNativeCallback);
        setNativeCallback(mWideSelfieRectCenterPointNativeCallback);
        setNativeCallback(mWideSelfieProgressStitchingNativeCallback);
        setNativeCallback(mWideSelfieCaptureResultNativeCallback);
        setNativeCallback(mWideSelfieDirectionNativeCallback);
        setNativeCallback(mWideSelfieThumbnailDataNativeCallback);
        setNativeCallback(mWideSelfieLivePreviewDataNativeCallback);
        setNativeCallback(mWideSelfieUIImageDataNativeCallback);

        mLock.lock();
        try {
            mState.checkTransitState(State.WIDE_SELFIE_INITIALIZED);
            // A non-zero result throws, leaving the state NONE and skipping super.onInitialized.
            int wideSelfieRet = nativeCall(NATIVE_COMMAND_INIT, mInitParam);
            if (wideSelfieRet != 0) {
                throw new InvalidOperationException("onInitialized fail - initialization for wideselfie library fail");
            }

            mTempMp4 = FileUtils.createFile(new File(mInitParam.cacheDir, "motion_wideselfie_temp.mp4"));            
            if (mTempMp4 == null) {
                throw new InvalidOperationException("onInitialized fail - can't create tempMp4 file");
            }

            // Create buffer deque to pass the preview image.
            mPreviewTaskLock.lock();
            try {
                // Three slots, each sized by getPaddedNV21BufferSize for previewSize.
                mBufferDeque = new BufferDeque(BUFFER_DEQUEUE_COUNT,
                        ImageUtils.getPaddedNV21BufferSize(mInitParam.previewSize));
            } finally {
                mPreviewTaskLock.unlock();
            }

            mState = State.WIDE_SELFIE_INITIALIZED;
        } finally {
            mLock.unlock();
        }

        // Reached only when initialization succeeded, and after mLock has been released.
        super.onInitialized(initParams);
    }

    @Nullable
    @Override
    protected Image processPreview(@NonNull Image preview, @Nullable ExtraBundle extra) {
        // Read once without mLock. A state change right after this check is handled by the task,
        // which rechecks the state under mLock.
        State state = mState;
        switch (state) {
            case WIDE_SELFIE_INITIALIZED:
            case WIDE_SELFIE_CAPTURE:
                if (!mWideSelfieThreadPool.isShutdown()) {
                    mPreviewTaskLock.lock();
                    try {
                        // With two tasks still unfinished, this frame is dropped rather than
                        // queued.
                        if (checkPreviewTaskFuture()) {
                            if (mBufferDeque != null) {
                                // Copy preview into the buffer deque and process it asynchronously.
                                mBufferDeque.addLastBuffer(preview, null);
                                // The task takes whatever slot removeLastBufferAndClear returns
                                // when it runs, not a slot bound to this call.
                                mPreviewTaskFutures.add(mWideSelfieThreadPool.submit(mWideSelfiePreviewTask));
                            }
                        } else {
                            CLog.w(SEC_WIDESELFIE_V1_TAG,
                                    "processPreview - previous work is processing yet, skip preview work");
                        }
                    } catch (Exception e) {
                        // Failures while queuing or submitting are only logged, and the preview
                        // still passes through unchanged.
                        CLog.w(SEC_WIDESELFIE_V1_TAG, "processPreview fail - " + e);
                    } finally {
                        mPreviewTaskLock.unlock();
                    }
                }
                break;

            default:
                CLog.w(SEC_WIDESELFIE_V1_TAG, "processPreview - state %s, skip submitting preview work", state.name());
        }

        return preview;
    }


    private boolean checkAvailableInternalStorageCapacityIfMotionMode() {
        if (mMotionStitchingEnable) {
            // Example: with 120 MiB free and motion on, 125,829,120 is not greater than
            // 136,314,880, so startCapture throws StorageNotEnoughException.
            return StorageUtils.getAvailableInternalStorage() > MAX_WIDESELFIE_PICTURE_CAPACITY + MAX_MOTION_VIDEO_CAPACITY;
        } else {
            return true;
        }
    }

    /**
     * Must be called with mPreviewTaskLock held, as processPreview does.
     */
    private boolean checkPreviewTaskFuture() {
        // Finished futures are removed in place before counting. Example: with two submitted and
        // one done, the list shrinks to one and 1 < 2 returns true.
        Iterator<Future<?>> iterator = mPreviewTaskFutures.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isDone()) {
                iterator.remove();
            }
        }

        return mPreviewTaskFutures.size() < MAX_CONCURRENT_PREVIEW_TASK;
    }

    @NonNull
    private final NativeNode.NativeCallback<Integer, Void, Void> mWideSelfieErrorNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(0) {
                @Override
                public void onPostEventFromNative(@Nullable Integer errorCode, @Nullable Void nativeObject,
                        @Nullable Void nativeExtra) {
                    mNodeCallback.onWideSelfieError(errorCode);
                }
            };

    @NonNull
    private final NativeNode.NativeCallback<Integer, Void, Void> mWideSelfieNotifyNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(1) {
                @Override
                public void onPostEventFromNative(@Nullable Integer notify, @Nullable Void nativeObject,
                        @Nullable Void nativeExtra) {
                    mNodeCallback.onWideSelfieNotify(notify);
                }
            };

    @NonNull
    private final NativeNode.NativeCallback<byte[], Void, Void> mWideSelfieRectCenterPointNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(2) {
                @Override
                public void onPostEventFromNative(@Nullable byte[] rectList, @Nullable Void nativeObject,
                        @Nullable Void nativeExtra) {
                    mNodeCallback.onWideSelfieRectChanged(rectList);
                }
            };

    @NonNull
    private final NativeNode.NativeCallback<Integer, Void, Void> mWideSelfieProgressStitchingNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(3) {
                @Override
                public void onPostEventFromNative(@Nullable Integer progress, @Nullable Void nativeObject,
                        @Nullable Void nativeExtra) {
                    mNodeCallback.onWideSelfieProgressStitching(progress);
                }
            };

    @NonNull
    // When finished, {@link NodeCallback#onWideSelfieCaptureResult} is called with the result {@link DirectBuffer},
    // and with the mp4 {@link File} only if motion data is present.
    private final NativeNode.NativeCallback<DirectBuffer, Size, byte[]> mWideSelfieCaptureResultNativeCallback =
            new NativeNode.NativeCallback<DirectBuffer, Size, byte[]>(4) {
                @Override
                public void onPostEventFromNative(@Nullable DirectBuffer jpeg, @Nullable Size jpegSize,
                        @Nullable byte[] motionYuvStatus) {
                    // The mp4 is attached only when motionYuvStatus is non-null; it is the same
                    // file whose path was given to the library at startCapture.
                    mNodeCallback.onWideSelfieCaptureResult(jpeg, jpegSize,
                            motionYuvStatus == null ? null : mTempMp4, motionYuvStatus);
                }
            };

    @NonNull
    private final NativeNode.NativeCallback<Integer, Void, Void> mWideSelfieDirectionNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(5) {
                @Override
                public void onPostEventFromNative(@Nullable Integer cameraDirectionPanGuideImageDirection,
                        @Nullable Void nativeObject, @Nullable Void nativeExtra) {
                    mNodeCallback.onWideSelfieDirectionChanged(cameraDirectionPanGuideImageDirection);
                }
            };

    @NonNull
    private final NativeNode.NativeCallback<DirectBuffer, Size, Void> mWideSelfieThumbnailDataNativeCallback =
            new NativeNode.NativeCallback<DirectBuffer, Size, Void>(6) {
                @Override
                public void onPostEventFromNative(@Nullable DirectBuffer thumbnail, @Nullable Size thumbnailSize,
                        @Nullable Void nativeExtra) {
                    mNodeCallback.onWideSelfieThumbnailData(thumbnail, thumbnailSize);
                }
            };

    @NonNull
    private final NativeNode.NativeCallback<byte[], Void, Void> mWideSelfieLivePreviewDataNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(7) {
                @Override
                public void onPostEventFromNative(@Nullable byte[] livePreviewData, @Nullable Void nativeObject,
                        @Nullable Void nativeExtra) {
                    mNodeCallback.onWideSelfieLivePreviewData(livePreviewData);
                }
            };

    @NonNull
    private final NativeNode.NativeCallback<byte[], Void, Void> mWideSelfieUIImageDataNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(8) {
                @Override
                public void onPostEventFromNative(@Nullable byte[] uiImageData, @Nullable Void nativeObject,
                        @Nullable Void nativeExtra) {
                    mNodeCallback.onWideSelfieUIImageData(uiImageData);
                }
            };

    @NonNull
    private final Runnable mWideSelfiePreviewTask = new Runnable() {
        @Override
        public void run() {
            mLock.lock();
            try {
                switch (mState) {
                    case WIDE_SELFIE_INITIALIZED:
                    case WIDE_SELFIE_CAPTURE:
                        try {
                            BufferDeque.BufferSlot bufferSlot = mBufferDeque.removeLastBufferAndClear();
                            ImageBuffer buffer = bufferSlot.getBuffer();
                            if (buffer != null) {
                                // Rechecked because either state lets the task in: INITIALIZED
                                // sends a live-preview frame, CAPTURE sends a capture frame.
                                if (mState == State.WIDE_SELFIE_INITIALIZED) {
                                    nativeCall(NATIVE_COMMAND_POST_LIVE_PREVIEW, buffer,
                                            buffer.getImageInfo().getStrideInfo());
                                } else {
                                    int wideSelfieRet = nativeCall(NATIVE_COMMAND_CAPTURE_WIDE_SELFIE, buffer,
                                            buffer.getImageInfo().getStrideInfo());

                                    // A non-zero result stops feeding capture frames until the capture ends.
                                    if (wideSelfieRet != 0) {
                                        mState = State.WIDE_SELFIE_WAIT_CAPTURE;
                                    }
                                }
                                // Hands the slot back to the deque after the native call has used
                                // the buffer.
                                mBufferDeque.releaseBuffer(bufferSlot);
                            }
                        } catch (Exception e) {
                            // Errors are logged per task, so one failed frame does not stop later
                            // tasks.
                            CLog.w(SEC_WIDESELFIE_V1_TAG, "WideSelfiePreviewTask fail - " + e);
                        }
                        break;

                    default:
                        CLog.w(SEC_WIDESELFIE_V1_TAG, "WideSelfiePreviewTask - state %s, skip preview work",
                                mState.name());
                }
            } finally {
                mLock.unlock();
            }
        }
    };

    @NonNull
    private final Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            mLock.lock();
            try {
                switch (mState) {
                    case WIDE_SELFIE_STOP:
                        try {
                            nativeCall(NATIVE_COMMAND_STOP_CAPTURE);
                        } catch (InvalidOperationException e) {
                            CLog.e(SEC_WIDESELFIE_V1_TAG, "stopTask fail - " + e);
                            // Reports error code 0 to the callback, but still clears the deque and
                            // returns to INITIALIZED.
                            mNodeCallback.onWideSelfieError(0);
                        }
                        // Queued capture-time frames are discarded before INITIALIZED, so the next
                        // preview task does not send them as live preview.
                        mBufferDeque.clear();
                        mState = State.WIDE_SELFIE_INITIALIZED;
                        break;

                    default:
                        CLog.w(SEC_WIDESELFIE_V1_TAG, "stopTask - state %s, skip stitch work", mState.name());
                }
            } finally {
                mLock.unlock();
            }
        }
    };
}
