/*
 * Feeds camera preview frames into a native panorama stitching library and relays the library's
 * events to a NodeCallback, with every lifecycle step checked against a small state machine.
 * onInitialized registers nine native callbacks, initializes the library, creates a temporary
 * motion mp4 file and a buffer deque, and moves to PANORAMA_INITIALIZED; onDeinitialized undoes
 * this. processPreview copies each frame into the deque and submits a pool task that posts the
 * frame as live preview or as capture input, depending on state. startCapture, stopCapture and
 * cancelCapture change state under mLock. stopCapture's background task blocks on mStitchCondition
 * until a native capture-result or error-0 callback signals it.
 */
package com.samsung.android.camera.core2.node.panorama.samsung;

import android.graphics.Point;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.exception.StorageNotEnoughException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase;
import com.samsung.android.camera.core2.util.BufferDeque;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.StorageUtils;

import java.io.File;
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

public abstract class SecPanoramaNodeBase extends PanoramaNodeBase {
    /**
     * Native command ids 0 to 5, each with the parameter type passed to nativeCall; for the
     * Integer commands, callers treat a non-zero result as failure.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Integer>(0, PanoramaInitParam.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_POST_LIVE_PREVIEW =
            new NativeNode.Command<Integer>(1, DirectBuffer.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_START_CAPTURE =
            new NativeNode.Command<Integer>(2, PanoramaCaptureParam.class) {
            };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_CANCEL_CAPTURE =
            new NativeNode.Command<Void>(3) {
            };

    /**
     * A non-zero result from this command during capture moves the state to PANORAMA_WAIT_CAPTURE,
     * which stops further frames from being fed.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_CAPTURE_PANORAMA =
            new NativeNode.Command<Integer>(4, DirectBuffer.class) {
            };

    private static final NativeNode.Command<Integer> NATIVE_COMMAND_STOP_CAPTURE =
            new NativeNode.Command<Integer>(5) {
            };

    private final NodeCallback mNodeCallback;
    private final PanoramaInitParam mInitParam;
    /**
     * Guards mState, mBufferDeque and mTempMp4 across caller threads, preview tasks and the stop
     * task; it is reentrant, so onDeinitialized can call cancelCapture while holding it.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Runs both the preview tasks and the stop task.
     */
    private final ExecutorServiceEx mPanoramaThreadPool =
            new ExecutorServiceEx(Executors.newCachedThreadPool());
    /**
     * Holds futures of queued or running preview tasks so processPreview can cap them;
     * synchronized because processPreview touches it without mLock.
     */
    private final List<Future<?>> mPreviewTaskFutures = Collections.synchronizedList(new ArrayList<>());
    /**
     * The stop task waits on mStitchCondition under mStitchLock; the capture-result callback and
     * the error callback with code 0 signal it.
     */
    private final ReentrantLock mStitchLock = new ReentrantLock();
    private final Condition mStitchCondition = mStitchLock.newCondition();

    private State mState = State.PANORAMA_NONE;
    private int mDeviceOrientation;
    private boolean mMotionStitchingEnable;
    private File mTempMp4;
    /**
     * Created in onInitialized and set to null in onDeinitialized, so readers outside mLock must
     * null-check a local copy.
     */
    private BufferDeque mBufferDeque;

    private final NativeNode.NativeCallback mPanoramaErrorNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(0) {
                @Override
                public void onPostEventFromNative(Integer errCode, Void extra1, Void extra2) {
                    mNodeCallback.onPanoramaError(errCode);

                    // Only error code 0 wakes a waiting stop task; other codes are forwarded
                    // without releasing it.
                    if (errCode == 0) {
                        mStitchLock.lock();
                        try {
                            mStitchCondition.signal();
                        } finally {
                            mStitchLock.unlock();
                        }
                    }
                }
            };

    private final NativeNode.NativeCallback mPanoramaNotifyNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(1) {
                @Override
                public void onPostEventFromNative(Integer notifyCode, Void extra1, Void extra2) {
                    mNodeCallback.onPanoramaNotify(notifyCode);
                }
            };

    private final NativeNode.NativeCallback mPanoramaRectCenterPointNativeCallback =
            new NativeNode.NativeCallback<Point, Void, Void>(2) {
                @Override
                public void onPostEventFromNative(Point rectCenterPoint, Void extra1, Void extra2) {
                    mNodeCallback.onPanoramaRectChanged(rectCenterPoint);
                }
            };

    private final NativeNode.NativeCallback mPanoramaProgressStitchingNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(3) {
                @Override
                public void onPostEventFromNative(Integer progress, Void extra1, Void extra2) {
                    mNodeCallback.onPanoramaProgressStitching(progress);
                }
            };

