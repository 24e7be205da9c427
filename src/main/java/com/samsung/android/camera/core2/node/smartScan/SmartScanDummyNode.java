/*
 * Placeholder smart-scan node used when no backend is present. It passes id -1 and false for the
 * native-node flag. Every method hands its own name to printDummyMethodCallingMessage and returns
 * a neutral value: null corners, an interval of -1 and no text detected. The setters and
 * enablePreviewScan change nothing.
 */
package com.samsung.android.camera.core2.node.smartScan;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Dummy SmartScanNode
 *
 * SmartScanNode (backend version) should implement {@link SmartScanNodeBase} interface
 */
public class SmartScanDummyNode extends SmartScanNodeBase {
    private static final CLog.Tag SMARTSCAN_DUMMY_TAG = new CLog.Tag(SmartScanDummyNode.class.getSimpleName());

    public SmartScanDummyNode() {
        super(-1, SMARTSCAN_DUMMY_TAG, false);
    }

    @Override
    public float[] getCorners() {
        printDummyMethodCallingMessage("getCorners");

        return null;
    }

    @Override
    public void setCorners(float[] point) {
        printDummyMethodCallingMessage("setCorners");
    }

    @Override
    public void setInterval(long intervalMillis) {
        printDummyMethodCallingMessage("setInterval");
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");

        return -1;
    }

    @Override
    public boolean isTextDetected() {
        printDummyMethodCallingMessage("isTextDetected");

        return false;
    }

    @Override
    public void enablePreviewScan(boolean enable) {
        printDummyMethodCallingMessage("enablePreviewScan");
    }

}
