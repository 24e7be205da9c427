/*
 * Runs face alignment on camera preview frames in the background through a native library and
 * publishes the results. processBackgroundPreview copies each accepted frame into one reused
 * direct buffer and submits a task to a single-thread executor. The task stores the frame's
 * timestamp and stride in fields and issues the native process command. The native side answers
 * through two registered callbacks: one forwards raw bytes to the NodeCallback, the other wraps
 * the buffer with the stored frame info and sets it on OUTPUTPORT_CUSTOM_FA with landmark points
 * and face rectangles. onInitialized registers the callbacks and starts the library, and
 * onDeinitialized waits for the pending task before releasing the buffer.
 */
package com.samsung.android.camera.core2.node.faceAlignment.arcsoft.v1;

import android.graphics.Rect;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase;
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
 *  ArcFaceAlignmentNode 에서 camera preview image 를 분석한 얼굴 영역 정보를 출력한다.
 */

public class ArcFaceAlignmentNode extends FaceAlignmentNodeBase {

    private static final CLog.Tag ARC_FACE_ALIGNMENT_V1_TAG = new CLog.Tag("V1/" + ArcFaceAlignmentNode.class.getSimpleName());

    /**
     * Interval for the TimeChecker built in the constructor; setInterval swaps in a new checker
     * with the interval it is given.
     */
    private static final long DEFAULT_INTERVAL_TIME = 0; /* 0 msec */

    /**
     * Each native command is built from an id and the parameter types its nativeCall must be given
     * in order; INIT takes the preview size and lens facing and returns whether the library
     * started.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT = new NativeNode.Command<Boolean>(100, Size.class, Integer.class) {};
    /**
     * Takes the buffer twice, as Object and as DirectBuffer, plus the frame's timestamp and stride
     * info; a nonzero result is treated as a failure by the task.
     */
    private static final NativeNode.Command<Integer> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Integer>(101, Object.class, DirectBuffer.class, ExtraPreviewInfo.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DEVICE_ORIENTATION = new NativeNode.Command<Void>(102, Integer.class) {};
    private static final NativeNode.Command<Void> NATIVE_COMMAND_TYPE = new NativeNode.Command<Void>(103, Integer.class) {};

    private final int mLensFacing;
    private final int mSensorOrientation;
    private final NodeCallback mNodeCallback;
    private final Size mPreviewSize;

    /**
     * Backed by Executors.newSingleThreadExecutor, which runs submitted tasks one at a time in
     * submission order.
     */
    private final ExecutorServiceEx mFaceAlignmentThreadPool;
    /**
     * Reused for every frame: filled by processBackgroundPreview, read by the native process call
     * on the worker thread, released in onDeinitialized.
     */
    private DirectBuffer mPreviewBuffer;
    /**
     * Latest submitted task; needProcessBackgroundPreview checks it to skip frames while it is
     * pending, and onDeinitialized waits on it.
     */
    private Future<?> mFaceAlignmentFuture;
    private TimeChecker mTimeChecker;
    private int mDeviceOrientation;
    private int mType;

    // preview info of the frame currently being processed
    private long mPreviewTimestamp;
    /**
     * Written by FaceAlignmentProcessTask on the worker thread and read back in the outline-point
     * native callback.
     */
    private int mRowStride;
    private int mHeightSlice;

    public ArcFaceAlignmentNode(FaceAlignmentInitParam faceAlignmentInitParam, NodeCallback callback) {
        super(200100, ARC_FACE_ALIGNMENT_V1_TAG, true);
        CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "ArcFaceAlignmentNode - faceAlignmentInitParam %s, callback %s", faceAlignmentInitParam, callback);

        mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);
        mFaceAlignmentThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
        // getDeviceOrientation returns Integer.MIN_VALUE until setDeviceOrientation is first
        // called; nothing is sent to native here.
        mDeviceOrientation = Integer.MIN_VALUE;
        mType = 0;

        ConditionChecker.checkNotNull(faceAlignmentInitParam, "faceAlignmentInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = faceAlignmentInitParam.previewSize;
        mLensFacing = faceAlignmentInitParam.camCapability.getLensFacing();
        mSensorOrientation = faceAlignmentInitParam.camCapability.getSensorOrientation();
        mNodeCallback = callback;
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "setDeviceOrientation " + deviceOrientation);
        mDeviceOrientation = deviceOrientation;

