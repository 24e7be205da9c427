/*
 * Intermediate base for depth-based food nodes that adds only a holder pairing the preview and
 * depth stride layouts, which SecDepthFoodNode sends to native processing together with both image
 * buffers.
 */
package com.samsung.android.camera.core2.node.food.depthFood;

import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageInfo;

public abstract class DepthFoodNodeBase extends FoodNodeBase {
    /**
     * A new holder is built for each native process call from the latest stride info on each side.
     */
    public static class DepthFoodParam {
        public ImageInfo.StrideInfo previewStrideInfo;
        public ImageInfo.StrideInfo depthStrideInfo;

        public DepthFoodParam(ImageInfo.StrideInfo previewStrideInfo, ImageInfo.StrideInfo depthStrideInfo) {
            this.previewStrideInfo = previewStrideInfo;
            this.depthStrideInfo = depthStrideInfo;
        }
    }

    protected DepthFoodNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }
}
