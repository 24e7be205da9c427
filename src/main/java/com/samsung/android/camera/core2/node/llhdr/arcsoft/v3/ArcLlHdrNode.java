/*
 * Declares a third ArcSoft low-light HDR variant that sends the lens facing at init. It also uses
 * the base's per-frame hook to pass a dynamic shot mode to the native layer. That mode comes from
 * a vendor key on the representing capture result and is sent only when the frame count is one.
 */
package com.samsung.android.camera.core2.node.llhdr.arcsoft.v3;

import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.llhdr.arcsoft.ArcLlHdrNodeBase;
import com.samsung.android.camera.core2.util.CLog;

public class ArcLlHdrNode extends ArcLlHdrNodeBase {
    private static final CLog.Tag ARC_LLHDR_V3_TAG = new CLog.Tag("V3/" + ArcLlHdrNode.class.getSimpleName());

    /**
     * Command 106 takes one Integer, the dynamic shot mode computed below.
     */
    protected static final NativeNode.Command<Void> NATIVE_COMMAND_SET_DYNAMIC_SHOT_MODE = new NativeNode.Command<Void>(106, Integer.class) {};

    public ArcLlHdrNode(LlHdrNodeBase.LlHdrInitParam param, LlHdrNodeBase.NodeCallback nodeCallback) {
        super(1100300, ARC_LLHDR_V3_TAG, param, nodeCallback);
    }

    @Override
    protected void nativeCallCommandInit() {
        nativeCall(NATIVE_COMMAND_INIT, mLensFacing);
    }

    /**
     * Override of the base's hook for variant-specific native calls; for any count other than one
     * it does nothing.
     */
    @Override
    protected void nativeCallSpecificCommand() {
        // The dynamic shot mode is passed only with the first frame
        if (getCurrentCount() == 1) {
            // Reads the dynamic shot hint from the representing capture result and converts it to
            // a mode value with PublicMetadata.getDsMode.
            int dsMode = PublicMetadata.getDsMode(SemCaptureResult.get(mRepresentingCaptureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_HINT));
            nativeCall(NATIVE_COMMAND_SET_DYNAMIC_SHOT_MODE, dsMode);
        }
    }
}
