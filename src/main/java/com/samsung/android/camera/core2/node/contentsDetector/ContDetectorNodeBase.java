package com.samsung.android.camera.core2.node.contentsDetector;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Base node class for contents detector.
 * @hide
 */
public abstract class ContDetectorNodeBase extends Node {

    /**
     * The hasNativeNode flag tells Node whether commands such as nativeCall have a native
     * counterpart.
     */
    protected ContDetectorNodeBase(int nodeId, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeId, tag, hasNativeNode);
    }

    /**
     * Default keeps the old capability; subclasses that cache a CamCapability override this to
     * take the new one.
     */
    public void reconfigure(CamCapability camCapability) {
        // do nothing
    }

    /**
     * Interface for notifying errors.
     */
    public interface NodeCallback {
        /**
         * Called when error occurs
         * @param err error code
         */
        void onError(int err);
    }
}
