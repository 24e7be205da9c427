/*
 * Runs a face landmark engine through native commands on camera preview frames. The engine is
 * initialized with the preview size, lens facing and mode. Each accepted background preview frame
 * is copied into one reusable direct buffer. A single-thread task then sends that buffer to the
 * engine. The engine replies through numbered native callbacks: one forwards raw landmark bytes to
 * the node callback, and the others wrap the same buffer with the frame's timestamp and strides
 * and publish it with point data on custom output ports. Timing and a pending-task check limit
 * frames to one in-flight task.
 */
package com.samsung.android.camera.core2.node.faceLandmark.arcsoft;

import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.NativeNode.Command;
import com.samsung.android.camera.core2.node.NativeNode.NativeCallback;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase;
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

public class ArcFaceLandmarkNodeBase extends FaceLandmarkNodeBase {
    /**
     * Each command pairs a numeric id with the argument types that the matching nativeCall or
     * tryNativeCall must supply, in this order.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(
            0x0064, Size.class, Integer.class, Integer.class) {
    };
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Integer>(
            0x0065, Object.class, DirectBuffer.class, ExtraPreviewInfo.class) {
    };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_ORIENTATION = new NativeNode.Command<Void>(
            0x0066, Integer.class) {
    };

    private static final NativeNode.Command<Void> NATIVE_COMMAND_TYPE = new NativeNode.Command<Void>(
            0x0067, Integer.class) {
    };

    /**
     * Zero means that, until setInterval is called, the timer adds no delay between frames.
     */
    private static final long DEFAULT_INTERVAL_TIME = 0L;
    private final Size mPreviewSize;
    private final int mLensFacing;
    private final int mSensorOrientation;
    protected final Boolean mSensorCropAvailable;
    protected final CamCapability mCamCapability;
    private final NodeCallback mNodeCallback;
    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);
    /**
     * Holds the last submitted task, which needProcessBackgroundPreview checks and onDeinitialized
     * waits on.
     */
    private Future<?> mFaceLandmarkFuture;
    /**
     * This one buffer is shared by every task and by the outline and ID point callbacks, which
     * wrap it again for output.
     */
    private DirectBuffer mPreviewBuffer;
    /**
     * Integer.MIN_VALUE marks that no orientation has been set yet.
     */
    private int mDeviceOrientation = Integer.MIN_VALUE;
    private int mType = 0;
    /**
     * Copied from the frame's ExtraPreviewInfo when a task starts, so the native callbacks can
     * rebuild the ImageInfo of the frame being processed.
     */
    private long mPreviewTimestamp;
    private int mRowStride;
    private int mHeightSlice;
    /**
     * Sent to the engine only in NATIVE_COMMAND_INIT, so a change must happen before
     * initialization to reach the engine.
     */
    protected int mFaceLandmarkMode = 0x05;
    /**
     * When this is HW or BOTH, each task calls setFaceInfo with the capture result taken at submit
     * time.
     */
    protected FaceDetectionType mFDSolutionType = FaceDetectionType.UNKNOWN;
    /**
     * Captured into each task when it is submitted, so later updates do not affect a task already
     * queued.
     */
    protected CaptureResult mLatestRepeatingCaptureResult;

    /**
     * A single thread runs tasks one at a time, in submission order.
     */
    private final ExecutorServiceEx mFaceLandmarkThreadPool =
            new ExecutorServiceEx(Executors.newSingleThreadExecutor());

    /**
     * The init param and callback must be non-null; lens facing, sensor orientation and sensor
     * crop support are read from the capability once, here.
     */
    public ArcFaceLandmarkNodeBase(
            int nodeId, CLog.Tag nodeTag, FaceLandmarkInitParam faceLandmarkInitParam, NodeCallback callback) {
        super(nodeId, nodeTag, true);
        CLog.v(getNodeTag(),
                "ArcFaceLandmarkNode - FaceLandmarkInitParam %s, callback %s", faceLandmarkInitParam, callback);
        ConditionChecker.checkNotNull(faceLandmarkInitParam, "FaceLandmarkInitParam");
        ConditionChecker.checkNotNull(callback, "callback");
        mPreviewSize = faceLandmarkInitParam.previewSize;
        mCamCapability = faceLandmarkInitParam.camCapability;
        mLensFacing = mCamCapability.getLensFacing();
        mSensorOrientation = mCamCapability.getSensorOrientation();
        mSensorCropAvailable = mCamCapability.getSamsungFeatureSensorCropAvailable();
        mNodeCallback = callback;
    }

    /**
     * get device orientation
     *
     * @return device orientation last set
     */

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    /**
     * Sets the device orientation and passes the resulting image orientation to the engine.
     *
     * @param orientation device orientation degree(0, 90, 180, 270)
     */

    @Override
    public void setDeviceOrientation(int orientation) {
        CLog.v(getNodeTag(), "setDeviceOrientation " + orientation);
        mDeviceOrientation = orientation;
        Command<Void> command = NATIVE_COMMAND_SET_DEVICE_ORIENTATION;
        // The engine gets the image orientation derived from device orientation, lens facing and
        // sensor orientation, while the getter returns the raw device value.
        tryNativeCall(command, ImageUtils.getImageOrientation(orientation, mLensFacing, mSensorOrientation));
    }

    /**
     * Get various mode which is related to face landmark engine.
     *
     * @return the mode is represented by bit operation.
     */

    @Override
    public int getFaceLandmarkMode() {
        return mFaceLandmarkMode;
    }

    /**
     * This is used to set various face landmark mode. original mode value is 0x05.
     *
     * @param faceLandmarkMode modes related to face analysis engine are included here.
     */

    @Override
    public void setFaceLandmarkMode(int faceLandmarkMode) {
        CLog.i(getNodeTag(), "setFaceLandmarkMode: mode = " + faceLandmarkMode);
        // Only the field changes; the engine gets no command here, so the new mode takes effect at
        // the next NATIVE_COMMAND_INIT.
        mFaceLandmarkMode = faceLandmarkMode;
    }

    /**
     * get what face information type the face engine uses.
     *
     * @return faceInformation type
     */

    @Override
    public int getFaceLandmarkType() {
        return mType;
    }

    /**
     * Selects the face information type to be analyzed and passes it to the engine.
     *
     * @param type faceInformation type
     */

    @Override
    public void setFaceLandmarkType(int type) {
        CLog.v(getNodeTag(), "setFaceLandmarkType " + type);
        mType = type;
        Command<Void> command = NATIVE_COMMAND_TYPE;
        // The type is stored first, so getFaceLandmarkType reports it even when tryNativeCall does
        // not reach the engine.
        tryNativeCall(command, type);
    }

    /**
     * Subclasses that set mFDSolutionType to HW or BOTH must override this, because
     * FaceLandmarkProcessTask.run catches only InvalidOperationException.
     */
    protected void setFaceInfo(CaptureResult captureResult) {
        throw new UnsupportedOperationException("FaceLandmarkNode variants cannot support setFaceInfo");
    }

    /**
     * get the elapsed time of the landmark analysis interval timer.
     *
     * @return the value of milliseconds
     */

    @Override
    public long getInterval() {
        // Returns the time elapsed on the current timer, not the configured interval.
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    /**
     * set the interval of landmark analysis process.
     *
     * @param mSecond the value of milliseconds
     */

    @Override
    public void setInterval(long mSecond) {
        // A new TimeChecker replaces the old one, so any timing already under way is discarded.
        mTimeChecker = new TimeChecker(mSecond, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setLatestRepeatingCaptureResult(CaptureResult captureResult) {
        mLatestRepeatingCaptureResult = captureResult;
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // A frame is accepted only when the parent allows it, the interval has elapsed and no
        // earlier task is pending, which keeps the shared buffer from being overwritten
        // mid-process.
        return super.needProcessBackgroundPreview() && mTimeChecker.isElapsed()
                && (mFaceLandmarkFuture == null || mFaceLandmarkFuture.isDone());
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle bundle) {
        try {
            ImageInfo imageInfo = preview.getImageInfo();

            // The previous buffer is passed back in, so allocation is left to ImageUtils, sized
            // from the frame info and the preview size.
            mPreviewBuffer =
                    ImageUtils.allocateDirectBuffer(
                            mPreviewBuffer, imageInfo, mPreviewSize);

            // The frame is copied, so the task works on the node's own buffer after the caller
            // reuses the preview.
            preview.get(mPreviewBuffer);

            ExtraPreviewInfo extraInfo = new ExtraPreviewInfo(preview.getImageInfo().getTimestamp(),
                    imageInfo.getStrideInfo().getRowStride(), imageInfo.getStrideInfo().getHeightSlice());

            // Timestamp and strides travel with the task because the preview's ImageInfo is not
            // kept.
            FaceLandmarkProcessTask task = new FaceLandmarkProcessTask(mPreviewBuffer, extraInfo, mLatestRepeatingCaptureResult);
            mFaceLandmarkFuture = mFaceLandmarkThreadPool.submit(task);
        } catch (Exception e) {
            CLog.e(getNodeTag(), "processBackgroundPreview fail  - " + e);
            // Any failure in copying or submitting returns null instead of the preview.
            return null;
        }
        return preview;
    }

    @Override
    public void release() {
        // Pending work is stopped before the parent releases the node.
        mFaceLandmarkThreadPool.shutdownSafely(getNodeTag(), 3L);
        super.release();
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // Only callbacks 1 and 2 are registered here; the ID point callback is left for subclasses
        // to register.
        setNativeCallback(mArcFaceLandmarkDataNativeCallback);
        setNativeCallback(mArcFaceOutlinePointDataNativeCallback);

        // If the engine reports a failed init, an exception is thrown and the parent onInitialized
        // is skipped.
        if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing, mFaceLandmarkMode)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }

        super.onInitialized(initParams);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Waits for a running task to finish so it no longer uses the buffer released below.
        if (mFaceLandmarkFuture != null) {
            try {
                // Errors from the task are only logged, so deinitialization continues and the
                // buffer is still released.
                mFaceLandmarkFuture.get();
            } catch (Exception e) {
                CLog.e(getNodeTag(), "onDeinitialized - wait face landmark task fail " + e);
            }
        }
        mFaceLandmarkFuture = null;

        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
    }


    /**
     * To receive face landmark data from the engine and forward it to the node callback.
     *
     * @see NativeCallback
     */

    private final NativeCallback mArcFaceLandmarkDataNativeCallback = new NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] dataList, Void extra, Void extra2) {
            // Landmark bytes go to the node callback as received, without conversion.
            mNodeCallback.onFaceLandmarkData(dataList);
        }
    };

    /**
     * The id of each constant is its value as an int; UNKNOWN (-1) is the default, which skips
     * setFaceInfo.
     */
    public enum FaceDetectionType {
        SW(0),
        HW(1),
        BOTH(2),
        UNKNOWN(-1);
        private final int mId;

        FaceDetectionType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Native callback 2 publishes outline points as a float array and face rectangles on
     * OUTPUTPORT_CUSTOM_FA.
     */
    private final NativeNode.NativeCallback mArcFaceOutlinePointDataNativeCallback = new NativeNode.NativeCallback<Object, float[], Rect[]>(2) {
        @Override
        public void onPostEventFromNative(Object previewBuffer, float[] dataFloatArray, Rect[] dataRectArray) {
            // The engine hands back the Object passed as the first argument to
            // NATIVE_COMMAND_PROCESS; anything other than a DirectBuffer is ignored.
            if (previewBuffer instanceof DirectBuffer) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setTimestamp(mPreviewTimestamp);
                imageInfo.setStrideInfo(
                        new ImageInfo.StrideInfo(mPreviewSize, mRowStride, mHeightSlice));
                CLog.v(getNodeTag(), "ArcFaceLandmarkNode - FaceOutlinePointDataNativeCallback(timestamp %d, rowStride %d, heightSlice %d)",
                        mPreviewTimestamp, mRowStride, mHeightSlice);

                DirectBuffer directBuffer = (DirectBuffer) previewBuffer;
                ImageBuffer imageBuffer = ImageBuffer.wrap(directBuffer, imageInfo);
                // Rewinding sets the position to zero so consumers read the frame from its start.
                imageBuffer.rewind();
                // The output is Pair(image, Pair(float[], Rect[])), so readers of this port must
                // unpack it in that nesting.
                Node.set(OUTPUTPORT_CUSTOM_FA, new Pair(imageBuffer, new Pair(dataFloatArray, dataRectArray)), ExtraBundle.obtain());
            }
        }
    };

    /**
     * Native callback 3 is the same as callback 2 except that it also sets the image size and
     * sends int and float arrays to OUTPUTPORT_CUSTOM_FR.
     */
    protected final NativeNode.NativeCallback mArcFaceIdPointDataNativeCallback = new NativeNode.NativeCallback<Object, int[], float[]>(3) {
        @Override
        public void onPostEventFromNative(Object previewBuffer, int[] dataIntArray, float[] dataFloatArray) {
            if (previewBuffer instanceof DirectBuffer) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setTimestamp(mPreviewTimestamp);
                imageInfo.setSize(mPreviewSize);
                imageInfo.setStrideInfo(
                        new ImageInfo.StrideInfo(mPreviewSize, mRowStride, mHeightSlice));
                CLog.v(getNodeTag(), "ArcFaceLandmarkNode - ArcFaceIdPointDataNativeCallback(timestamp %d, mPreviewSize %s, rowStride %d, heightSlice %d)",
                        mPreviewTimestamp, mPreviewSize, mRowStride, mHeightSlice);

                DirectBuffer directBuffer = (DirectBuffer) previewBuffer;
                ImageBuffer imageBuffer = ImageBuffer.wrap(directBuffer, imageInfo);
                imageBuffer.rewind();
                Node.set(OUTPUTPORT_CUSTOM_FR, new Pair(imageBuffer, new Pair(dataIntArray, dataFloatArray)), ExtraBundle.obtain());
            }
        }
    };

    /**
     * Runs on the single worker thread with the values captured at submit time, which isolates it
     * from later frames.
     */
    class FaceLandmarkProcessTask implements Runnable {
        private final DirectBuffer previewBuffer;
        private final ExtraPreviewInfo extraInfo;
        private final CaptureResult captureResult;

        FaceLandmarkProcessTask(DirectBuffer buffer, ExtraPreviewInfo info, CaptureResult result) {
            previewBuffer = buffer;
            extraInfo = info;
            captureResult = result;
        }

        @Override
        public void run() {
            // The timer is checked at task start, which is what needProcessBackgroundPreview's
            // isElapsed later measures against.
            mTimeChecker.checkTime();
            try {
                // These fields must be set before the native call, because the callbacks it
                // triggers read them to describe the frame.
                mPreviewTimestamp = extraInfo.timeStamp;
                mRowStride = extraInfo.rowStride;
                mHeightSlice = extraInfo.heightSlice;
                CLog.v(getNodeTag(), "FaceLandmarkProcessTask: PreviewSize(%s), ExtraPreviewInfo(%s)", mPreviewSize.toString(), extraInfo.toString());
                if (mFDSolutionType == FaceDetectionType.HW
                        || mFDSolutionType == FaceDetectionType.BOTH) {
                    setFaceInfo(captureResult);
                }
                // The buffer is passed twice: once as an Object that the engine returns to the
                // point callbacks, and once as the pixel data.
                final int ret =
                        nativeCall(
                                NATIVE_COMMAND_PROCESS,
                                previewBuffer,
                                previewBuffer, extraInfo);
                // A non-zero return is only logged; the task ends normally and the next frame can
                // be accepted.
                if (ret != 0) {
                    CLog.e(getNodeTag(), "FaceLandmarkProcessTask fail - process face landmark fail(%d)", ret);
                }
            } catch (InvalidOperationException e) {
                CLog.e(getNodeTag(), "FaceLandmarkProcessTask fail - " + e);
            }
        }
    }
}
