/*
 * Abstract base for single-in-focus nodes. It forwards the id, tag and native-node flag to Node,
 * declares an error callback, and defines a camera-capability init parameter that subclasses may
 * take through reconfigure.
 */
package com.samsung.android.camera.core2.node.singleInFocus.samsung;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * SingleInFocusNode
 */
public abstract class SingleInFocusNodeBase extends Node {

    protected SingleInFocusNodeBase(int id, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(id, nodeTag, hasNativeNode);
    }

    /**
     * Callback for SingleInFocusNode to deliver internal error
     */
    public interface NodeCallback {
        /**
         * callback for error of this node
         */
        void onError(ExtraBundle extras);
    }

    /**
     * Initialization parameters of SingleInFocusNodeBase
     */
    public static class SingleInFocusInitParam {
        public CamCapability camCapability;

        public SingleInFocusInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Shows the capability by its identity hash in hex, not by its contents, so the log
            // tells which instance was passed. Locale.UK keeps the formatting the same on every
            // device locale.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    this.getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    /**
     * Does nothing by default; a subclass that keeps the capability overrides it.
     */
    public void reconfigure(SingleInFocusInitParam initParam) {
        // Empty implementation
    }
}
