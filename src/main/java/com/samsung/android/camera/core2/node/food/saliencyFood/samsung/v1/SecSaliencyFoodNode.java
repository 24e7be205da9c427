/*
 * Runs a native saliency food engine on copies of background preview frames and reports the food
 * region it finds. processBackgroundPreview copies each frame into one reused direct buffer and
 * submits it to a single-thread executor, whose task sends it to the native process command.
 * Results come back through the native callback, are filtered by checkFoodResultRegion and are
 * passed to the NodeCallback. The pending future and the buffer are shared by the caller, the
 * worker and the lifecycle hooks, so the methods that touch them are synchronized.
 */
package com.samsung.android.camera.core2.node.food.saliencyFood.samsung.v1;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase;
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

public class SecSaliencyFoodNode extends SaliencyFoodNodeBase {

    private static final CLog.Tag SEC_SALIENCY_FOOD_V1_TAG = new CLog.Tag("V1/" + SecSaliencyFoodNode.class.getSimpleName());
    /**
     * A single worker thread, so at most one process task runs at a time and tasks run in
     * submission order.
     */
    private final ExecutorServiceEx mSaliencyFoodThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
    private FoodNodeBase.NodeCallback mNodeCallback;
    /**
     * Future of the latest submitted task; it is null before the first frame and again after
     * deinitialization.
     */
    private Future<?> mFoodTaskFuture;
    /**
     * Direct copy of the latest frame, reused across frames and read by the worker task, and freed
     * in onDeinitialized.
     */
    private DirectBuffer mPreviewBuffer;
    /**
     * Process command 101 takes the frame buffer and its stride info and returns nothing, so
     * results arrive only through the native callback.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Void>(101, DirectBuffer.class, ImageInfo.StrideInfo.class) {
    };

    public SecSaliencyFoodNode(Size previewSize, FoodNodeBase.NodeCallback callback) {
        super(1900100, SEC_SALIENCY_FOOD_V1_TAG, true);
        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
        mPreviewSize = previewSize;
        initFoodResultRegionFactors(previewSize);
    }

    @Override
    public boolean needProcessBackgroundPreview() {
        // A frame is taken only when the base class allows it and no task is pending, so a caller
        // that checks this first never overwrites the buffer while the worker still reads it.
        if (super.needProcessBackgroundPreview()) {
            // Read into a local once, so the null check and isDone act on the same future even if
            // another thread replaces the field.
            Future<?> future = mFoodTaskFuture;
            if (future == null || future.isDone()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized ImageBuffer processBackgroundPreview(ImageBuffer previewBuffer, ExtraBundle extraBundle) {
        try {
            ImageInfo info = previewBuffer.getImageInfo();
            // The returned buffer is stored back, so the next frame passes it in again instead of
            // allocating anew.
            mPreviewBuffer = ImageUtils.allocateDirectBuffer(mPreviewBuffer, info, mPreviewSize);
            previewBuffer.get(mPreviewBuffer);
            // Stride info is captured now with the frame, so the task never reads the ImageBuffer
            // after this method returns.
            mFoodTaskFuture = mSaliencyFoodThreadPool.submit(new SecSacliencyFoodProcessTask(mPreviewBuffer, info.getStrideInfo()));
        } catch (Exception e) {
            // Any failure in copying or submitting is logged, and null is returned instead of the
            // frame.
            CLog.w(SEC_SALIENCY_FOOD_V1_TAG, "processBackgroundPreview is failed : " + e);
            return null;
        }
        return previewBuffer;
    }

    @Override
    protected int getRegionShape(int[] saliencyFoodResultRegion) {
        // Index 4 of the native result array holds the shape, and indices 0 to 3 hold the
        // rectangle.
        return saliencyFoodResultRegion[4];
    }

    @Override
    protected Rect createFoodRegion(int[] saliencyFoodResultRegion) {
        // Values are taken as left, top, right and bottom, as android.graphics.Rect expects; for
        // example {10, 20, 110, 220, shape} gives a 100 by 200 rectangle.
        return new Rect(saliencyFoodResultRegion[0], saliencyFoodResultRegion[1], saliencyFoodResultRegion[2], saliencyFoodResultRegion[3]);
    }

    @Override
    public void release() {
        mSaliencyFoodThreadPool.shutdownSafely(SEC_SALIENCY_FOOD_V1_TAG, 3L);
        super.release();
    }

    @Override
    protected synchronized void onInitialized(Map<NativeNode.Command<?>, Object[]> outCommandIdMap) {
        // The callback is registered before the init command, so results are routed to it from the
        // start.
        setNativeCallback(mSaliencyFoodDataNativeCallback);
        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize);
        super.onInitialized(outCommandIdMap);
    }

    @Override
    protected synchronized void onDeinitialized() {
        // Drops the future so the next needProcessBackgroundPreview after re-init is not blocked
        // by a stale task. A running task is waited for first, as it uses the buffer released
        // below.
        if (mFoodTaskFuture != null) {
            try {
                mFoodTaskFuture.get();
            } catch (Exception e) {
                CLog.e(SEC_SALIENCY_FOOD_V1_TAG, "onDeinitialized - wait food task fail " + e);
            }
        }
        mFoodTaskFuture = null;
        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }
    }

    private final NativeNode.NativeCallback mSaliencyFoodDataNativeCallback = new NativeNode.NativeCallback<int[], Point, Void>(1) {
        @Override
        public void onPostEventFromNative(int[] saliencyFoodResultRegion, Point seedPoint, Void out) {
            // Only regions that pass checkFoodResultRegion reach the NodeCallback; a null result
            // drops the event.
            int[] validatedFoodResultRegion = checkFoodResultRegion(saliencyFoodResultRegion, seedPoint);
            if (validatedFoodResultRegion != null) {
                mNodeCallback.onFoodResultRegion(validatedFoodResultRegion);
            }
        }
    };

    class SecSacliencyFoodProcessTask implements Runnable {
        private final DirectBuffer previewBuffer;
        private final ImageInfo.StrideInfo strideInfo;

        SecSacliencyFoodProcessTask(DirectBuffer previewBuffer, ImageInfo.StrideInfo strideInfo) {
            this.previewBuffer = previewBuffer;
            this.strideInfo = strideInfo;
        }

        @Override
        public void run() {
            try {
                CLog.v(SEC_SALIENCY_FOOD_V1_TAG, "SecSacliencyFoodProcessTask: PreviewSize(%s), StrideInfo(%s)", mPreviewSize.toString(), strideInfo.toString());
                // Failures of the native call are only logged, and the callback is not told.
                nativeCall(NATIVE_COMMAND_PROCESS, previewBuffer, strideInfo);
            } catch (InvalidOperationException e) {
                CLog.w(SEC_SALIENCY_FOOD_V1_TAG, "SecSacliencyFoodProcessTask is failed : " + e);
            }
        }
    }
}
