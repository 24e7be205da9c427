/*
 * Drives a native event detection library from camera preview frames. initEventDetection sends the
 * preview size once. Each processBackgroundPreview then copies a frame into a reused direct buffer
 * and queues a task on a single-thread executor, and that task issues the process command.
 * requestEventDetectionResult asks the native side for results, which come back later through the
 * native callback registered in onInitialized and are forwarded to NodeCallback. mInitialized
 * gates processing, requests and release. needProcessBackgroundPreview refuses new frames while a
 * task is pending, and onDeinitialized waits for that task before it frees the buffer and releases
 * the library.
 */
package com.samsung.android.camera.core2.node.eventDetection.samsung.v1;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * SecEventDetectionNode
 *
 * <p>This class supports Event Detection Feature for Slow Motion.</p>
 *
 */
public class SecEventDetectionNode extends EventDetectionNodeBase {
    /**
     * The tag is the class's simple name with a "V1/" prefix, so log lines read
     * "V1/SecEventDetectionNode".
     */
    private static final CLog.Tag SEC_EVENTDETECTION_V1_TAG =
            new CLog.Tag("V1/" + SecEventDetectionNode.class.getSimpleName());

    // Command Type
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_INIT
            = new NativeNode.Command<Integer>(100, Size.class) {
    };
    /**
     * Takes the copied frame and its layout info and returns an Integer status, where the task
     * treats any value other than 0 as a failure.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS_BG
            = new NativeNode.Command<Integer>(102, DirectBuffer.class, ExtraPreviewInfo.class) {
    };
    /**
     * Returns nothing directly; the detected events arrive asynchronously through
     * mEventDetectionDataNativeCallback.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_REQUEST_DETECTION_RESULT
            = new NativeNode.Command<Void>(103) {
    };
    private static final NativeNode.Command<Void> NATIVE_COMMAND_RELEASE
            = new NativeNode.Command<Void>(104) {
    };

    // EventDetection
    private final EventDetectionNodeBase.NodeCallback mNodeCallback;
    /**
     * Sent to the native init and used as the target size when the per-frame direct buffer is
     * allocated.
     */
    private final Size mPreviewSize;

    /**
     * A single worker thread, so native process calls run one at a time and off the thread that
     * delivers preview frames; release() shuts it down.
     */
    private final ExecutorServiceEx mEventDetectionThreadPool =
            new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    /**
     * Holds the future of the most recently submitted task; needProcessBackgroundPreview checks it
     * and onDeinitialized waits on it.
     */
    private Future<?> mEventDetectionTaskFuture;
    /**
     * Set only after the native init returns 0, and cleared by releaseEventDetection.
     */
    private boolean mInitialized;
    /**
     * Reused from frame to frame by handing it back to allocateDirectBuffer, and released in
     * onDeinitialized.
     */
    private DirectBuffer mPreviewBuffer;

    /**
     * ctor
     *
     * @param previewSize preview size
     * @param callback    node callback
     */
    public SecEventDetectionNode(Size previewSize, EventDetectionNodeBase.NodeCallback callback) {
        // Passes true for hasNativeNode because every library operation goes through nativeCall.
        super(1800100, SEC_EVENTDETECTION_V1_TAG, true);
        CLog.v(SEC_EVENTDETECTION_V1_TAG, "SecEventDetectionNode - previewSize: %s, callback: %s", previewSize,
                callback);
        // Checked up front because mNodeCallback and mPreviewSize are later used without null
        // checks, including from the native callback.
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
        mPreviewSize = previewSize;
    }

    /**
     * initialize EventDetection library
     */
    @Override
    public synchronized void initEventDetection() {
        CLog.v(SEC_EVENTDETECTION_V1_TAG, "initEventDetection");
        // A repeated init is a no-op, so the native init command is sent at most once per
        // initialized period.
        if (mInitialized) {
            return;
        }

        // initialize event detection by native call
        try {
            // On a nonzero status or an exception, mInitialized stays false. Later frames then
            // pass through unprocessed, and result requests get an empty array.
            int eventDetectionRet = nativeCall(NATIVE_COMMAND_INIT, mPreviewSize);
            if (eventDetectionRet != 0) {
                CLog.e(SEC_EVENTDETECTION_V1_TAG, "initEventDetection is failed : NATIVE_COMMAND_INIT(%d)",
                        eventDetectionRet);
                return;
            }
        } catch (InvalidOperationException e) {
            CLog.e(SEC_EVENTDETECTION_V1_TAG, "initEventDetection is failed : " + e);
            return;
        }

        mInitialized = true;
    }

