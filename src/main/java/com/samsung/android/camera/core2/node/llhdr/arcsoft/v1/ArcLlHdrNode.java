/*
 * Declares the first ArcSoft low-light HDR node variant on top of the shared ArcSoft base, giving
 * it a "V1/"-prefixed log tag and an init step that sends the native layer only the lens facing.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft.v1;

import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.llhdr.arcsoft.ArcLlHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcLlHdrNode extends ArcLlHdrNodeBase {
    private static final CLog.Tag ARC_LLHDR_V1_TAG = new CLog.Tag("V1/" + ArcLlHdrNode.class.getSimpleName());

    public ArcLlHdrNode(LlHdrNodeBase.LlHdrInitParam param, LlHdrNodeBase.NodeCallback nodeCallback) {
        // Passes a fixed numeric value, this variant's log tag, and the caller's init parameters
        // and callback straight to the shared base constructor.
        super(1100100, ARC_LLHDR_V1_TAG, param, nodeCallback);
    }

    @Override
    protected void nativeCallCommandInit() {
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }
}
