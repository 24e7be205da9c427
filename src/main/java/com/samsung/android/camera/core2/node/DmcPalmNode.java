/*
 * Runs palm detection on preview frames in the background. While the mode is ACTIVE,
 * needProcessBackgroundPreview lets a frame through only when the interval has elapsed and the
 * previous detection task is done. processBackgroundPreview then reads the frame into a node-owned
 * direct buffer and submits a PalmDetectionProcessTask to a single-thread executor. The task hands
 * the buffer, stride info and timestamp to the native side, whose results return through
 * mPalmRectDataNativeCallback to NodeCallback.onPalmRect. setMode drives the lifecycle: ACTIVE
 * initializes the node, OFF deinitializes it, and onDeinitialized waits for a running task before
 * releasing the shared buffer.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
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

/**
 * DMC Palm Node.
 */

public class DmcPalmNode extends Node {
    /**
     * Mode values accepted by setMode; only MODE_ACTIVE lets frames reach detection, MODE_IDLE
     * keeps the node initialized but idle, and any other value makes setMode throw.
     */
    public static final int MODE_OFF = 0;
    public static final int MODE_IDLE = 1;
    public static final int MODE_ACTIVE = 2;
    private static final long DEFAULT_INTERVAL_TIME = 0;
    private static final CLog.Tag DMC_PALM_TAG = new CLog.Tag(DmcPalmNode.class.getSimpleName());
    /**
     * Native commands, each with an ID and the argument types it takes: INIT takes the preview
     * size, ORIENTATION an orientation value, and PROCESS_PALM the frame buffer, its stride info
     * and its timestamp, returning whether processing succeeded.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(1, Size.class) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_ORIENTATION = new NativeNode.Command<Void>(2, Integer.class) {
    };
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_PALM = new NativeNode.Command<Boolean>(3, DirectBuffer.class
            , ImageInfo.StrideInfo.class, Long.class) {
    };
    private final Size mPreviewSize;
    private final NodeCallback mNodeCallback;
    private final ExecutorServiceEx mPalmThreadPool;
    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);
    private Future<?> mDmcPalmFuture;
    /**
     * Stays Integer.MIN_VALUE until setDeviceOrientation is first called, so getDeviceOrientation
     * returns that value before then.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    private int mLensFacing;
    private int mSensorOrientation;
    private boolean mIsInitializationAsync = false;
    /**
     * Volatile, so a mode written by setMode is seen by needProcessBackgroundPreview without
     * taking the node's lock.
     */
    private volatile int mMode = MODE_OFF;

    /**
     * One buffer reused for every frame and read by the task on the executor thread;
     * onDeinitialized waits for that task before releasing it.
     */
    private DirectBuffer mPreviewBuffer;

    /**
     * DmcPalmNode Constructor.
     *
     * @param previewSize previewSize
     * @param callback    callback
     */
    public DmcPalmNode(Size previewSize, int lensFacing, int sensorOrientation, NodeCallback callback) {
        super(120, DMC_PALM_TAG, true);
        CLog.v(DMC_PALM_TAG, "DmcPalmNode - previewSize: %s, callback: %s", previewSize, callback);

        // A single thread runs the tasks one at a time in submission order, so two detections
        // never run at once.
        mPalmThreadPool =
                new ExecutorServiceEx(Executors.newSingleThreadExecutor());

        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");
        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mNodeCallback = callback;
    }

    /**
     * DmcPalmNode Constructor with isInitializationAsync.
     *
     * @param callback                callback
     * @param isInitializationAsync   isInitializationAsync
     */
    public DmcPalmNode(Size previewSize, int lensFacing, int sensorOrientation, NodeCallback callback, boolean isInitializationAsync) {
        this(previewSize, lensFacing, sensorOrientation, callback);
        mIsInitializationAsync = isInitializationAsync;
    }

    /**
     * Gets the orientation of the device.
     *
     * @return device orientation
     */
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * Sets the orientation of the device.
     *
     * @param orientation device orientation
     */
    public void setDeviceOrientation(int orientation) {
        CLog.v(DMC_PALM_TAG, "setDeviceOrientation " + orientation);
        mDeviceOrientation = orientation;
        // The native side gets an orientation derived from device orientation, lens facing and
        // sensor orientation, while the raw device value is kept for getDeviceOrientation.
        int hwOrientation = ImageUtils.getObjectOrientation(orientation, mLensFacing, mSensorOrientation);
        tryNativeCall(NATIVE_COMMAND_ORIENTATION, hwOrientation);
    }

