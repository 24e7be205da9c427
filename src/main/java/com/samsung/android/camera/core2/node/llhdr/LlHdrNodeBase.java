/*
 * Shared base for low-light HDR nodes, built on the multi-frame node. It offers both base
 * constructor forms (native flag or max input count), a reconfigure hook, a callback interface for
 * progress and errors, and an init parameter that carries the camera capability.
 */
package com.samsung.android.camera.core2.node.llhdr;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class LlHdrNodeBase extends MultiFrameNodeBase {

    protected LlHdrNodeBase(int id, CLog.Tag tag, boolean hasNative) {
        super(id, tag, hasNative);
    }

    public LlHdrNodeBase(int id, CLog.Tag tag, int maxInputCount) {
        super(id, tag, maxInputCount);
    }

    /**
     * Does nothing here; ArcLlHdrNodeBase overrides it to apply a new capability.
     */
    public void reconfigure(LlHdrInitParam llhdrInitParam) {

    }

    public interface NodeCallback {
        void onProgress(ExtraBundle extra, int percent);

        void onError(ExtraBundle extra);
    }

    public static class LlHdrInitParam {
        public CamCapability camCapability;

        public LlHdrInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability's identity hash, not its contents, so params can be told apart
            // by object in logs.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
