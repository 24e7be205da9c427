package com.samsung.android.camera.core2.node.eventDetection;

import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Shared contract for event detection nodes; results come back asynchronously through NodeCallback
 * rather than as return values.
 */
public abstract class EventDetectionNodeBase extends Node {

    /**
     * hasNativeNode tells Node whether a native counterpart backs this node; the dummy passes
     * false, the v1 node passes true.
     */
    protected EventDetectionNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * EventDetection node callback interface
     */
    public interface NodeCallback {
        /**
         * Called when the asynchronous result of requestEventDetectionResult() has arrived.
         *
         * @param detectedEvent detected event
         */
        void onEventDetectionResult(SlowMotionEvent[] detectedEvent);
    }

    /**
     * Init the Event Detection library.
     */
    public abstract void initEventDetection();

    /**
     * Check the Event Detection library is initialized.
     *
     * @return the Event Detection library is initialized.
     */
    public abstract boolean isEventDetectionInitialized();

    /**
     * Release the Event Detection library.
     */
    public abstract void releaseEventDetection();

    /**
     * Request the event detected data from the callback.
     */
    public abstract void requestEventDetectionResult();
}
