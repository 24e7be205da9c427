/*
 * Shared abstract parent for the saliency food nodes that adds nothing to FoodNodeBase and only
 * forwards the constructor arguments.
 */
package com.samsung.android.camera.core2.node.food.saliencyFood;

import com.samsung.android.camera.core2.node.food.FoodNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public abstract class SaliencyFoodNodeBase extends FoodNodeBase {

    protected SaliencyFoodNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }
}
