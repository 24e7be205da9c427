/*
 * Shared base for high-res nodes on top of the multi-frame node base. It offers two ways to build
 * the base node, either with a native-node flag or with a max input count. It also holds a
 * reconfigure hook that does nothing unless a subclass overrides it, a callback for progress and
 * errors, and the init parameter that carries a camera capability.
 */
package com.samsung.android.camera.core2.node.highRes;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class HighResNodeBase extends MultiFrameNodeBase {

    protected HighResNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public HighResNodeBase(int nodeId, CLog.Tag nodeTag, int maxInputCount) {
        super(nodeId, nodeTag, maxInputCount);
    }

    /**
     * Empty by default, so nodes that do not override it ignore new capabilities.
     */
    public void reconfigure(HighResInitParam highResInitParam) {
    }

    public interface NodeCallback {

        void onProgress(ExtraBundle bundle, int progress);

        void onError(ExtraBundle bundle);
    }

    public static class HighResInitParam {
        public CamCapability camCapability;

        public HighResInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability's identity hash, not its contents, so the string only shows
            // which instance is held.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