        // Native receives the image orientation computed from device orientation, lens facing and
        // sensor orientation, while getDeviceOrientation keeps returning the raw device value.
        tryNativeCall(NATIVE_COMMAND_SET_DEVICE_ORIENTATION, ImageUtils.getImageOrientation(deviceOrientation, mLensFacing, mSensorOrientation));
    }

    @Override
    public int getFaceAlignmentType() {
        return mType;
    }

    @Override
    public void setFaceAlignmentType(int type) {
        CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "setFaceAlignmentType " + type);
        mType = type;

        tryNativeCall(NATIVE_COMMAND_TYPE, type);
    }

    @Override
    public long getInterval() {
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    @Override
    public void setInterval(long interval) {
        // Replacing the checker drops the old one's timing state; the task's next checkTime call
        // is made on the new one.
        mTimeChecker = new TimeChecker(interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // A frame is accepted only when the base class allows it, the time checker reports
        // elapsed, and no earlier task is still pending; this keeps the single reused preview
        // buffer from being refilled while native processing reads it.
        if (super.needProcessBackgroundPreview() && mTimeChecker.isElapsed()) {
            Future<?> faceAlignmentFuture = mFaceAlignmentFuture;
            if (faceAlignmentFuture == null || faceAlignmentFuture.isDone()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        try {
            ImageInfo previewInfo = preview.getImageInfo();
            // The current buffer is handed in and the returned one replaces it, sized from the
            // frame info and preview size; the pixels are then copied in, so the task never
            // touches the caller's ImageBuffer.
            mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, previewInfo, mPreviewSize);
            preview.get(mPreviewBuffer);

            // Timestamp and stride are captured now, because the task runs later on the worker
            // thread.
            ExtraPreviewInfo extraPreviewInfo = new ExtraPreviewInfo(
                    preview.getImageInfo().getTimestamp(),
                    previewInfo.getStrideInfo().getRowStride(),
                    previewInfo.getStrideInfo().getHeightSlice());

            FaceAlignmentProcessTask faceAlignmentProcessTask = new FaceAlignmentProcessTask(mPreviewBuffer, extraPreviewInfo);
            mFaceAlignmentFuture = mFaceAlignmentThreadPool.submit(faceAlignmentProcessTask);

            // The preview goes on unchanged; alignment results arrive later through the native
            // callbacks.
            return preview;
        } catch (Exception e) {
            // Any failure while copying, wrapping or submitting ends here, and null is returned
            // instead of the preview.
            CLog.e(ARC_FACE_ALIGNMENT_V1_TAG, "processBackgroundPreview fail  - " + e);
            return null;
        }
    }

    @Override
    public void release() {
        mFaceAlignmentThreadPool.shutdownSafely(ARC_FACE_ALIGNMENT_V1_TAG, 3L);
        super.release();
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initCommandAndParamsMap) {
        // Both callbacks are registered before the init command so native events have a receiver;
        // if init returns false, the exception skips super.onInitialized.
        setNativeCallback(mArcFaceAlignmentDataNativeCallback);
        setNativeCallback(mArcFaceAlignmentFaceOutlinePointDataNativeCallback);
        if (!nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mLensFacing)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }

        super.onInitialized(initCommandAndParamsMap);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // The pending task is awaited before the buffer it uses is released just below.
        Future<?> faceAlignmentFuture = mFaceAlignmentFuture;
        mFaceAlignmentFuture = null;
        if (faceAlignmentFuture != null) {
            try {
                // Blocks until the pending task finishes, since it may still be reading
                // mPreviewBuffer.
                faceAlignmentFuture.get();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns without releasing the
                // buffer, which the unfinished task may still use.
                Thread.currentThread().interrupt();
                CLog.e(ARC_FACE_ALIGNMENT_V1_TAG, "onDeinitialized - interrupted while waiting task: " + e);
                return;
            } catch (Exception e) {
                // A task that threw is only logged; the buffer is still released below.
                CLog.e(ARC_FACE_ALIGNMENT_V1_TAG, "onDeinitialized - task fail: " + e);
            }
        }
        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
    }

    private final NativeNode.NativeCallback<byte[], Void, Void> mArcFaceAlignmentDataNativeCallback = new NativeNode.NativeCallback<byte[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] data, Void arg1, Void arg2) {
            // Forwards the raw alignment bytes unchanged to the NodeCallback given to the
            // constructor.
            mNodeCallback.onFaceAlignmentData(data);
        }
    };

    private final NativeNode.NativeCallback<Object, float[], Rect[]> mArcFaceAlignmentFaceOutlinePointDataNativeCallback = new NativeNode.NativeCallback<Object, float[], Rect[]>(2) {
        @Override
        public void onPostEventFromNative(Object previewBuffer, float[] face_land_mark_data, Rect[] faceRectArray) {
            // Events whose first argument is not a DirectBuffer are dropped with no output.
            if (previewBuffer instanceof DirectBuffer) {

                // genericImageBuffer 의 타임스탬프와 stride 정보는 처리 중인 프레임의 멤버변수를 사용하며
                // OUTPUTPORT_CUSTOM_FA 로 얼굴 데이터와 함께 Pair 형태로 전달된다
                ImageInfo genericImageInfo = new ImageInfo();
                genericImageInfo.setTimestamp(mPreviewTimestamp);
                genericImageInfo.setStrideInfo(new ImageInfo.StrideInfo(mPreviewSize, mRowStride, mHeightSlice));

                CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "ArcFaceAlignmentNode - FaceOutlinePointDataNativeCallback(timestamp %d, rowStride %d, heightSlice %d)", mPreviewTimestamp, mRowStride, mHeightSlice);
                ImageBuffer genericImageBuffer = ImageBuffer.wrap((DirectBuffer) previewBuffer, genericImageInfo);
                // Rewound before publishing so reading starts at the beginning of the frame.
                genericImageBuffer.rewind();

                // The value nests the frame with a pair of landmark floats and face rectangles.
                Node.set(OUTPUTPORT_CUSTOM_FA, new Pair(genericImageBuffer, new Pair<>(face_land_mark_data, faceRectArray)), ExtraBundle.obtain());
            }
        }
    };

    /**
     * Processes one frame on the worker thread with the buffer and frame info captured at submit
     * time.
     */
    class FaceAlignmentProcessTask implements Runnable {
        private final DirectBuffer previewBuffer;
        private final ExtraPreviewInfo extraInfo;

        FaceAlignmentProcessTask(DirectBuffer previewBuffer, ExtraPreviewInfo extraInfo) {
            this.previewBuffer = previewBuffer;
            this.extraInfo = extraInfo;
        }

        @Override
        public void run() {
            // Marks the time checker at the start of each run, before native processing begins.
            mTimeChecker.checkTime();

            try {
                // Copied into fields so the outline-point callback, which only gets the buffer
                // back, can rebuild the frame's timestamp and stride.
                mPreviewTimestamp = extraInfo.timeStamp;
                mRowStride = extraInfo.rowStride;
                mHeightSlice = extraInfo.heightSlice;

                CLog.v(ARC_FACE_ALIGNMENT_V1_TAG, "FaceAlignmentProcessTask: PreviewSize(%s), ExtraPreviewInfo(%s)", mPreviewSize.toString(), extraInfo.toString());
                // The buffer goes in twice to match the command's Object and DirectBuffer
                // parameters; a nonzero result is only logged.
                int alignmentNative = nativeCall(NATIVE_COMMAND_PROCESS, previewBuffer, previewBuffer, extraInfo);
                if (alignmentNative != 0) {
                    CLog.e(ARC_FACE_ALIGNMENT_V1_TAG, "FaceAlignmentProcessTask fail - process face alignment fail(%d)", alignmentNative);
                }

            } catch (InvalidOperationException e) {
                // Only InvalidOperationException is caught here; anything else thrown ends up in
                // the Future that submit returned.
                CLog.e(ARC_FACE_ALIGNMENT_V1_TAG, "FaceAlignmentProcessTask fail - " + e);
            }
        }
    }
}
