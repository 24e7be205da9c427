/*
 * Declares a second ArcSoft low-light HDR variant whose native init also carries a processing-time
 * limit. The limit is read from a floating-feature config value, and the init command sends it
 * with the lens facing.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft.v2;

import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.llhdr.arcsoft.ArcLlHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;

public class ArcLlHdrNode extends ArcLlHdrNodeBase {
    private static final CLog.Tag ARC_LLHDR_V2_TAG = new CLog.Tag("V2/" + ArcLlHdrNode.class.getSimpleName());

    // Init takes the lens facing and the maximum processing time
    private static final NativeNode.Command<Void> NATIVE_COMMAND_INIT = new NativeNode.Command<Void>(100, Integer.class, Integer.class) {};

    /**
     * Read once per instance, when the object is built, from the device's floating-feature table
     * under the LLHDR processing-timeout key.
     */
    private int mMaxProcessingTime = FloatingFeatureUtils.getFeatureInt("SEC_FLOATING_FEATURE_CAMERA_CONFIG_LLHDR_PROCESSING_TIMEOUT");

    public ArcLlHdrNode(LlHdrNodeBase.LlHdrInitParam param, LlHdrNodeBase.NodeCallback nodeCallback) {
        super(1100200, ARC_LLHDR_V2_TAG, param, nodeCallback);
    }

    @Override
    protected void nativeCallCommandInit() {
        // The argument order, lens facing then time limit, must match the two Integer types
        // declared on the command.
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing, mMaxProcessingTime);
    }
}
