/*
 * Implements every abstract HumanTrackingNodeBase method without native work. Each override passes
 * its own name to printDummyMethodCallingMessage. The getters return fixed values: -1 for
 * orientation and interval, and 0 for mode config. The setters discard their argument.
 */
package com.samsung.android.camera.core2.node.humanTracking;

import com.samsung.android.camera.core2.util.CLog;

public class HumanTrackingDummyNode extends HumanTrackingNodeBase {
    private static final CLog.Tag HUMANTRACKING_DUMMY_TAG =
            new CLog.Tag(HumanTrackingDummyNode.class.getSimpleName());

    public HumanTrackingDummyNode() {
        // Passes id -1 and hasNativeNode false to Node.
        super(-1, HUMANTRACKING_DUMMY_TAG, false);
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        return -1;
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getModeConfig() {
        printDummyMethodCallingMessage("getModeConfig");
        return 0;
    }

    @Override
    public void setModeConfig(int config) {
        printDummyMethodCallingMessage("setModeConfig");
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        return -1;
    }

    @Override
    public void setInterval(long interval) {
        printDummyMethodCallingMessage("setInterval");
    }
}
