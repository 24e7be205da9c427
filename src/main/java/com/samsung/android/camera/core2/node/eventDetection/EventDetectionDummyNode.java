package com.samsung.android.camera.core2.node.eventDetection;

import com.samsung.android.camera.core2.util.CLog;

public class EventDetectionDummyNode extends EventDetectionNodeBase {
    private static final CLog.Tag EVENTDETECTION_DUMMY_TAG = new CLog.Tag(EventDetectionDummyNode.class
            .getSimpleName());

    public EventDetectionDummyNode() {
        // Passes -1 as the node id and false for hasNativeNode, so no native command is ever
        // issued by this node.
        super(-1, EVENTDETECTION_DUMMY_TAG, false);
    }

    @Override
    public void initEventDetection() {
        printDummyMethodCallingMessage("initEventDetection");
    }

    @Override
    public boolean isEventDetectionInitialized() {
        printDummyMethodCallingMessage("isEventDetectionInitialized");
        // Returning false tells callers that detection never became available.
        return false;
    }

    @Override
    public void releaseEventDetection() {
        printDummyMethodCallingMessage("releaseEventDetection");
    }

    @Override
    public void requestEventDetectionResult() {
        printDummyMethodCallingMessage("requestEventDetectionResult");
    }
}
