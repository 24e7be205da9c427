/*
 * Pairs preview frames with depth maps for native food-region detection. Each process call copies
 * its image into a reusable direct buffer and, when the other buffer already holds unprocessed
 * data, sends both buffers with their strides to the native process command. Native results come
 * back through the callback, pass through checkFoodResultRegion, and reach the caller's
 * NodeCallback. onInitialized registers that callback and sends the preview and depth sizes, and
 * onDeinitialized frees both buffers.
 */
package com.samsung.android.camera.core2.node.food.depthFood.samsung.v1;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.Map;

public class SecDepthFoodNode extends DepthFoodNodeBase {
    private static final CLog.Tag SEC_DEPTHFOOD_V1_TAG = new CLog.Tag("V1/" + SecDepthFoodNode.class.getSimpleName());

    /**
     * Takes the preview buffer, the depth buffer and a DepthFoodParam, in that order.
     */
    private static final NativeNode.Command<Void> NATIVE_COMMAND_PROCESS = new NativeNode.Command<Void>(101, DirectBuffer.class, DirectBuffer.class, DepthFoodParam.class) {
    };

    /**
     * Sizes the depth buffer and is sent along with the preview size in the init command.
     */
    private final Size mDepthSize;

    private FoodNodeBase.NodeCallback mNodeCallback;

    private ImageInfo.StrideInfo mPreviewStrideInfo;
    private ImageInfo.StrideInfo mDepthStrideInfo;

    /**
     * Each buffer is allocated on its first frame and reused afterwards. A position above 0 marks
     * data not yet processed, since every native call is followed by a rewind to 0. If a preview
     * arrives first it is only stored; a later depth map then triggers processing; a second depth
     * map alone finds the preview at position 0 and is only stored.
     */
    private DirectBuffer mPreviewBuffer;
    private DirectBuffer mDepthBuffer;

    /**
     * Results rejected by checkFoodResultRegion are dropped without notifying the node callback.
     */
    private final NativeNode.NativeCallback mDepthFoodDataNativeCallback =
            new NativeNode.NativeCallback<int[], Point, Void>(1) {
                @Override
                public void onPostEventFromNative(int[] foodResultRegion, Point seedPoint, Void extra) {

                    int[] convertedFoodResultRegion = checkFoodResultRegion(foodResultRegion, seedPoint);
                    if (convertedFoodResultRegion != null) {
                        mNodeCallback.onFoodResultRegion(convertedFoodResultRegion);
                    }
                }
            };

    /**
     * mPreviewSize is assigned before initFoodResultRegionFactors, which gives
     * checkFoodResultRegion both the preview size and the limits it needs.
     */
    public SecDepthFoodNode(Size previewSize, Size depthSize, FoodNodeBase.NodeCallback callback) {
        super(2000100, SEC_DEPTHFOOD_V1_TAG, true);

        ConditionChecker.checkNotNull(previewSize, "previewSize");
        ConditionChecker.checkNotNull(depthSize, "depthSize");
        ConditionChecker.checkNotNull(callback, "callback");

        mNodeCallback = callback;
        mPreviewSize = previewSize;
        mDepthSize = depthSize;

        initFoodResultRegionFactors(previewSize);
    }

    @Override
    public synchronized ImageBuffer processDepthMap(ImageBuffer depthMap, ExtraBundle extraBundle) {
        try {
            // The stride is refreshed on every depth map, but the buffer size is computed only
            // from the stride seen at first allocation.
            mDepthStrideInfo = depthMap.getImageInfo().getStrideInfo();

            if (mDepthBuffer == null) {
                mDepthBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(mDepthSize, mDepthStrideInfo));
            }

            // Rewinding before the copy makes each frame overwrite the previous one from the
            // start.
            mDepthBuffer.rewind();
            depthMap.get(mDepthBuffer);

            if (mPreviewBuffer != null && mPreviewBuffer.position() > 0) {
                DepthFoodParam depthFoodParam = new DepthFoodParam(mPreviewStrideInfo, mDepthStrideInfo);
                nativeCall(NATIVE_COMMAND_PROCESS, mPreviewBuffer, mDepthBuffer, depthFoodParam);
                mPreviewBuffer.rewind();
                mDepthBuffer.rewind();
            }

            return depthMap;
        } catch (Exception e) {
            CLog.e(SEC_DEPTHFOOD_V1_TAG, "processDepthMap fail - " + e);
            return null;
        }
    }

    @Override
    public synchronized Image processPreview(Image preview, ExtraBundle extraBundle) {
        try {
            mPreviewStrideInfo = new ImageInfo.StrideInfo(preview);

            if (mPreviewBuffer == null) {
                mPreviewBuffer = DirectBuffer.allocate(ImageUtils.getNV21BufferSize(mPreviewSize, mPreviewStrideInfo));
            }

            mPreviewBuffer.rewind();
            // Filling the buffer advances its position, which processDepthMap checks to detect
            // that a preview is waiting.
            mPreviewBuffer.put(preview);

            if (mDepthBuffer != null && mDepthBuffer.position() > 0) {
                DepthFoodParam depthFoodParam = new DepthFoodParam(mPreviewStrideInfo, mDepthStrideInfo);
                nativeCall(NATIVE_COMMAND_PROCESS, mPreviewBuffer, mDepthBuffer, depthFoodParam);
                mPreviewBuffer.rewind();
                mDepthBuffer.rewind();
            }

            return preview;
        } catch (Exception e) {
            CLog.e(SEC_DEPTHFOOD_V1_TAG, "processPreview fail - " + e);
            return null;
        }
    }

    @Override
    protected int getRegionShape(int[] yuvRegion) {
        // The shape is taken from index 0 and passed through unchanged.
        return yuvRegion[0];
    }

    @Override
    protected Rect createFoodRegion(int[] convertedFoodResultRegion) {
        // Index 2 becomes left, 1 top, 4 right and 3 bottom, so {s, 10, 20, 110, 220} gives the
        // Rect left 20, top 10, right 220, bottom 110.
        return new Rect(convertedFoodResultRegion[2], convertedFoodResultRegion[1],
                convertedFoodResultRegion[4], convertedFoodResultRegion[3]);
    }

    @Override
    synchronized protected void onInitialized(Map<NativeNode.Command<?>, Object[]> initParams) {
        // The native callback is set before the init command is sent, and the base onInitialized
        // runs last.
        setNativeCallback(mDepthFoodDataNativeCallback);

        nativeCall(NATIVE_COMMAND_INIT, mPreviewSize, mDepthSize);

        super.onInitialized(initParams);
    }

    @Override
    synchronized protected void onDeinitialized() {
        // Nulling each reference after release lets the next frame allocate a fresh buffer.
        if (mPreviewBuffer != null) {
            mPreviewBuffer.release();
            mPreviewBuffer = null;
        }

        if (mDepthBuffer != null) {
            mDepthBuffer.release();
            mDepthBuffer = null;
        }
    }
}
