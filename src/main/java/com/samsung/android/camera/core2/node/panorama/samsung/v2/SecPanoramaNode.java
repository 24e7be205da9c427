/*
 * Declares the V2 Samsung panorama node, which supplies only a V2-prefixed log tag and its own
 * identifier value to SecPanoramaNodeBase and leaves all panorama behavior to that base class.
 */
package com.samsung.android.camera.core2.node.panorama.samsung.v2;

import com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase;
import com.samsung.android.camera.core2.node.panorama.samsung.SecPanoramaNodeBase;
import com.samsung.android.camera.core2.util.CLog;

/**
 * PanoramaNode V2 implement
 */
public class SecPanoramaNode extends SecPanoramaNodeBase {
    /**
     * Prefixed with V2/ so log output can be told apart from the V1 node, which has the same
     * simple class name.
     */
    private static final CLog.Tag SEC_PANORAMA_V2_TAG = new CLog.Tag("V2/" + SecPanoramaNode.class.getSimpleName());

    /**
     * Constructor
     * @param initParam {@link com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase.PanoramaInitParam} object
     * @param callback {@link com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase.NodeCallback} object
     */
    public SecPanoramaNode(PanoramaNodeBase.PanoramaInitParam initParam, PanoramaNodeBase.NodeCallback callback) {
        // Passes 1200_200 where the V1 node passes 1200_100, so this value is what separates the
        // two; initParam and callback go straight to the base.
        super(1200_200, SEC_PANORAMA_V2_TAG, initParam, callback);
    }
}
