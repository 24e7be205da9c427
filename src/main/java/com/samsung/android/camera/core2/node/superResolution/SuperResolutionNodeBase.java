/*
 * Declares the shared base for super-resolution nodes, built on MultiFrameNodeBase. It also
 * declares the parameter object that carries a CamCapability into reconfigure, and the callback
 * interface through which subclasses report errors and progress. The base reconfigure does
 * nothing, so nodes that do not override it ignore new parameters.
 */
package com.samsung.android.camera.core2.node.superResolution;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class SuperResolutionNodeBase extends MultiFrameNodeBase {

    protected SuperResolutionNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * Empty by default; a subclass with per-camera state overrides this to take the new capability
     * and reset itself.
     */
    public void reconfigure(SuperResolutionInitParam param) {
    }

    public static class SuperResolutionInitParam {
        public CamCapability camCapability;

        public SuperResolutionInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability's identity hash in hex, not its contents, so logs can tell
            // whether two params share one capability object.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    getClass().getSimpleName(), Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * Both methods receive the ExtraBundle of the frame that caused the event; onProgress also
     * receives the integer value reported by the native engine.
     */
    public interface NodeCallback {
        void onError(ExtraBundle bundle);

        void onProgress(ExtraBundle bundle, int progress);
    }
}
