/*
 * Copies preview frames into a reusable direct buffer. On a single background thread, it asks
 * DistanceUtil whether the scene is at short distance and reports the answer with the frame
 * timestamp through NodeCallback. needProcessBackgroundPreview accepts a new frame only when the
 * interval timer has elapsed and the previous task has finished. Each task captures the autofocus
 * state, focus distance and first depth value from the CaptureResult last given to
 * setCaptureResult, and the image orientation from the last setDeviceOrientation call. release
 * shuts the executor down before it frees the shared buffer.
 */
package com.samsung.android.camera.core2.node;

import android.graphics.ImageFormat;
import android.hardware.camera2.CaptureResult;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.TimeChecker;
import com.samsung.camera.DistanceUtil;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SrcbDistanceMeasureNode extends Node {
    private static final CLog.Tag DISTANCE_MEASURE_TAG = new CLog.Tag(SrcbDistanceMeasureNode.class.getSimpleName());
    /**
     * Interval in milliseconds for the first TimeChecker; setInterval replaces that checker with a
     * new one.
     */
    private static final long DEFAULT_INTERVAL_TIME = 0L;

    private final Size mPreviewSize;
    private int mLensFacing;
    private int mSensorOrientation;
    private int mImageOrientation;
    /**
     * Stays Integer.MIN_VALUE until setDeviceOrientation is called, and mImageOrientation keeps
     * its default 0 until then, because it is computed only in that setter.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    /**
     * One buffer is shared by every frame and handed to each task, so a new copy should start only
     * after the previous task is done, which needProcessBackgroundPreview checks.
     */
    private DirectBuffer mPreviewBuffer;
    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);
    private CaptureResult mCaptureResult;
    /**
     * Future of the last submitted task, read by needProcessBackgroundPreview and cleared in
     * onDeinitialized.
     */
    private Future<?> mSrcbDistanceMeasureFuture;
    private final ExecutorServiceEx mDistanceMeasureThreadPool =
            new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    private final NodeCallback mNodeCallback;

    public interface NodeCallback {
        /**
         * Callback for SrcbDistanceMeasureNode
         * Reports whether the measured distance is short
         *
         * @param timeStamp is the timestamp
         * @param isShortDistance is the range of distance
         */
        void onDistanceMeasureResult(long timeStamp, boolean isShortDistance);
    }

    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        CLog.i(DISTANCE_MEASURE_TAG, "setDeviceOrientation " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;
        // Combines the new device orientation with the lens facing and sensor orientation fixed in
        // the constructor; frames processed before the first call use orientation 0.
        mImageOrientation = ImageUtils.getImageOrientation(mDeviceOrientation, mLensFacing, mSensorOrientation);
    }

    public long getInterval() {
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    public void setInterval(long intervalTime) {
        // The running task reads the mTimeChecker field when it starts, so it uses whichever
        // checker is current at that moment.
        mTimeChecker = new TimeChecker(intervalTime, TimeUnit.MILLISECONDS);
    }

    public void setCaptureResult(CaptureResult captureResult) {
        mCaptureResult = captureResult;
    }

    /**
     * Constructor for SrcbDistanceMeasureNode
     *
     * @param previewSize  is preview image size
     * @param lensFacing is the lens facing of the camera
     * @param sensorOrientation is the orientation of the camera sensor
     * @param nodeCallback is callback listener of measure distance node
     */
    public SrcbDistanceMeasureNode(Size previewSize, int lensFacing, int sensorOrientation,
                                   NodeCallback nodeCallback) {
        super(340, DISTANCE_MEASURE_TAG, false);
        CLog.i(DISTANCE_MEASURE_TAG,
                "SrcbDistanceMeasureNode - previewSize: %s, callback(%s)", previewSize,
                Integer.toHexString(System.identityHashCode(nodeCallback)));
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "callback");

        mPreviewSize = previewSize;
        mLensFacing = lensFacing;
        mSensorOrientation = sensorOrientation;
        mNodeCallback = nodeCallback;
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        if (super.needProcessBackgroundPreview()) {
            // Reads the field once so the null check and isDone act on the same future, even if
            // processBackgroundPreview replaces it meanwhile.
            Future<?> future = mSrcbDistanceMeasureFuture;
            if (mTimeChecker.isElapsed()
                    && (future == null || future.isDone())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer imageBuffer, ExtraBundle extraBundle) {
        try {
            final ImageInfo imageInfo = imageBuffer.getImageInfo();
            // The returned buffer replaces the field, so later frames and release work on the same
            // buffer.
            mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, imageInfo, mPreviewSize);
            imageBuffer.get(mPreviewBuffer);
            // Orientation and capture-result values are fixed when the task is built on this
            // thread, so later setter calls affect only later frames.
            mSrcbDistanceMeasureFuture = mDistanceMeasureThreadPool.submit(new DistanceMeasureProcessTask(
                    mPreviewBuffer, imageInfo.getStrideInfo(), imageInfo.getTimestamp(),
                    mCaptureResult, mImageOrientation, mNodeCallback));
        } catch (Exception e) {
            CLog.e(DISTANCE_MEASURE_TAG, "processBackgroundPreview fail - " + e);
            // Any failure while copying or submitting is logged, and null is returned instead of
            // the frame.
            return null;
        }
        return imageBuffer;
    }

    @Override
    public void release() {
        // The executor is shut down first, and the buffer is freed under the same lock that
        // processBackgroundPreview holds, so no new copy can start while it is freed.
        mDistanceMeasureThreadPool.shutdownSafely(DISTANCE_MEASURE_TAG, 3);
        synchronized (this) {
            if (mPreviewBuffer != null) {
                mPreviewBuffer.release();
                mPreviewBuffer = null;
            }
        }
        super.release();
    }

    @Override
    synchronized protected void onInitialized(Map<NativeNode.Command<?>, Object[]> argumentMap) {
        super.onInitialized(argumentMap);
    }

    @Override
    synchronized protected void onDeinitialized() {
        // Clearing the future lets the first frame after re-initialization pass the gate without
        // looking at an old task.
        mSrcbDistanceMeasureFuture = null;
    }

    private class DistanceMeasureProcessTask implements Runnable {
        private final DirectBuffer previewBuffer;
        private final ImageInfo.StrideInfo strideInfo;
        private final long timestamp;
        private final int imageOrientation;
        private final NodeCallback nodeCallback;

        /**
         * Fallbacks when the result lacks a key: afState becomes CONTROL_AF_STATE_INACTIVE,
         * focusDistance becomes 0.0f, depthInfo becomes 0.
         */
        private final int afState;
        private final float focusDistance;
        private final int depthInfo;

        DistanceMeasureProcessTask(DirectBuffer previewBuffer, ImageInfo.StrideInfo strideInfo,
                                   long timestamp, CaptureResult captureResult, int imageOrientation,
                                   NodeCallback nodeCallback) {
            this.previewBuffer = previewBuffer;
            this.strideInfo = strideInfo;
            this.timestamp = timestamp;
            this.imageOrientation = imageOrientation;
            this.nodeCallback = nodeCallback;

            // Capture result
            afState = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.CONTROL_AF_STATE))
                    .orElse(CaptureResult.CONTROL_AF_STATE_INACTIVE);
            focusDistance = Optional.ofNullable(SemCaptureResult.get(captureResult, CaptureResult.LENS_FOCUS_DISTANCE))
                    .orElse(0.0f);
            final int[] depthPositionInfo = SemCaptureResult.get(captureResult, SemCaptureResult.DEPTH_INFO);
            // Only the first element of the depth array is used; a null or empty array gives 0.
            depthInfo = depthPositionInfo != null && depthPositionInfo.length > 0 ? depthPositionInfo[0] : 0;
        }

        @Override
        public void run() {
            mTimeChecker.checkTime();
            // Rewinds so the library reads from the start of the copied frame.
            previewBuffer.rewind();

            // The rented view is always returned in finally, even when DistanceUtil or the
            // callback throws.
            ByteBuffer yuvBuffer = previewBuffer.rentByteBuffer();
            try {
                // The frame is passed as NV21 with the preview width and height, and the callback
                // gets the timestamp of the frame that was copied.
                Optional.ofNullable(nodeCallback).ifPresent(
                        callback -> callback.onDistanceMeasureResult(timestamp,
                                DistanceUtil.isShortDistance(yuvBuffer, ImageFormat.NV21, imageOrientation,
                                        mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                                        focusDistance, afState, depthInfo)));
            } catch (Exception e) {
                CLog.e(DISTANCE_MEASURE_TAG, "DistanceProcessTask fail - " + e);
            } finally {
                previewBuffer.returnByteBuffer(yuvBuffer);
            }
        }
    }
}
