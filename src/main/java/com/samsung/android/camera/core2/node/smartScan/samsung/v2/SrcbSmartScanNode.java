/*
 * Smart-scan node that differs from the V1 class of the same name only in three ways: a different
 * fixed identifier, a "V2/" log tag, and an override that turns still-picture processing into a
 * pass-through.
 */
package com.samsung.android.camera.core2.node.smartScan.samsung.v2;

import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase;
import com.samsung.android.camera.core2.node.smartScan.samsung.SrcbSmartScanNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

public class SrcbSmartScanNode extends SrcbSmartScanNodeBase {
    private static final CLog.Tag SRIB_SMARTSCAN_V2_TAG = new CLog.Tag("V2/" + SrcbSmartScanNode.class.getSimpleName());

    public SrcbSmartScanNode(Size previewSize, SmartScanNodeBase.NodeCallback nodeCallback) {
        super(2500200, SRIB_SMARTSCAN_V2_TAG, previewSize, nodeCallback);
    }

    @Override
    public synchronized ImageBuffer processPicture(ImageBuffer imageBuffer, ExtraBundle bundle) {
        CLog.w(SRIB_SMARTSCAN_V2_TAG, "processPicture is not supported.");
        return imageBuffer;
    }
}
