/*
 * Stands in for a saliency food node when no real engine is present. Every override only logs that
 * a dummy method was called, then returns 0 or null, or does nothing in the setter.
 */
package com.samsung.android.camera.core2.node.food.saliencyFood;

import android.graphics.PointF;
import android.graphics.Rect;

import com.samsung.android.camera.core2.util.CLog;

public class SaliencyFoodDummyNode extends SaliencyFoodNodeBase {

    private static final CLog.Tag SALIENCY_FOOD_DUMMY_TAG = new CLog.Tag(SaliencyFoodDummyNode.class.getSimpleName());

    /**
     * Passes id -1 and false for hasNativeNode, where the native v1 node passes its own id and
     * true.
     */
    public SaliencyFoodDummyNode() {
        super(-1, SALIENCY_FOOD_DUMMY_TAG, false);
    }

    @Override
    protected int getRegionShape(int[] saliencyFoodResultRegion) {
        printDummyMethodCallingMessage("getRegionShape");
        return 0;
    }

    @Override
    protected Rect createFoodRegion(int[] saliencyFoodResultRegion) {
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
    public void setSeedPoint(PointF point) {
        printDummyMethodCallingMessage("setSeedPoint");
    }

}
