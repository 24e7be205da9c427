/*
 * Placeholder depth-food node built with id -1 and no native node. Each override only logs a
 * dummy-call message and returns null or 0, or does nothing, so the node never yields a region or
 * keeps a seed point. These overrides are not synchronized, unlike the base methods they replace.
 */
package com.samsung.android.camera.core2.node.food.depthFood;

import android.graphics.PointF;
import android.graphics.Rect;

import com.samsung.android.camera.core2.util.CLog;

public class DepthFoodDummyNode extends DepthFoodNodeBase {
    private static final CLog.Tag DEPTHFOOD_DUMMY_TAG = new CLog.Tag(DepthFoodDummyNode.class.getSimpleName());

    public DepthFoodDummyNode() {
        super(-1, DEPTHFOOD_DUMMY_TAG, false);
    }

    @Override
    protected int getRegionShape(int[] yuvRegion) {
        printDummyMethodCallingMessage("getRegionShape");
        return 0;
    }

    @Override
    protected Rect createFoodRegion(int[] convertedFoodResultRegion) {
        printDummyMethodCallingMessage("createFoodRegion");
        return null;
    }

    @Override
    public int[] getDefaultFoodResultRegion() {
        printDummyMethodCallingMessage("getDefaultFoodResultRegion");
        return null;
    }

    @Override
    public PointF getSeedPoint() {
        printDummyMethodCallingMessage("getSeedPoint");
        return null;
    }

    @Override
    public void setSeedPoint(PointF depthFoodPosition) {
        // The point is neither stored nor forwarded, so getSeedPoint keeps returning null.
        printDummyMethodCallingMessage("setSeedPoint");
    }
}