    /**
     * Gets the palm detection interval time in millisecond unit.
     *
     * @return interval time
     */
    public long getInterval() {
        // Reads the value back from the current TimeChecker in milliseconds; since setInterval
        // swaps in a new checker, this follows the latest call.
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the palm detection interval time in millisecond unit.
     *
     * @param interval interval time
     */
    public void setInterval(long interval) {
        mTimeChecker = new TimeChecker(interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Gets the palm detection mode.
     *
     * @return palm detection mode
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Sets the palm detection mode.
     * If the mode is ACTIVE, initializes the node.
     *
     * @param mode palm detection mode
     */
    public boolean setMode(int mode) {
        CLog.i(DMC_PALM_TAG, "PALM_DETECTION_MODE: " + mode);
        // The mode is stored before acting on it, so needProcessBackgroundPreview stops accepting
        // frames as soon as IDLE or OFF is requested.
        mMode = mode;
        switch (mode) {
            case MODE_ACTIVE:
                // Initializes only when the node is not already ACTIVATED, so repeated ACTIVE
                // requests don't reinitialize; the async flag comes from the second constructor
                // and is false otherwise.
                if (mState != State.ACTIVATED) {
                    initialize(true, mIsInitializationAsync);
                }
                // true is returned only for ACTIVE; IDLE leaves the node initialized and returns
                // false, as does OFF after deinitializing.
                return true;
            case MODE_IDLE:
                return false;
            case MODE_OFF:
                deinitialize();
                return false;
            default:
                throw new UnsupportedOperationException("Unrecognized palm detection mode: " + mode);
        }
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // Read the future once, since it is replaced from processBackgroundPreview
        Future<?> dmcPalmFuture = mDmcPalmFuture;
        // All four conditions must hold: the base check, the elapsed interval, no unfinished task,
        // and ACTIVE mode; while a task is pending, frames are skipped, not queued.
        return super.needProcessBackgroundPreview() && mTimeChecker.isElapsed() &&
                (dmcPalmFuture == null || dmcPalmFuture.isDone()) && mMode == MODE_ACTIVE;
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle bundle) {
        try {

            ImageInfo imageInfo = preview.getImageInfo();
            // The current buffer is passed in and the returned one kept, so the field always holds
            // the allocation matching this frame's info and the preview size.
            mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, imageInfo, mPreviewSize);
            preview.get(mPreviewBuffer);

            // The task gets the shared buffer itself, not a copy, plus this frame's stride info
            // and timestamp; the preview is returned unchanged, and any exception before this
            // point yields null instead.
            mDmcPalmFuture =
                    mPalmThreadPool.submit(new PalmDetectionProcessTask(mPreviewBuffer, imageInfo.getStrideInfo(), imageInfo.getTimestamp()));
            return preview;
        } catch (Exception e) {
            CLog.e(DMC_PALM_TAG, "processBackgroundPreview fail - " + e);
        }
        return null;
    }

    @Override
    public void release() {
        mPalmThreadPool.shutdownSafely(DMC_PALM_TAG, 3L);
        super.release();
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // The result callback is registered before the init command, so events posted by the
        // native side after initialization have a receiver.
        setNativeCallback(mPalmRectDataNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize);
        super.onInitialized(initParams);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Dropping the future lets needProcessBackgroundPreview accept a new frame after
        // reinitialization. A running task is waited for first, as it uses the buffer released
        // below.
        if (mDmcPalmFuture != null) {
            try {
                mDmcPalmFuture.get();
            } catch (Exception e) {
                CLog.e(DMC_PALM_TAG, "onDeinitialized - wait palm task fail " + e);
            }
        }
        mDmcPalmFuture = null;

        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }

    }

    private class PalmDetectionProcessTask implements Runnable {
        private final DirectBuffer previewBuffer;
        private final ImageInfo.StrideInfo strideInfo;
        private final long timestamp;

        PalmDetectionProcessTask(DirectBuffer previewBuffer, ImageInfo.StrideInfo strideInfo, long timestamp) {
            this.previewBuffer = previewBuffer;
            this.strideInfo = strideInfo;
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            // checkTime runs when the task starts, before the native call, whether or not
            // processing then succeeds.
            mTimeChecker.checkTime();
            try {
                CLog.v(DMC_PALM_TAG, "PalmDetectionProcessTask - PreviewSize(%s), StrideInfo(%s)", mPreviewSize.toString(), strideInfo.toString());
                // A false result is only logged; detected rectangles arrive separately through the
                // native callback, not through this return value.
                if (!(boolean) nativeCall(NATIVE_COMMAND_PROCESS_PALM, previewBuffer, strideInfo, timestamp)) {
                    CLog.e(DMC_PALM_TAG, "PalmDetectionProcessTask fail - process palm fail");
                }
            } catch (InvalidOperationException e) {
                CLog.e(DMC_PALM_TAG, "PalmDetectionProcessTask fail - " + e);
            }
        }
    }

    /**
     * Native event carrying a timestamp and a palm rectangle; both are forwarded unchanged to the
     * NodeCallback given at construction.
     */
    private final NativeNode.NativeCallback mPalmRectDataNativeCallback =
            new NativeNode.NativeCallback<Long, Rect, Void>(1) {
                @Override
                public void onPostEventFromNative(Long timestamp, Rect palmRect, Void d) {
                    mNodeCallback.onPalmRect(timestamp, palmRect);
                }
            };

    /**
     * Notifies that a palm is detected.
     */
    public interface NodeCallback {
        void onPalmRect(Long timestamp, Rect palmRect);
    }
}
