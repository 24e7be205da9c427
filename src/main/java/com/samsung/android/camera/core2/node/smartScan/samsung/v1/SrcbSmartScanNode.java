/*
 * Builds the shared smart-scan node with a fixed identifier and a log tag prefixed with "V1/", and
 * passes the preview size and callback through unchanged; all other behaviour comes from the base
 * class.
 */
package com.samsung.android.camera.core2.node.smartScan.samsung.v1;

import android.util.Size;

import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.node.smartScan.samsung.SrcbSmartScanNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class SrcbSmartScanNode extends SrcbSmartScanNodeBase {
    private static final CLog.Tag SRIB_SMARTSCAN_V1_TAG = new CLog.Tag("V1/" + SrcbSmartScanNode.class.getSimpleName());

    public SrcbSmartScanNode(Size previewSize, SmartScanNodeBase.NodeCallback nodeCallback) {
        super(2500100, SRIB_SMARTSCAN_V1_TAG, previewSize, nodeCallback);
    }
}