    private final NativeNode.NativeCallback mPanoramaCaptureResultNativeCallback =
            new NativeNode.NativeCallback<PanoramaCaptureResult, Void, Void>(4) {
                @Override
                public void onPostEventFromNative(PanoramaCaptureResult panoramaCaptureResult, Void extra1, Void extra2) {
                    // The temp mp4 path is attached only when the result carries sefInfo, so
                    // results without it have no tempMp4 set here.
                    if (panoramaCaptureResult.sefInfo != null) {
                        panoramaCaptureResult.tempMp4 = mTempMp4;
                    }

                    mNodeCallback.onPanoramaCaptureResult(panoramaCaptureResult);

                    // Wakes the stop task that waits after NATIVE_COMMAND_STOP_CAPTURE so it can
                    // clear the deque and return to PANORAMA_INITIALIZED.
                    mStitchLock.lock();
                    try {
                        mStitchCondition.signal();
                    } finally {
                        mStitchLock.unlock();
                    }
                }
            };

    private final NativeNode.NativeCallback mPanoramaDirectionNativeCallback =
            new NativeNode.NativeCallback<Integer, Void, Void>(5) {
                @Override
                public void onPostEventFromNative(Integer direction, Void extra1, Void extra2) {
                    mNodeCallback.onPanoramaDirectionChanged(direction);
                }
            };

    private final NativeNode.NativeCallback mPanoramaThumbnailDataNativeCallback =
            new NativeNode.NativeCallback<DirectBuffer, Size, Void>(6) {
                @Override
                public void onPostEventFromNative(DirectBuffer thumbnailDirectBuffer, Size thumbnailSize, Void extra2) {
                    mNodeCallback.onPanoramaThumbnailData(thumbnailDirectBuffer, thumbnailSize);
                }
            };

    private final NativeNode.NativeCallback mPanoramaLivePreviewDataNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(7) {
                @Override
                public void onPostEventFromNative(byte[] uiImage, Void extra1, Void extra2) {
                    mNodeCallback.onPanoramaLivePreviewData(uiImage);
                }
            };

    private final NativeNode.NativeCallback mPanoramaUIImageDataNativeCallback =
            new NativeNode.NativeCallback<byte[], Void, Void>(8) {
                @Override
                public void onPostEventFromNative(byte[] uiImage, Void extra1, Void extra2) {
                    mNodeCallback.onPanoramaUIImageData(uiImage);
                }
            };

    /**
     * Runs on the pool under mLock, takes one slot through removeLastBufferAndClear and hands its
     * buffer to native only in PANORAMA_INITIALIZED or PANORAMA_CAPTURE; in other states the frame
     * is skipped with a warning.
     */
    private final Runnable mSecPanoramaPreviewTask = new Runnable() {
        @Override
        public void run() {
            mLock.lock();
            try {
                switch (mState) {
                    case PANORAMA_INITIALIZED:
                    case PANORAMA_CAPTURE:
                        try {
                            BufferDeque.BufferSlot bufferSlot = mBufferDeque.removeLastBufferAndClear();
                            ImageBuffer buffer = bufferSlot.getBuffer();

                            if (buffer != null) {
                                // PANORAMA_INITIALIZED posts the frame as live preview;
                                // PANORAMA_CAPTURE feeds it to stitching.
                                if (mState == State.PANORAMA_INITIALIZED) {
                                    nativeCall(NATIVE_COMMAND_POST_LIVE_PREVIEW, buffer);
                                } else {
                                    int panoramaRet = nativeCall(NATIVE_COMMAND_CAPTURE_PANORAMA, buffer);

                                    if (panoramaRet != 0) {
                                        // Set directly without checkTransitState; PANORAMA_CAPTURE
                                        // to PANORAMA_WAIT_CAPTURE is an allowed transition in
                                        // Rule.
                                        mState = State.PANORAMA_WAIT_CAPTURE;
                                    }
                                }

                                mBufferDeque.releaseBuffer(bufferSlot);
                            }
                        } catch (Exception e) {
                            // Failures are logged and swallowed so one bad frame does not end the
                            // task with an exception or stop later frames.
                            CLog.w(getNodeTag(), "SecPanoramaPreviewTask fail - " + e);
                        }
                        break;

                    default:
                        CLog.w(getNodeTag(), "SecPanoramaPreviewTask - state %s, skip preview work", mState.name());
                        break;
                }
            } finally {
                mLock.unlock();
            }
        }
    };