    /**
     * check event detection library is inited or not
     *
     * @return event detection library is inited or not
     */
    @Override
    public synchronized boolean isEventDetectionInitialized() {
        return mInitialized;
    }

    /**
     * Should this node process background preview
     *
     * @return true if this node should be processed background preview
     */
    @Override
    public boolean needProcessBackgroundPreview() {
        // The base class decides first; after that a frame is accepted only if no task was
        // submitted yet (null) or the last one has finished.
        if (super.needProcessBackgroundPreview()) {
            // Copied to a local variable so the null check and isDone() act on the same future
            // even if the field is replaced meanwhile.
            Future<?> eventDetectionTaskFuture = mEventDetectionTaskFuture;
            return (eventDetectionTaskFuture == null) || eventDetectionTaskFuture.isDone();
        }
        return false;
    }

    /**
     * Process background preview
     * <p>
     * {@link SecEventDetectionNode#needProcessBackgroundPreview} should return true.
     *
     * @param bufferToProcess preview to process
     * @param bundle          extra
     * @return bufferToProcess, or null if processing failed
     */
    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer bufferToProcess, ExtraBundle bundle) {
        // While uninitialized, the frame is returned untouched and no task is queued.
        if (mInitialized) {
            try {
                ImageInfo previewImageInfo = bufferToProcess.getImageInfo();

                mPreviewBuffer = ImageUtils
                        .allocateDirectBuffer(mPreviewBuffer, previewImageInfo, mPreviewSize);
                // The frame is copied so the queued task reads mPreviewBuffer rather than
                // bufferToProcess, which goes back to the caller immediately.
                bufferToProcess.get(mPreviewBuffer);

                // The timestamp is integer-divided by 1000, so 33,000,000 becomes 33,000. The row
                // stride and height slice describe the layout of the copied data for the native
                // side.
                ExtraPreviewInfo extraInfo = new ExtraPreviewInfo(bufferToProcess.getImageInfo()
                        .getTimestamp() / 1000, previewImageInfo.getStrideInfo().getRowStride(),
                        previewImageInfo.getStrideInfo().getHeightSlice());

                // Submission returns at once, and the stored future is what makes
                // needProcessBackgroundPreview hold back frames until this task completes.
                mEventDetectionTaskFuture =
                        mEventDetectionThreadPool.submit(new SecEventDetectionProcessTask(mPreviewBuffer, extraInfo));
            } catch (Exception e) {
                // Any failure in copying or submitting makes the method return null, as its
                // javadoc states.
                CLog.w(SEC_EVENTDETECTION_V1_TAG, "processBackgroundPreview is failed : " + e);
                return null;
            }
        }

        return bufferToProcess;
    }

    /**
     * release EventDetection library
     */
    @Override
    public synchronized void releaseEventDetection() {
        CLog.v(SEC_EVENTDETECTION_V1_TAG, "releaseEventDetection");
        // Releasing an uninitialized node does nothing, so this is safe to reach from
        // onDeinitialized after a failed init.
        if (!mInitialized) {
            return;
        }

        try {
            // release event detection by native call
            nativeCall(NATIVE_COMMAND_RELEASE);
        } catch (InvalidOperationException e) {
            CLog.e(SEC_EVENTDETECTION_V1_TAG, "releaseEventDetection is failed : " + e);
        }

        // Cleared even when the native release throws, so a later initEventDetection will try the
        // native init again.
        mInitialized = false;
    }

    /**
     * request detected data result
     */
    @Override
    public synchronized void requestEventDetectionResult() {
        CLog.v(SEC_EVENTDETECTION_V1_TAG, "requestEventDetectionResult");
        // Without an initialized library, the callback is answered synchronously with an empty
        // array, so every request still gets a response.
        if (!mInitialized) {
            CLog.e(SEC_EVENTDETECTION_V1_TAG, "requestEventDetectionResult is failed : library is not initialized");
            mNodeCallback.onEventDetectionResult(new SlowMotionEvent[0]);
            return;
        }

        // request detected data result by native call
        nativeCall(NATIVE_COMMAND_REQUEST_DETECTION_RESULT);
    }

    /**
     * Release this node
     */
    @Override
    public void release() {
        // The executor is shut down before the base node is released.
        mEventDetectionThreadPool.shutdownSafely(SEC_EVENTDETECTION_V1_TAG, 3L);
        super.release();
    }

    /**
     * called after node initialized
     *
     * @param params initialize params
     */
    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> params) {
        CLog.v(SEC_EVENTDETECTION_V1_TAG, "onInitialized");
        // Registers the callback that carries results of NATIVE_COMMAND_REQUEST_DETECTION_RESULT
        // before the base initialization runs.
        setNativeCallback(mEventDetectionDataNativeCallback);
        super.onInitialized(params);
    }

    /**
     * called before node de-initialized
     */
    @Override
    protected synchronized void onDeinitialized() {
        CLog.v(SEC_EVENTDETECTION_V1_TAG, "onDeinitialized");

        // Waits for a submitted task to finish before the buffer and library it uses are released.
        if (mEventDetectionTaskFuture != null) {
            try {
                // Blocks under the node lock until the pending task ends, so the buffer and
                // library are not released while the task still uses them.
                mEventDetectionTaskFuture.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() consumed, then goes on with the cleanup.
                Thread.currentThread().interrupt();
                CLog.w(SEC_EVENTDETECTION_V1_TAG, "onDeinitialized: wait for task interrupted : " + e);
            } catch (Exception e) {
                CLog.w(SEC_EVENTDETECTION_V1_TAG, "onDeinitialized: task ended abnormally : " + e);
            }
        }

        // Clearing the future lets needProcessBackgroundPreview accept frames again after the next
        // initialization.
        mEventDetectionTaskFuture = null;

        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }

        // Called last, after the task and buffer are gone. It is synchronized on the same node
        // lock already held, which Java allows to be re-entered.
        releaseEventDetection();
    }

    private final NativeNode.NativeCallback<SlowMotionEvent[], Void, Void> mEventDetectionDataNativeCallback =
            new NativeNode.NativeCallback<SlowMotionEvent[], Void, Void>(1) {
                @Override
                public void onPostEventFromNative(SlowMotionEvent[] detectedEvents, Void extra1, Void extra2) {
                    // A null array from native is replaced with an empty one, so NodeCallback
                    // never receives null.
                    mNodeCallback.onEventDetectionResult(detectedEvents != null ? detectedEvents
                            : new SlowMotionEvent[0]);
                }
            };

    /**
     * Run Event Detection Task
     */
    class SecEventDetectionProcessTask implements Runnable {
        /**
         * This is the node's shared mPreviewBuffer reference, not a copy of it.
         */
        private final DirectBuffer previewBuffer;
        private final ExtraPreviewInfo extraInfo;

        SecEventDetectionProcessTask(DirectBuffer previewBuffer, ExtraPreviewInfo extraInfo) {
            this.previewBuffer = previewBuffer;
            this.extraInfo = extraInfo;
        }

        @Override
        public void run() {
            try {
                CLog.v(SEC_EVENTDETECTION_V1_TAG,
                        "SecEventDetectionProcessTask: PreviewSize(%s), ExtraPreviewInfo(%s)", mPreviewSize.toString(),
                        extraInfo.toString());
                // Runs on the executor thread; a nonzero status or an exception is only logged,
                // and nothing is reported back to the node.
                int eventDetectionRet = nativeCall(NATIVE_COMMAND_PROCESS_BG, previewBuffer, extraInfo);
                if (eventDetectionRet != 0) {
                    CLog.w(SEC_EVENTDETECTION_V1_TAG,
                            "SecEventDetectionProcessTask is failed : NATIVE_COMMAND_PROCESS_BG(%d)", eventDetectionRet);
                }
            } catch (InvalidOperationException e) {
                CLog.w(SEC_EVENTDETECTION_V1_TAG, "SecEventDetectionProcessTask is failed : " + e);
            }
        }
    }
}
