/*
 * Runs ArcSoft face-recognition feature extraction on preview frames in the background. Each
 * accepted frame is copied into one reusable NV21-sized buffer and handed, with the face IDs and
 * outline points from its pair, to a task on a single-thread executor. A frame is accepted only
 * when the node is active, the interval timer has elapsed and the previous task has finished.
 * Caller requests are queued, and each task takes at most one and issues it natively before
 * extracting. Results return through a native callback to NodeCallback, and onInitialized must
 * allocate the buffer and initialize the library before frames are processed.
 */
package com.samsung.android.camera.core2.node.faceRecognition.arcsoft.v1;

import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.FRFeatureDataRequest;
import com.samsung.android.camera.core2.container.FaceRecognitionFeatureData;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ArcFaceRecognitionNode extends FaceRecognitionNodeBase {
    private static final CLog.Tag ARC_FACE_RECOGNITION_V1_TAG = new CLog.Tag("V1/" + ArcFaceRecognitionNode.class.getSimpleName());
    /**
     * A false result makes onInitialized throw, so the node does not finish initializing without
     * the library.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_INIT
            = new NativeNode.Command<Boolean>(100) {
    };

    /**
     * Runs extraction on the buffer with face IDs and outline points; a false result is reported
     * to the callback as error -1.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_EXTRACT_FEATURES_BG
            = new NativeNode.Command<Boolean>(101,
            BufferInfo.class, int[].class, float[].class) {
    };
    /**
     * Passes the requested face IDs, tags and face count to the native side ahead of extraction.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_REQUEST_FACE_RECOGNITION
            = new NativeNode.Command<Void>(102, int[].class, long[].class, Integer.class) {
    };
    private static final long DEFAULT_INTERVAL_TIME = 0;

    /**
     * Holds caller requests until a frame is processed; each processed frame removes at most one.
     */
    private BlockingQueue<FRFeatureDataRequest> reqeustDataQueue;
    /**
     * Starts with a 0 ms interval and is replaced as a whole by setInterval; isElapsed gates new
     * frames and checkTime is called at the start of each task.
     */
    private TimeChecker mTimeChecker = new TimeChecker(0, TimeUnit.MILLISECONDS);

    private final NodeCallback mNodeCallback;
    private final Size mPreviewSize;
    private final ExecutorServiceEx mFaceRecognitionThreadPool
            = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    /**
     * Null before the first submission and after deinitialization, which lets needProcessCustomFR
     * accept the next frame.
     */
    private Future<?> mFaceRecognitionFuture;
    /**
     * One buffer reused for every frame and read by the running task; allocated once in
     * onInitialized and freed only in release.
     */
    private ImageBuffer mPreviewBuffer;

    /**
     * Forwards each batch of feature data from the native side straight to mNodeCallback; it is
     * registered in onInitialized.
     */
    private final NativeNode.NativeCallback mArcFRExtractFeaturesDataNativeCallback
            = new NativeNode.NativeCallback<FaceRecognitionFeatureData[], Void, Void>(1) {
        @Override
        public void onPostEventFromNative(FaceRecognitionFeatureData[] faceRecognitionFeatureData, Void unused, Void unused2) {
            CLog.i(ARC_FACE_RECOGNITION_V1_TAG, "mArcFRExtractFeaturesDataNativeCallback - FaceFrFeature Size %d", faceRecognitionFeatureData.length);
            mNodeCallback.onExtractFeatureData(faceRecognitionFeatureData);
        }
    };

    public ArcFaceRecognitionNode(Size previewSize, NodeCallback nodeCallback) {
        super(220100, ARC_FACE_RECOGNITION_V1_TAG, true);

        reqeustDataQueue = new LinkedBlockingQueue<>();
        CLog.v(ARC_FACE_RECOGNITION_V1_TAG, "ArcFaceRecognitionNode - previewSize %s, callback %s", previewSize, nodeCallback);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(nodeCallback, "callback");
        mNodeCallback = nodeCallback;
        mPreviewSize = previewSize;
    }

    @Override
    public long getInterval() {
        // Returns the timer's elapsed time in milliseconds, not the interval passed to
        // setInterval.
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    @Override
    public void setInterval(long time) {
        // The timer is replaced rather than adjusted, so any time tracked by the old timer is
        // dropped.
        mTimeChecker = new TimeChecker(time, TimeUnit.MILLISECONDS);
    }

    @Override
    public void requestFRFeatureData(FRFeatureDataRequest requestData) {
        CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "requestFRFeatureData : faceCount = " + requestData.requestFaceCount);
        // A new request built from the argument is queued, not the caller's object itself.
        FRFeatureDataRequest requestFeature = new FRFeatureDataRequest(requestData);
        try {
            reqeustDataQueue.add(requestFeature);
        } catch (Exception e) {
            CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "requestFRFeatureData fail - " + e);
        }
    }

    @Override
    public boolean needProcessCustomFR() {
        // On top of the activation check, the timer must have elapsed and no earlier task may
        // still be running, meaning there is no future yet or it is done.
        return super.needProcessCustomFR() && this.mTimeChecker.isElapsed()
                && (mFaceRecognitionFuture == null || mFaceRecognitionFuture.isDone());
    }

    @Override
    public void release() {
        // The executor is shut down before the preview buffer that its tasks read is released and
        // cleared.
        mFaceRecognitionThreadPool.shutdownSafely(ARC_FACE_RECOGNITION_V1_TAG, 3L);
        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
        super.release();
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Clearing the future keeps a stale one from holding back the first frame after a later
        // re-initialization.
        mFaceRecognitionFuture = null;
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        setNativeCallback(mArcFRExtractFeaturesDataNativeCallback);
        // The buffer survives deinitialize and initialize cycles; only release frees it.
        if (mPreviewBuffer == null) {
            mPreviewBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(mPreviewSize), null);
        }

        if (!nativeCall(NATIVE_COMMAND_INIT)) {
            throw new InvalidOperationException("onInitialized fail - init lib fail");
        }
        super.onInitialized(initParams);
    }

    @Override
    protected Pair<ImageBuffer, Pair<int[], float[]>> processCustomFR(Pair<ImageBuffer, Pair<int[], float[]>> input, ExtraBundle extraBundle) {
        Pair<ImageBuffer, Pair<int[], float[]>> output = input;

        try {
            // Locking on the node keeps the buffer refill and the future swap from interleaving
            // with onInitialized and onDeinitialized, which lock the same object.
            synchronized (this) {
                // Without a buffer, either before initialization or after release, the frame
                // passes through and no task is started.
                if (mPreviewBuffer != null) {
                    mPreviewBuffer.rewind();
                    input.first.getAndUpdateImageInfo(mPreviewBuffer);
                    FaceRecognitionProcessTask faceRecognitionTask;
                    // A request is taken only when one is waiting, so take does not block; with
                    // two requests queued, this frame carries the first and the next accepted
                    // frame the second.
                    faceRecognitionTask = new FaceRecognitionProcessTask(mPreviewBuffer, input.second.first, input.second.second,
                            (reqeustDataQueue.size() > 0)? reqeustDataQueue.take() : null);
                    mFaceRecognitionFuture = mFaceRecognitionThreadPool.submit(faceRecognitionTask);
                }
            }
        } catch (Exception e) {
            // Any failure, including an interrupted take, drops the frame by returning null
            // instead of the input.
            CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "processCustom fail - " + e);
            output = null;
        }
        return output;
    }

    /**
     * Holds one frame's inputs; its buffer field refers to the node's shared mPreviewBuffer.
     */
    class FaceRecognitionProcessTask implements Runnable {
        private final int[] faceIDs;
        private final float[] faceOutlinePoint;
        private final ImageBuffer previewBuffer;
        private final FRFeatureDataRequest requestData;

        public FaceRecognitionProcessTask(ImageBuffer previewBuffer, int[] faceIDs, float[] faceOutlinePoint, FRFeatureDataRequest requestData) {
            this.previewBuffer = previewBuffer;
            this.faceIDs = faceIDs;
            this.faceOutlinePoint = faceOutlinePoint;
            this.requestData = requestData;
        }

        @Override
        public void run() {
            mTimeChecker.checkTime();
            try {
                // Wraps the shared buffer with the size and stride that processCustomFR recorded
                // when filling it.
                BufferInfo bufferInfo = new BufferInfo(previewBuffer, previewBuffer.getImageInfo().getSize(), previewBuffer.getImageInfo().getStrideInfo());
                CLog.v(ARC_FACE_RECOGNITION_V1_TAG, "Face recognition - preview size = %s, %s", bufferInfo.imageSize, bufferInfo.strideInfo);

                // A pending request is issued on the worker thread before extraction of the same
                // frame.
                if (requestData != null) {
                    CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "FaceRecognitionProcessTask - NATIVE_COMMAND_REQUEST_FACE_RECOGNITION = " + requestData.requestFaceCount);
                    nativeCall(NATIVE_COMMAND_REQUEST_FACE_RECOGNITION, requestData.requestFaceIDs, requestData.requestTags, requestData.requestFaceCount);
                }
                // Feature data does not come from this return value; it arrives separately through
                // the native callback.
                if (!nativeCall(NATIVE_COMMAND_PROCESS_EXTRACT_FEATURES_BG, bufferInfo, faceIDs, faceOutlinePoint)) {
                    CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "Face recognition fail - extractFeatures fail.");
                    mNodeCallback.onError(-1);
                }
            } catch (InvalidOperationException e) {
                CLog.e(ARC_FACE_RECOGNITION_V1_TAG, "mFaceRecognitionTask fail - " + e);
            }
        }
    }
}
