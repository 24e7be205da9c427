/*
 * Feeds preview frames to an EventFinder library on a single background thread. Later, it turns
 * the events the library has collected into SlowMotionEvent start/end pairs for the callback.
 * initEventFinderNode must succeed first; until then, processBackgroundPreview passes frames
 * through untouched and requestEventFinderResult reports an empty array. Each frame is copied into
 * one reusable byte array and submitted with its timestamp, row stride, slice height and an
 * orientation computed per frame. needProcessBackgroundPreview admits a frame only when the
 * previous task is done, and onDeinitialized waits for that task before it releases the library.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.srcb.highlight.EventFinder;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SrcbEventFinderNode extends Node {
    private static final CLog.Tag SRIB_EVENTFINDER_TAG = new CLog.Tag(SrcbEventFinderNode.class.getSimpleName());

    private final ExecutorServiceEx mEventFinderThreadPool =
            new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    private final NodeCallback mNodeCallback;
    private final EventFinder mEventFinder;

    private final Size mPreviewSize;
    private Integer mLensFacing;
    private Integer mSensorOrientation;
    /**
     * Defaults to 0 until setDeviceOrientation is called; it is read on every processed frame.
     */
    private int mDeviceOrientation;
    private Future<?> mEventFinderTaskFuture;
    /**
     * True only after init succeeded and until releaseEventFinder runs; it is read and written
     * only inside synchronized methods.
     */
    private boolean mInitialized;
    /**
     * One array is reused for every frame, and the in-flight task holds a reference to the same
     * array, not a copy.
     */
    private byte[] mPreviewBuffer;

    public interface NodeCallback {
        void onEventFinderResult(SlowMotionEvent[] events);
    }

    /**
     * Constructor for SrcbEventFinderNode
     *
     * @param previewSize is the captured image size of a preview stream
     * @param lensFacing is the lens facing of the camera
     * @param sensorOrientation is the orientation of the camera sensor
     * @param nodeCallback is a callback for SrcbEventFinderNode
     */
    public SrcbEventFinderNode(Size previewSize, Integer lensFacing, Integer sensorOrientation,
                               NodeCallback nodeCallback) {
        super(330, SRIB_EVENTFINDER_TAG, false);
        CLog.v(SRIB_EVENTFINDER_TAG, "SrcbEventFinderNode - previewSize: %s, callback: %s",
                previewSize, nodeCallback);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "callback");

        mEventFinder = new EventFinder();
        mNodeCallback = nodeCallback;
        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
    }

    /**
     * Initialize EventFinder Node
     */
    synchronized public void initEventFinderNode() {
        CLog.v(SRIB_EVENTFINDER_TAG, "initEventFinderNode");
        // Repeat calls do nothing once init has succeeded; after a failed init the flag stays
        // false, so a later call tries again.
        if (mInitialized) {
            return;
        }

        try {
            mEventFinder.init(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888);
        } catch (InvalidOperationException e) {
            CLog.e(SRIB_EVENTFINDER_TAG, "initEventFinderNode is failed : " + e);
            return;
        }
        mInitialized = true;
    }

    /**
     * Check whether node is ready
     *
     * @return true if EventFinder Node is initialized, false otherwise
     */
    synchronized public boolean isEventFinderNodeInitialized() {
        return mInitialized;
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        if (super.needProcessBackgroundPreview()) {
            // Reads the field once so the null check and isDone see the same future.
            Future<?> future = mEventFinderTaskFuture;
            if (future == null || future.isDone()) {
                return true;
            }
        }
        return false;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    @Override
    synchronized public ImageBuffer processBackgroundPreview(ImageBuffer imageBuffer, ExtraBundle extraBundle) {
        // Before initialization the frame is returned unchanged, and nothing is copied or
        // submitted.
        if (!mInitialized) {
            return imageBuffer;
        }

        try {
            final ImageInfo imageInfo = imageBuffer.getImageInfo();
            mPreviewBuffer = ImageUtils.allocateByteBuffer(mPreviewBuffer, imageInfo, mPreviewSize);
            imageBuffer.get(mPreviewBuffer);

            // Computed per frame because setDeviceOrientation only stores the value.
            int mJpegOrientation =
                    ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation);
            CLog.v(SRIB_EVENTFINDER_TAG, "processBackgroundPreview - mJpegOrientation : " + mJpegOrientation);

            // The timestamp is divided by 1000, so 33000000 becomes 33000; the library also
            // receives the padded row stride and slice height.
            ExtraPreviewInfo previewInfo = new ExtraPreviewInfo(
                    (imageInfo.getTimestamp() / 1000),
                    imageInfo.getStrideInfo().getRowStride(),
                    imageInfo.getStrideInfo().getHeightSlice());

            // The worker calls processFrame without taking this object's lock, while getEventList
            // and release run under it on the caller's thread.
            mEventFinderTaskFuture = mEventFinderThreadPool.submit(
                    new SecEventFinderProcessTask(mEventFinder, mPreviewBuffer, mPreviewSize,
                            previewInfo, mJpegOrientation));
        } catch (Exception e) {
            CLog.w(SRIB_EVENTFINDER_TAG, "processBackgroundPreview is failed : " + e);
            // Copy or submit failures are logged, and null is returned instead of the frame.
            return null;
        }
        return imageBuffer;
    }

    /**
     * Release EventFinder Node
     */
    synchronized public void releaseEventFinder() {
        CLog.v(SRIB_EVENTFINDER_TAG, "releaseEventFinder");
        // Does nothing if not initialized; the flag is cleared even when the library's release
        // throws InvalidOperationException, which is only logged.
        if (!mInitialized) {
            return;
        }

        try {
            mEventFinder.release();
        } catch (InvalidOperationException e) {
            CLog.e(SRIB_EVENTFINDER_TAG, "releaseEventFinder is failed : " + e);
        }
        mInitialized = false;
    }

    /**
     * Calls the callback on the caller's thread on every path that does not throw: with an empty
     * array when the library is not initialized, otherwise with one SlowMotionEvent per library
     * event, in the same order, carrying its startTime and endTime.
     */
    synchronized public void requestEventFinderResult() {
        CLog.v(SRIB_EVENTFINDER_TAG, "requestEventFinderResult");

        if (!mInitialized) {
            CLog.e(SRIB_EVENTFINDER_TAG, "requestEventFinderResult is failed : library is not initialized");
            mNodeCallback.onEventFinderResult(new SlowMotionEvent[0]);
            return;
        }

        EventFinder.EventResult[] eventFinderEvents = mEventFinder.getEventList();
        int len = eventFinderEvents.length;
        SlowMotionEvent[] slowMotionEvents = new SlowMotionEvent[len];

        for (int i = 0; i < len; ++i) {
            EventFinder.EventResult event = eventFinderEvents[i];
            slowMotionEvents[i] = new SlowMotionEvent(event.startTime, event.endTime);
        }

        mNodeCallback.onEventFinderResult(slowMotionEvents);
    }

    @Override
    public void release() {
        // Only the executor is shut down here; the EventFinder library is released through
        // onDeinitialized or releaseEventFinder.
        mEventFinderThreadPool.shutdownSafely(SRIB_EVENTFINDER_TAG, 3);
        super.release();
    }

    @Override
    synchronized protected void onDeinitialized() {
        CLog.v(SRIB_EVENTFINDER_TAG, "onDeinitialized");

        if (mEventFinderTaskFuture != null) {
            try {
                // Blocks until the last task finishes, so the library is not released below while
                // processFrame may still be running; an exception thrown in the task comes back
                // here wrapped and is logged.
                mEventFinderTaskFuture.get();
            } catch (InterruptedException e) {
                CLog.w(SRIB_EVENTFINDER_TAG, "onDeinitialized - wait for task is interrupted : " + e);
                // Restores the interrupt status for the caller, and deinitialization continues
                // anyway.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                CLog.w(SRIB_EVENTFINDER_TAG, "onDeinitialized - wait for task is failed : " + e);
            }
        }
        // Clearing the future and dropping the array means the next frame after re-initialization
        // is admitted at once and gets a fresh allocation.
        mEventFinderTaskFuture = null;
        if (mPreviewBuffer != null) {
            mPreviewBuffer = null;
        }
        // Runs last, after the wait, so the library is released only once no task is still using
        // it.
        releaseEventFinder();
    }

    /**
     * Holds references to the shared EventFinder and the shared frame array, not copies.
     */
    class SecEventFinderProcessTask implements Runnable {
        private final EventFinder eventFinder;
        private final byte[] previewBuffer;
        private final Size previewSize;
        private final ExtraPreviewInfo extraInfo;
        private int jpegOrientation;

        SecEventFinderProcessTask(EventFinder eventFinder, byte[] previewBuffer, Size previewSize,
                                  ExtraPreviewInfo extraInfo, int jpegOrientation) {
            this.eventFinder = eventFinder;
            this.previewBuffer = previewBuffer;
            this.previewSize = previewSize;
            this.extraInfo = extraInfo;
            this.jpegOrientation = jpegOrientation;
        }

        @Override
        public void run() {
            try {
                CLog.v(SRIB_EVENTFINDER_TAG, "SecEventFinderProcessTask: PreviewSize(%s), ExtraPreviewInfo(%s)",
                        mPreviewSize.toString(), extraInfo.toString());

                // Row stride and slice height let the library step over padding between rows and
                // planes.
                eventFinder.processFrame(
                        previewBuffer,
                        previewSize.getWidth(),
                        previewSize.getHeight(),
                        extraInfo.rowStride,
                        extraInfo.heightSlice,
                        jpegOrientation,
                        extraInfo.timeStamp);
            } catch (InvalidOperationException e) {
                // Only InvalidOperationException is caught here; any other exception ends the task
                // and is stored in its Future.
                CLog.w(SRIB_EVENTFINDER_TAG, "SecEventFinderProcessTask is failed : " + e);
            }
        }
    }
}
