/*
 * Runs a native gesture detector on background preview frames, throttled by a TimeChecker and
 * limited to one pending task. needProcessBackgroundPreview admits a frame only when the interval
 * check passes and the previous task is done. processBackgroundPreview then copies the frame into
 * a reused direct buffer and submits it to a single-thread executor, whose task calls the native
 * detection command with the current gesture mode. Detections reach the NodeCallback as raw bytes
 * through the native callback, and a false native result is reported as an incompatible-buffer
 * error.
 */
package com.samsung.android.camera.core2.node.gestureAttribute.samsung.v1;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeNodeBase;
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

public class GestureAttributeNode extends GestureAttributeNodeBase {

    private static final long DEFAULT_INTERVAL_TIME = 0;
    private static final CLog.Tag SEC_GESTURE_ATTRIBUTE_V1_TAG = new CLog.Tag(GestureAttributeNode.class.getSimpleName());
    /**
     * Detection command 101 takes the frame, its stride info and the gesture mode, and returns
     * whether processing succeeded.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_GESTURE_DETECTION = new NativeNode.Command<Boolean>(101, DirectBuffer.class, ImageInfo.StrideInfo.class, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class, Integer.class, Integer.class) {};
    /**
     * Orientation command 1000 takes one integer and is sent on every setDeviceOrientation.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_ORIENTATION = new NativeNode.Command<Void>(1000, Integer.class) {};
    private final ExecutorServiceEx mGestureAttributeThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    private final int mLensFacing;
    private final NodeCallback mNodeCallback;
    private final Size mPreviewSize;
    private Future<?> mGestureFuture;
    private DirectBuffer mPreviewBuffer;
    /**
     * Not final, because setInterval swaps in a new checker, and the worker task and
     * needProcessBackgroundPreview use whichever checker is current.
     */
    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);
    /**
     * Victory is the mode used until setGestureAttributeMode is called.
     */
    private int mGestureAttributeMode = GESTURE_MODE_VICTORY;
    private int mDeviceOrientation;

    public GestureAttributeNode(Size previewSize, Integer lensFacing, NodeCallback callback) {
        super(300100, SEC_GESTURE_ATTRIBUTE_V1_TAG, true);
        CLog.v(SEC_GESTURE_ATTRIBUTE_V1_TAG, "GestureAttributeNode - previewSize: %s, callback: %s", previewSize, callback);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
        mPreviewSize = previewSize;
        // lensFacing is unboxed here, so a null value throws NullPointerException, since it is not
        // checked like the other arguments.
        mLensFacing = lensFacing;
    }

    @Override
    public int getGestureAttributeMode() {
        return mGestureAttributeMode;
    }

    @Override
    public void setGestureAttributeMode(int mode) {
        mGestureAttributeMode = mode;
    }

    @Override
    public long getInterval() {
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    @Override
    public void setInterval(long intervalTime) {
        // Replaces the checker instead of updating it; the interval is taken in milliseconds.
        mTimeChecker = new TimeChecker(intervalTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // Both the base condition and the time check must pass before the pending task is even
        // looked at.
        if (super.needProcessBackgroundPreview() && mTimeChecker.isElapsed()) {
            Future<?> future = mGestureFuture;
            if (future == null || future.isDone()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ImageBuffer processBackgroundPreview(ImageBuffer previewBuffer, ExtraBundle extraBundle) {
        try {
            // Locks only the copy and submit, so they can't interleave with onDeinitialized, which
            // frees the buffer and clears the future under the same lock.
            synchronized (this) {
                ImageInfo info = previewBuffer.getImageInfo();
                mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, info, mPreviewSize);
                previewBuffer.get(mPreviewBuffer);
                mGestureFuture = mGestureAttributeThreadPool.submit(new GestureAttributeProcessTask(mPreviewBuffer, info.getStrideInfo()));
            }
        } catch (Exception e) {
            // Errors are logged, and null is returned in place of the frame.
            CLog.e(SEC_GESTURE_ATTRIBUTE_V1_TAG, "processBackgroundPreview fail - " + e);
            return null;
        }

        return previewBuffer;
    }

    @Override
    public void release() {
        mGestureAttributeThreadPool.shutdownSafely(SEC_GESTURE_ATTRIBUTE_V1_TAG, 3L);
        super.release();
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        CLog.i(SEC_GESTURE_ATTRIBUTE_V1_TAG, "setDeviceOrientation " + orientation);
        // Stored before the native call, so getDeviceOrientation reports it whatever that call
        // does.
        mDeviceOrientation = orientation;
        tryNativeCall(NATIVE_COMMAND_ORIENTATION, orientation);
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> outCommandIdMap) {
        setNativeCallback(mGestureDataNativeCallback);
        // Native init receives width, height and lens facing in that order, after the callback is
        // registered so early results reach it.
        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize.getWidth(), mPreviewSize.getHeight(), mLensFacing);
        super.onInitialized(outCommandIdMap);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Waits for the last task because it reads the buffer freed below; clearing the future
        // lets needProcessBackgroundPreview accept frames after re-init.
        if (mGestureFuture != null) {
            try {
                mGestureFuture.get();
            } catch (Exception e) {
                CLog.e(SEC_GESTURE_ATTRIBUTE_V1_TAG, "onDeinitialized wait fail - " + e);
            }
        }
        mGestureFuture = null;
        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
    }

    private final NativeNode.NativeCallback mGestureDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] gestureResultData, Void extraValue, Void extraValue2) {
            // Passes the native byte array straight to the callback without checking it.
            mNodeCallback.onGestureDetected(gestureResultData);
        }
    };

    /**
     * Maps the three error codes to names; any other value, including mode ids, gives
     * ERROR_UNKNOWN.
     */
    private String getGestureErrorString(int errorCode) {
        String message;
        switch (errorCode) {
            case GESTURE_DETECTION_ERROR_ENGINE_FAIL:
                message = "ERROR_ENGINE_FAIL";
                break;
            case GESTURE_DETECTION_ERROR_UNRECOGNIZED_MODE:
                message = "ERROR_UNRECOGNIZED_MODE";
                break;
            case GESTURE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER:
                message = "ERROR_INCOMPATIBLE_IMAGE_BUFFER";
                break;
            default:
                message = "ERROR_UNKNOWN";
                break;
        }

        return message;
    }

    class GestureAttributeProcessTask implements Runnable {
        private final DirectBuffer previewBuffer;
        private final ImageInfo.StrideInfo strideInfo;

        GestureAttributeProcessTask(DirectBuffer previewBuffer, ImageInfo.StrideInfo strideInfo) {
            this.previewBuffer = previewBuffer;
            this.strideInfo = strideInfo;
        }

        public void run() {
            // Called on whichever checker is current when the task starts, before the native call
            // and whether or not that call succeeds.
            mTimeChecker.checkTime();
            try {
                CLog.v(SEC_GESTURE_ATTRIBUTE_V1_TAG, "GestureAttributeProcessTask: PreviewSize(%s), StrideInfo(%s)", mPreviewSize.toString(), strideInfo.toString());
                // The mode is read when the task runs, so a mode change made after submit still
                // applies to the pending frame.
                boolean result = nativeCall(NATIVE_COMMAND_PROCESS_GESTURE_DETECTION, previewBuffer, strideInfo, mGestureAttributeMode);

                if (!result) {
                    CLog.e(SEC_GESTURE_ATTRIBUTE_V1_TAG, "GestureAttributeProcessTask fail - process GestureAttribute fail");
                    // Any false result is reported as the incompatible-buffer code, whatever the
                    // native cause.
                    mNodeCallback.onError(GESTURE_DETECTION_ERROR_INCOMPATIBLE_IMAGE_BUFFER);
                }
            } catch (InvalidOperationException e) {
                // Exceptions from the native call are only logged, and onError is not called for
                // them.
                CLog.e(SEC_GESTURE_ATTRIBUTE_V1_TAG, "GestureAttributeProcessTask fail - " + e);
            }
        }
    }

    /**
     * Hides the inherited GestureAttributeNodeBase.NodeCallback inside this class, so the
     * constructor needs an implementation of this interface.
     */
    public interface NodeCallback {
        void onError(int err);

        void onGestureDetected(byte[] gestureResultData);
    }
}
