/*
 * Runs a native facial-attribute engine on preview frames, either inline on the Image in
 * processPreview or on a single background thread via the custom port. Both paths send the mode
 * bitmask with face rectangles and outline points, then the frame. Rejected frames and a mode of
 * zero or less go to NodeCallback.onError, and results reach onFacialAttributeResult through a
 * native callback. needProcessCustom admits a custom frame only when the node is active, its
 * interval has elapsed and no task is pending; processCustom then prepares the shared preview
 * buffer under the node's lock and submits the task. onDeinitialized waits for that task before
 * freeing the buffer.
 */
package com.samsung.android.camera.core2.node.facialAttribute.samsung.v1;

import android.graphics.Rect;
import android.media.Image;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;
import com.samsung.android.camera.core2.util.NativeUtils;
import com.samsung.android.camera.core2.util.TimeChecker;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Detects the FacialAttribute contained in the preview.
 */
public class FacialAttributeNode extends FacialAttributeNodeBase {

    /**
     * Interval in milliseconds used until setInterval installs a different TimeChecker.
     */
    private static final long DEFAULT_INTERVAL_TIME = 0;

    private static final CLog.Tag SEC_FACIAL_ATTRIBUTE_V1_TAG = new CLog.Tag(FacialAttributeNode.class.getSimpleName());

    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class, Integer.class) {
    };

    /**
     * Inline variant: takes the native context of the preview Image plus its timestamp and stride
     * info, and returns whether the engine accepted the frame.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE =
            new NativeNode.Command<Boolean>(101, Long.class, ExtraPreviewInfo.class) {
            };

    /**
     * Background variant: takes the shared preview buffer instead of an Image context.
     */
    private static final NativeNode.Command<Boolean> NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_BG =
            new NativeNode.Command<Boolean>(102, DirectBuffer.class, ExtraPreviewInfo.class) {
            };

    /**
     * Sent before either frame command with the mode mask, face rectangles and outline points, so
     * the engine has the face data for the frame that follows.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_INFO =
            new NativeNode.Command<Void>(103, Integer.class, Rect[].class, float[].class) {
            };

    /**
     * One worker thread, so at most one FacialProcessTask runs at a time and submitted tasks run
     * in order.
     */
    private final ExecutorServiceEx mFacialAttributeThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    private final NodeCallback mNodeCallback;

    /**
     * Latest submitted task; while it is unfinished, needProcessCustom refuses custom frames and
     * processPreview skips its inline work.
     */
    private Future<?> mFacialAttributeFuture;

    private TimeChecker mTimeChecker = new TimeChecker(DEFAULT_INTERVAL_TIME, TimeUnit.MILLISECONDS);

    /**
     * Mask of FACIAL_EXPRESS, FACIAL_AGE and FACIAL_GENDER; e.g. age plus gender is 2 | 4 = 6.
     * Zero triggers ERROR_UNRECOGNIZED_MODE on both paths.
     */
    private int mFacialAttributeMode = 0;
    /**
     * Shared frame buffer, null before onInitialized and after onDeinitialized; those methods and
     * processCustom touch it under the node's lock.
     */
    private ImageBuffer mPreviewBuffer;
    private final Size mPreviewSize;

    private final NativeNode.NativeCallback mFacialAttributeFaceDataNativeCallback = new NativeNode.NativeCallback<byte[], Long, Void>(1) {
        @Override
        public void onPostEventFromNative(byte[] data, Long timestamp, Void unused) {
            // Native side posts data first and timestamp second; the callback takes them in the
            // opposite order.
            mNodeCallback.onFacialAttributeResult(timestamp, data);
        }
    };

    /**
     * Captures one frame's inputs so the worker can run the two native commands off the caller's
     * thread; previewBuffer is the shared mPreviewBuffer itself.
     */
    class FacialProcessTask implements Runnable {
        private final ImageBuffer previewBuffer;
        private final float[] faceOutlinePoint;
        private final Rect[] faces;
        private final ExtraPreviewInfo extraInfo;

        public FacialProcessTask(ImageBuffer previewBuffer, float[] faceOutlinePoint, Rect[] faces, ExtraPreviewInfo extraInfo) {
            this.previewBuffer = previewBuffer;
            this.faceOutlinePoint = faceOutlinePoint;
            this.faces = faces;
            this.extraInfo = extraInfo;
        }

        @Override
        public void run() {
            // The only checkTime call in this class; needProcessCustom later asks the same checker
            // isElapsed.
            mTimeChecker.checkTime();

            // Read once so the check and the native call use the same value even if a setter runs
            // meanwhile.
            int mode = mFacialAttributeMode;

            try {
                // The error is reported, but processing continues with this mode.
                if (mode <= 0) {
                    mNodeCallback.onError(FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE);
                }

                nativeCall(NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_INFO, mode, faces, faceOutlinePoint);

                boolean result = nativeCall(NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_BG, previewBuffer, extraInfo);

                if (!result) {
                    CLog.e(SEC_FACIAL_ATTRIBUTE_V1_TAG, "mFacialAttributeTask fail - process FacialAttribute fail");
                    mNodeCallback.onError(FACIAL_ATTRIBUTE_ERROR_INCOMPATIBLE_IMAGE_BUFFER);
                }
            } catch (InvalidOperationException e) {
                CLog.e(SEC_FACIAL_ATTRIBUTE_V1_TAG, "mFacialAttributeTask fail - " + e);
            }
        }
    }

    /**
     * Create FacialAttributeNode.
     *
     * @param previewSize FacialAttribute preview buffer size.
     * @param callback FacialAttribute NodeCallback.
     */
    public FacialAttributeNode(Size previewSize, NodeCallback callback) {
        super(400100, SEC_FACIAL_ATTRIBUTE_V1_TAG, true);
        CLog.v(SEC_FACIAL_ATTRIBUTE_V1_TAG, "FacialAttributeNode - previewSize: %s, callback: %s", previewSize, callback);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");
        mNodeCallback = callback;
        mPreviewSize = previewSize;
    }

    @Override
    protected Pair<ImageBuffer, Pair<float[], Rect[]>> processCustom(Pair<ImageBuffer, Pair<float[], Rect[]>> dataToProcess,
                                                                     ExtraBundle extraBundle) {
        try {
            synchronized (this) {
                // With no buffer allocated, the frame passes through and no task is submitted.
                if (mPreviewBuffer != null) {
                    // Resets the shared buffer's position before it is handed to this frame's
                    // getAndUpdateImageInfo.
                    mPreviewBuffer.rewind();
                    dataToProcess.first.getAndUpdateImageInfo(mPreviewBuffer);

                    ExtraPreviewInfo extraInfo = new ExtraPreviewInfo(dataToProcess.first.getImageInfo().getTimestamp(),
                            dataToProcess.first.getImageInfo().getStrideInfo().getRowStride(),
                            dataToProcess.first.getImageInfo().getStrideInfo().getHeightSlice());
                    CLog.v(SEC_FACIAL_ATTRIBUTE_V1_TAG, "processCustom: ExtraPreviewInfo(%s)", extraInfo.toString());

                    FacialProcessTask facialProcessTask =
                            new FacialProcessTask(mPreviewBuffer, dataToProcess.second.first, dataToProcess.second.second, extraInfo);
                    // Keeping the future makes needProcessCustom return false until this task
                    // finishes.
                    mFacialAttributeFuture = mFacialAttributeThreadPool.submit(facialProcessTask);
                }
                return dataToProcess;
            }
        } catch (Exception e) {
            // Any exception, including a rejected submit after release, drops this frame by
            // returning null.
            CLog.e(SEC_FACIAL_ATTRIBUTE_V1_TAG, "processCustom fail - " + e);
            return null;
        }
    }

    @Override
    public Image processPreview(Image preview, ExtraBundle extraBundle) {
        // Inline processing runs only when no background task is pending; otherwise the preview is
        // returned untouched.
        if (mFacialAttributeFuture == null || mFacialAttributeFuture.isDone()) {
            try {
                CLog.i(SEC_FACIAL_ATTRIBUTE_V1_TAG,"processPreview ");
                float[] faceOutlinePoint = extraBundle.get(ExtraBundle.DATA_FACE_OUTLINE_POINT);
                Rect[] faces = extraBundle.get(ExtraBundle.DATA_FACES);
                int mode = mFacialAttributeMode;

                if (faces != null && faceOutlinePoint != null) {
                    CLog.i(SEC_FACIAL_ATTRIBUTE_V1_TAG,"processPreview faceOutlinePoint.length=%d, faces.length=%d, mode=%d",
                            faceOutlinePoint.length, faces.length, mode);
                    if (mode <= 0) {
                        mNodeCallback.onError(FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE);
                    }

                    ImageInfo.StrideInfo strideInfo = new ImageInfo.StrideInfo(preview);
                    ExtraPreviewInfo extraInfo =
                            new ExtraPreviewInfo(preview.getTimestamp(), strideInfo.getRowStride(), strideInfo.getHeightSlice());

                    nativeCall(NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE_INFO, mode, faces, faceOutlinePoint);

                    boolean result = nativeCall(NATIVE_COMMAND_PROCESS_FACIAL_ATTRIBUTE, NativeUtils.getNativeContext(preview), extraInfo);

                    if (!result) {
                        CLog.e(SEC_FACIAL_ATTRIBUTE_V1_TAG, "mFacialAttributeTask fail - process FacialAttribute fail");
                        mNodeCallback.onError(FACIAL_ATTRIBUTE_ERROR_INCOMPATIBLE_IMAGE_BUFFER);
                    }
                } else {
                    // Missing faces or outline points are reported as an incompatible buffer, and
                    // the preview is still returned.
                    mNodeCallback.onError(FACIAL_ATTRIBUTE_ERROR_INCOMPATIBLE_IMAGE_BUFFER);
                }
            } catch (InvalidOperationException e) {
                CLog.e(SEC_FACIAL_ATTRIBUTE_V1_TAG, "processPreview fail - " + e);
                return null;
            }
        }
        return preview;
    }

    private String getFacialAttributeErrorString(int errorStatus) {
        switch (errorStatus) {
            case FACIAL_ATTRIBUTE_ERROR_UNRECOGNIZED_MODE:
                return "ERROR_UNRECOGNIZED_MODE";
            case FACIAL_ATTRIBUTE_ERROR_ENGINE_FAIL:
                return "ERROR_ENGINE_FAIL";
            case FACIAL_ATTRIBUTE_ERROR_INCOMPATIBLE_IMAGE_BUFFER:
                return "ERROR_INCOMPATIBLE_IMAGE_BUFFER";
            default:
                return "ERROR_UNKNOWN";
        }
    }

    @Override
    public boolean getFacialAgeMode() {
        // Masks out one bit, e.g. mode 6 & 2 = 2 equals FACIAL_AGE, so the result is true.
        return ((mFacialAttributeMode & FACIAL_AGE) == FACIAL_AGE) ? true : false;
    }

    @Override
    public void setFacialAgeMode(boolean mode) {
        if (mode) {
            mFacialAttributeMode |= FACIAL_AGE;
        } else {
            // Clears only the age bit, e.g. 7 & ~2 = 5 keeps expression and gender.
            mFacialAttributeMode &= ~FACIAL_AGE;
        }
    }

    @Override
    public boolean getFacialExpressionMode() {
        return ((mFacialAttributeMode & FACIAL_EXPRESS) == FACIAL_EXPRESS) ? true : false;
    }

    @Override
    public void setFacialExpressionMode(boolean mode) {
        CLog.v(SEC_FACIAL_ATTRIBUTE_V1_TAG, "setFacialExpressionMode " + mode);
        if (mode) {
            mFacialAttributeMode |= FACIAL_EXPRESS;
        } else {
            mFacialAttributeMode &= ~FACIAL_EXPRESS;
        }
    }

    @Override
    public boolean getFacialGenderMode() {
        return ((mFacialAttributeMode & FACIAL_GENDER) == FACIAL_GENDER) ? true : false;
    }

    @Override
    public void setFacialGenderMode(boolean mode) {
        if (mode) {
            mFacialAttributeMode |= FACIAL_GENDER;
        } else {
            mFacialAttributeMode &= ~FACIAL_GENDER;
        }
    }

    @Override
    public long getInterval() {
        // Answers with the current checker's getElapseTime in milliseconds.
        return mTimeChecker.getElapseTime(TimeUnit.MILLISECONDS);
    }

    @Override
    public void setInterval(long interval) {
        // Replaces the checker, so any time recorded by the previous checker's checkTime is
        // discarded.
        mTimeChecker = new TimeChecker(interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean needProcessCustom() {
        // If facial attribute task is done, we could process new image.
        if (super.needProcessCustom() && mTimeChecker.isElapsed() && (mFacialAttributeFuture == null || mFacialAttributeFuture.isDone())) {
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        // Stops the worker before the base node is released, so the task thread is wound down
        // first.
        mFacialAttributeThreadPool.shutdownSafely(SEC_FACIAL_ATTRIBUTE_V1_TAG, 3);

        super.release();
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> extraNativeNodeInitParams) {
        // Registered before native init so results posted from then on reach mNodeCallback.
        setNativeCallback(mFacialAttributeFaceDataNativeCallback);
        // Sized for one NV21 frame at the preview size; the background path copies each frame into
        // it. A buffer kept from an initialization whose native init failed is reused.
        if (mPreviewBuffer == null) {
            mPreviewBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(mPreviewSize), null);
        }
        // Native init receives the preview width and height, matching the buffer size allocated
        // above.
        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize.getWidth(),mPreviewSize.getHeight());
        super.onInitialized(extraNativeNodeInitParams);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Blocks until the last task ends, since it may still be reading mPreviewBuffer when the
        // buffer is released below.
        if (mFacialAttributeFuture != null) {
            try {
                mFacialAttributeFuture.get();
            } catch (Exception e) {
                CLog.e(SEC_FACIAL_ATTRIBUTE_V1_TAG, "onDeinitialized - wait task fail - " + e);
            }
        }
        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
    }
}