    /**
     * Holds mLock for the whole stitch wait, so preview tasks, startCapture and cancelCapture
     * block until native signals completion or the wait is interrupted.
     */
    private final Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            mLock.lock();
            try {
                switch (mState) {
                    case PANORAMA_STOP:
                        // mStitchLock is taken before the stop command, so a native callback that
                        // fires during the call blocks on the lock until await releases it and
                        // cannot signal before the task waits.
                        mStitchLock.lock();
                        try {
                            int panoramaRet = nativeCall(NATIVE_COMMAND_STOP_CAPTURE);

                            if (panoramaRet != 0) {
                                CLog.e(getNodeTag(), "stopTask fail - NATIVE_COMMAND_STOP_CAPTURE fail(%d)", panoramaRet);
                                // Both failure paths report error code 0 to the callback.
                                mNodeCallback.onPanoramaError(0);
                            } else {
                                mStitchCondition.await();
                            }
                        } catch (InvalidOperationException | InterruptedException e) {
                            CLog.e(getNodeTag(), "stopTask fail - " + e);
                            mNodeCallback.onPanoramaError(0);
                        } finally {
                            mStitchLock.unlock();
                        }

                        // Runs whether stopping succeeded or failed, so the node always returns to
                        // PANORAMA_INITIALIZED once it leaves the PANORAMA_STOP branch.
                        mBufferDeque.clear();
                        mState = State.PANORAMA_INITIALIZED;
                        break;

                    default:
                        CLog.w(getNodeTag(), "stopTask - state %s, skip stitch work", mState.name());
                        break;
                }
            } finally {
                mLock.unlock();
            }
        }
    };

    /**
     * Lifecycle states; each setter in this class calls checkTransitState first, so an illegal
     * call throws before any native command runs.
     */
    private enum State {
        PANORAMA_NONE,
        PANORAMA_INITIALIZED,
        PANORAMA_CAPTURE,
        PANORAMA_WAIT_CAPTURE,
        PANORAMA_STOP;

        /**
         * Throws InvalidOperationException when newState is not listed for this state; for
         * example, PANORAMA_NONE to PANORAMA_CAPTURE throws, while PANORAMA_INITIALIZED to
         * PANORAMA_CAPTURE passes.
         */
        public void checkTransitState(State newState) {
            if (!Rule.POSSIBLE_NEXT_STATES.get(this).contains(newState)) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "checkTransitState fail - invalid state %s -> %s", name(), newState.name()));
            }
        }

        private static class Rule {
            private static final EnumMap<State, List<State>> POSSIBLE_NEXT_STATES = new EnumMap<>(State.class);

            static {
                // Table: NONE may only initialize; INITIALIZED may re-initialize, start capture or
                // deinitialize; CAPTURE may be cancelled, stopped or move to WAIT_CAPTURE;
                // WAIT_CAPTURE may be cancelled or stopped; STOP may only return to INITIALIZED.
                for (State state : State.values()) {
                    List<State> possibleNextStates = null;

                    switch (state) {
                        case PANORAMA_NONE:
                            possibleNextStates = Collections.singletonList(PANORAMA_INITIALIZED);
                            break;
                        case PANORAMA_INITIALIZED:
                            possibleNextStates = Collections.unmodifiableList(Arrays.asList(PANORAMA_INITIALIZED, PANORAMA_CAPTURE, PANORAMA_NONE));
                            break;
                        case PANORAMA_CAPTURE:
                            possibleNextStates = Collections.unmodifiableList(Arrays.asList(PANORAMA_INITIALIZED, PANORAMA_STOP, PANORAMA_WAIT_CAPTURE));
                            break;
                        case PANORAMA_WAIT_CAPTURE:
                            possibleNextStates = Collections.unmodifiableList(Arrays.asList(PANORAMA_INITIALIZED, PANORAMA_STOP));
                            break;
                        case PANORAMA_STOP:
                            possibleNextStates = Collections.singletonList(PANORAMA_INITIALIZED);
                            break;
                    }

                    POSSIBLE_NEXT_STATES.put(state, possibleNextStates);
                }
            }
        }
    }

    /**
     * At most two preview tasks may be pending; further frames are dropped by processPreview.
     */
    private static final int MAX_CONCURRENT_PREVIEW_TASK = 2;
    /**
     * Motion capture needs more than 150 + 50 = 200 MiB, or 209715200 bytes, of free internal
     * storage.
     */
    private static final long MAX_MOTION_VIDEO_CAPACITY = 150 * 1024 * 1024L; // 150 MByte
    private static final long MAX_PANORAMA_PICTURE_CAPACITY = 50 * 1024 * 1024L;

    /**
     * Logs its arguments before the null checks, so a null argument still appears in the log
     * before the check throws.
     */
    public SecPanoramaNodeBase(int nodeId, CLog.Tag nodeTag, PanoramaInitParam panoramaInitParam, NodeCallback callback) {
        super(nodeId, nodeTag, true);

        CLog.v(getNodeTag(), "SecPanoramaNode - panoramaInitParam %s, callback %s", panoramaInitParam, callback);

        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(panoramaInitParam, "panoramaInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
        mInitParam = panoramaInitParam;
    }

    /**
     * Allowed from every state except PANORAMA_NONE, since each other state lists
     * PANORAMA_INITIALIZED as a next state.
     */
    @Override
    public void cancelCapture() {
        CLog.v(getNodeTag(), "cancelCapture");

        mLock.lock();
        try {
            mState.checkTransitState(State.PANORAMA_INITIALIZED);

            nativeCall(NATIVE_COMMAND_CANCEL_CAPTURE);

            mState = State.PANORAMA_INITIALIZED;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Read by startCapture to derive the image orientation passed to native.
     */
    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        CLog.i(getNodeTag(), "setDeviceOrientation - " + orientation);

        mDeviceOrientation = orientation;
    }

    @Override
    public boolean getMotionStitchingEnable() {
        return mMotionStitchingEnable;
    }

    /**
     * Read when startCapture builds its capture parameters and runs the storage check, so a change
     * takes effect on the next capture.
     */
    @Override
    public void setMotionStitchingEnable(boolean enable) {
        CLog.i(getNodeTag(), "setMotionStitchingEnable - " + enable);

        mMotionStitchingEnable = enable;
    }

    /**
     * The pool is shut down before super.release so no preview or stop task is still queued when
     * the base class releases the native side.
     */
    @Override
    public void release() {
        CLog.v(getNodeTag(), "release");

        mPanoramaThreadPool.shutdownSafely(getNodeTag(), 3L);

        super.release();
    }

    @Override
    public void startCapture() {
        CLog.v(getNodeTag(), "startCapture");

        // Checked before taking mLock; it only matters when motion stitching is enabled.
        if (!checkAvailableInternalStorageCapacityIfMotionMode()) {
            throw new StorageNotEnoughException("startCapture fail - available internal storage is not enough to store motion video");
        }

        mLock.lock();
        try {
            // Requires PANORAMA_INITIALIZED; mTempMp4 is set in onInitialized, which the
            // transition check implies has completed.
            mState.checkTransitState(State.PANORAMA_CAPTURE);

            PanoramaCaptureParam panoramaCaptureParam = new PanoramaCaptureParam(
                    ImageUtils.getImageOrientation(mDeviceOrientation, mInitParam.lensFacing, mInitParam.cameraOrientation),
                    mMotionStitchingEnable,
                    mTempMp4.getAbsolutePath());
            CLog.v(getNodeTag(), "startCapture - panoramaCaptureParam %s", panoramaCaptureParam);

            int panoramaRet = nativeCall(NATIVE_COMMAND_START_CAPTURE, panoramaCaptureParam);

            if (panoramaRet != 0) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "startCapture fail - NATIVE_COMMAND_START_CAPTURE fail(%d)", panoramaRet));
            }

            // Drops frames buffered during live preview so the first capture frame comes after the
            // native capture start.
            mBufferDeque.clear();

            mState = State.PANORAMA_CAPTURE;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns without waiting for stitching; the work runs in mStopTask.
     */
    @Override
    public void stopCapture() {
        CLog.v(getNodeTag(), "stopCapture");

        mLock.lock();
        try {
            mState.checkTransitState(State.PANORAMA_STOP);

            try {
                // The task is submitted before the state is set, but it needs mLock, which this
                // caller holds until after PANORAMA_STOP is set, so the task sees PANORAMA_STOP.
                mPanoramaThreadPool.submit(mStopTask);
            } catch (RejectedExecutionException e) {
                throw new InvalidOperationException("stopCapture fail - " + e);
            }

            mState = State.PANORAMA_STOP;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Exceptions are logged, not rethrown; if the state is PANORAMA_NONE the transition check
     * throws, and the deque and temp file are left as they are.
     */
    @Override
    protected void onDeinitialized() {
        CLog.v(getNodeTag(), "onDeinitialized");

        mLock.lock();
        try {
            switch (mState) {
                case PANORAMA_CAPTURE:
                case PANORAMA_WAIT_CAPTURE:
                case PANORAMA_STOP:
                    // Capture-related states are first returned to PANORAMA_INITIALIZED, because
                    // only that state may move to PANORAMA_NONE.
                    cancelCapture();
                    break;
            }

            mState.checkTransitState(State.PANORAMA_NONE);

            if (mBufferDeque != null) {
                mBufferDeque.close();
                mBufferDeque = null;
            }

            // A failed delete is logged, and the reference is still cleared.
            if (mTempMp4 != null) {
                if (!mTempMp4.delete()) {
                    CLog.e(getNodeTag(), "onDeinitialized fail - deleting tempMp4 fail");
                }
                mTempMp4 = null;
            }

            mPreviewTaskFutures.clear();

            mState = State.PANORAMA_NONE;
        } catch (Exception e) {
            CLog.e(getNodeTag(), "onDeinitialized fail - " + e);
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Callbacks are registered before the native init call so events raised during initialization
     * have a receiver.
     */
    @Override
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        CLog.v(getNodeTag(), "onInitialized");

        setNativeCallback(mPanoramaErrorNativeCallback);
        setNativeCallback(mPanoramaNotifyNativeCallback);
        setNativeCallback(mPanoramaRectCenterPointNativeCallback);
        setNativeCallback(mPanoramaProgressStitchingNativeCallback);
        setNativeCallback(mPanoramaCaptureResultNativeCallback);
        setNativeCallback(mPanoramaDirectionNativeCallback);
        setNativeCallback(mPanoramaThumbnailDataNativeCallback);
        setNativeCallback(mPanoramaLivePreviewDataNativeCallback);
        setNativeCallback(mPanoramaUIImageDataNativeCallback);

        mLock.lock();
        try {
            mState.checkTransitState(State.PANORAMA_INITIALIZED);

            // A non-zero result aborts before the temp file or deque is created, leaving the state
            // at PANORAMA_NONE.
            int panoramaRet = nativeCall(NATIVE_COMMAND_INIT, mInitParam);

            if (panoramaRet != 0) {
                throw new InvalidOperationException("onInitialized fail - initialization for panorama library fail");
            }

            mTempMp4 = FileUtils.createFile(new File(mInitParam.cacheDir, "motion_panorama_temp.mp4"));

            if (mTempMp4 == null) {
                throw new InvalidOperationException("onInitialized fail - can't create tempMp4 file");
            }

            // Three slots, each sized for one NV21 frame at the preview size.
            mBufferDeque = new BufferDeque(3, ImageUtils.getNV21BufferSize(mInitParam.previewSize));

            mState = State.PANORAMA_INITIALIZED;
        } finally {
            mLock.unlock();
        }

        // Called after mLock is released and the state is PANORAMA_INITIALIZED.
        super.onInitialized(initParams);
    }

    /**
     * Reads mState without mLock, so it may act on a stale state; the preview task rechecks state
     * under the lock. The preview is always returned unchanged.
     */
    @Override
    protected Image processPreview(Image preview, ExtraBundle bundle) {
        switch (mState) {
            case PANORAMA_INITIALIZED:
            case PANORAMA_CAPTURE:
                if (!mPanoramaThreadPool.isShutdown()) {
                    try {
                        if (checkPreviewTaskFuture()) {
                            // A local copy guards against onDeinitialized setting the field to
                            // null between the check and the use.
                            BufferDeque bufferDeque = mBufferDeque;
                            if (bufferDeque != null) {
                                bufferDeque.addLastBuffer(preview, null);

                                // A RejectedExecutionException from a shut-down pool is ignored,
                                // so frames after release are simply not processed.
                                mPreviewTaskFutures.add(mPanoramaThreadPool.submit(mSecPanoramaPreviewTask));
                            }
                        }
                    } catch (RejectedExecutionException ignore) {
                    }
                }
                break;
        }

        return preview;
    }

    /**
     * Returns true without any storage query when motion stitching is off.
     */
    private boolean checkAvailableInternalStorageCapacityIfMotionMode() {
        return !mMotionStitchingEnable
                || StorageUtils.getAvailableInternalStorage() > MAX_MOTION_VIDEO_CAPACITY + MAX_PANORAMA_PICTURE_CAPACITY;
    }

    /**
     * Prunes finished futures first; with two still pending it returns false and processPreview
     * drops the frame.
     */
    private boolean checkPreviewTaskFuture() {
        mPreviewTaskFutures.removeIf(Future::isDone);
        return mPreviewTaskFutures.size() < MAX_CONCURRENT_PREVIEW_TASK;
    }
}
