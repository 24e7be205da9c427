package com.samsung.android.camera.core2.node.smartScan;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * SmartScanNode (backend version) should implement this interface
 *
 * @see com.samsung.android.camera.core2.node.smartScan.SmartScanDummyNode
 */
public abstract class SmartScanNodeBase extends Node {

    protected SmartScanNodeBase(int id, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(id, nodeTag, hasNativeNode);
    }

    /**
     * Callback for SmartScanNode to deliver result
     */
    public interface NodeCallback {
        /**
         * callback for result of this node
         *
         * @param isTextDetected whether text detected or not
         * @param corners        corner points
         */
        void onSmartScanResult(boolean isTextDetected, float[] corners);
    }

    /**
     * get detected corners
     *
     * @return 4 corners
     */
    public abstract float[] getCorners();

    /**
     * set pre detected corners
     *
     * @param point 4 corners
     */
    public abstract void setCorners(float[] point);

    /**
     * set scan interval
     *
     * @param intervalMillis interval in milliseconds
     */
    public abstract void setInterval(long intervalMillis);

    /**
     * get scan interval
     *
     * @return interval in milliseconds
     */
    public abstract long getInterval();

    /**
     * is text detected?
     *
     * @return true - text detected
     */
    public abstract boolean isTextDetected();

    /**
     * enable or disable preview scan
     *
     * @param enable true to enable preview scan
     */
    public abstract void enablePreviewScan(boolean enable);

}
