/*
 * Runs hand gesture detection in a native library on background preview frames. onInitialized
 * registers the native callback and starts the library with the preview size and lens facing. Each
 * accepted frame is copied into a reused direct buffer and handed to a single-thread executor,
 * whose task sends the native process command. Results come back through the native callback and
 * go on to the NodeCallback. mTimeChecker and mGestureFuture together decide which frames are
 * taken, and onDeinitialized waits for the last task before it frees the buffer.
 */
package com.samsung.android.camera.core2.node.handGesture.samsung;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class SecHandGestureNodeBase extends HandGestureNodeBase {

    /**
     * Interval that mTimeChecker starts with until setInterval replaces it.
     */
    private static final long DEFAULT_INTERVAL_TIME = 0L;

    /**
     * Init takes the preview size and lens facing and returns whether the library started;
     * onInitialized throws when it returns false.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT =
            new NativeNode.Command<Boolean>(100, Size.class, Integer.class) { };

    /**
     * Process takes the copied frame plus its timestamp and stride info and returns a status code;
     * the task logs any value other than zero as a failure.
     */
    private static final NativeNode.Command<Long> NATIVE_COMMAND_PROCESS_BG =
            new NativeNode.Command<Long>(101, DirectBuffer.class, ExtraPreviewInfo.class) { };

    /**
     * Takes the raw device orientation and the image orientation derived from it, the lens facing
     * and the sensor orientation.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_ORIENTATION =
            new NativeNode.Command<Void>(102, Integer.class, Integer.class) { };

    private final int mSensorOrientation;

    private final int mLensFacing;

    /**
     * Integer.MIN_VALUE marks that no orientation has been set yet, and getDeviceOrientation
     * returns it until setDeviceOrientation is called.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;

    private final Size mPreviewSize;

    protected int mModeConfig;

    private final HandGestureNodeBase.NodeCallback mNodeCallback;

    /**
     * A single worker thread means at most one gesture task runs at a time, and tasks run in the
     * order they are submitted.
     */
    private final ExecutorServiceEx mHandGestureThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());

    /**
     * Future of the last submitted task; needProcessBackgroundPreview checks it to drop frames
     * while one is pending, and onDeinitialized waits on it.
     */
    private Future<?> mGestureFuture;

    /**
     * Each task calls checkTime as it starts and needProcessBackgroundPreview asks isElapsed, so
     * together they gate how often frames are taken; setInterval swaps in a whole new instance.
     */
    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);

    /**
     * Reused across frames, since allocateDirectBuffer is given the old buffer; released only in
     * onDeinitialized.
     */
    private DirectBuffer mPreviewBuffer;

    public SecHandGestureNodeBase(int nodeId, CLog.Tag nodeTag, HandGestureNodeBase.HandGestureInitParam handGestureInitParam,
            HandGestureNodeBase.NodeCallback callback) {
        super(nodeId, nodeTag, true);
        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(handGestureInitParam, "handGestureInitParam");
        ConditionChecker.checkNotNull(callback, "callback");
        mPreviewSize = handGestureInitParam.previewSize;
        // Only lens facing and sensor orientation are kept from the capability; they feed the init
        // command and the orientation conversion.
        mLensFacing = handGestureInitParam.camCapability.getLensFacing();
        mSensorOrientation = handGestureInitParam.camCapability.getSensorOrientation();
        mNodeCallback = callback;

    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.v(getNodeTag(), "setDeviceOrientation " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
        tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION, deviceOrientation, ImageUtils
                .getImageOrientation(deviceOrientation, mLensFacing,
                        mSensorOrientation));
    }

    @Override
    public long getInterval() {
        // Returns what TimeChecker.getElapseTime gives in milliseconds, not the value last passed
        // to setInterval.
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    @Override
    public void setInterval(long intervalMs) {
        mTimeChecker = new TimeChecker(intervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // A frame is accepted only when the base node wants it, the interval has elapsed and no
        // earlier task is pending; a null future means nothing has been submitted yet. For
        // example, with the interval elapsed but the last task still running, this returns false
        // and the frame is skipped.
        boolean needProcess = false;
        // Skip while a previous gesture task is still running
        if ((needProcess = super.needProcessBackgroundPreview() && mTimeChecker.isElapsed())) {
            if (mGestureFuture != null && !mGestureFuture.isDone()) {
                return false;
            }
        }
        return needProcess;
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer previewBuffer, ExtraBundle extra) {
        try {
            ImageInfo previewImageInfo = previewBuffer.getImageInfo();
            mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, previewImageInfo, mPreviewSize);
            previewBuffer.get(mPreviewBuffer);
            // Timestamp, row stride and height slice travel with the copy so the native side can
            // walk rows that carry padding.
            ExtraPreviewInfo extraInfo = new ExtraPreviewInfo(previewBuffer.getImageInfo().getTimestamp(),
                    previewImageInfo.getStrideInfo().getRowStride(),
                    previewImageInfo.getStrideInfo().getHeightSlice());

            mGestureFuture = mHandGestureThreadPool.submit(new HandGestureProcessTask(mPreviewBuffer, extraInfo));
        } catch (Exception e) {
            CLog.e(getNodeTag(), "processBackgroundPreview fail  - " + e);
            // On any exception the method returns null instead of the input buffer, and no task is
            // submitted if the failure came before submit.
            previewBuffer = null;
        }

        return previewBuffer;
    }

    @Override
    public void release() {
        // The executor is shut down, with 3 passed as its wait, before the base releases its own
        // resources.
        mHandGestureThreadPool.shutdownSafely(getNodeTag(), 3L);
        super.release();
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> configs) {
        // Registered before the init command, so output from the library has a receiver from the
        // start.
        setNativeCallback(mGestureDetectCallback);
        // On failure InvalidOperationException is thrown and super.onInitialized is not reached.
        if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }

        super.onInitialized(configs);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Waits for a running task to finish so it no longer holds the buffer released below.
        if (mGestureFuture != null) {
            try {
                mGestureFuture.get();
            } catch (Exception e) {
                CLog.e(getNodeTag(), "onDeinitialized - wait gesture task fail " + e);
            }
        }
        // Cleared so the next needProcessBackgroundPreview sees no pending task.
        mGestureFuture = null;

        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
    }

    /**
     * Logs the length and the first three bytes of the native result, then passes the whole array
     * to the NodeCallback.
     */
    private final NativeNode.NativeCallback mGestureDetectCallback = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] result, Void arg2, Void arg3) {
            CLog.i(SecHandGestureNodeBase.this.getNodeTag(), "GestureDetectCallback : [gesture info] length=%d, gesture 0th=%d, gesture 1st=%d, gesture 2nd=%d",
                    result.length, result[0], result[1], result[2]);

            mNodeCallback.onGestureDetected(result);
        }
    };

    /**
     * Inner class, so it can reach the outer node's nativeCall, time checker and tag; it keeps the
     * buffer and info given at submit.
     */
    class HandGestureProcessTask implements Runnable {
        private final DirectBuffer previewBuffer;

        private final ExtraPreviewInfo extraInfo;

         HandGestureProcessTask(DirectBuffer previewBuffer, ExtraPreviewInfo extraInfo) {
            this.previewBuffer = previewBuffer;
            this.extraInfo = extraInfo;
        }

        @Override
        public void run() {
            // Marked at the start of each run, before the native call, so the time is recorded
            // even when processing fails.
            mTimeChecker.checkTime();

            try {
                CLog.v(getNodeTag(), "HandGestureProcessTask - PreviewSize(%s), ExtraInfo(%s)",
                        mPreviewSize.toString(), extraInfo.toString());
                long ret = nativeCall(NATIVE_COMMAND_PROCESS_BG, previewBuffer, extraInfo);

                if(ret != 0) {
                    CLog.e(getNodeTag(), "HandGestureProcessTask fail - process hand gesture fail(%d)", ret);
                }

            } catch (InvalidOperationException e) {
                // Only InvalidOperationException is caught; it is logged, so the worker thread can
                // still run later tasks.
                CLog.e(getNodeTag(), "HandGestureProcessTask fail - " + e);
            }
        }
    }
}
