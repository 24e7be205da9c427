/*
 * Base for multi-frame nodes of this kind. It holds the init parameters, which are just a camera
 * capability, and the callback type that reports progress steps and errors together with an
 * ExtraBundle. Subclasses pass a node id, a log tag and whether a native node backs them.
 */
package com.samsung.android.camera.core2.node.hifills;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

/**
 * Abstract base class for HiFi LLS nodes
 */

public abstract class HifiLlsNodeBase extends MultiFrameNodeBase {

    protected HifiLlsNodeBase(int nodeId, CLog.Tag tag, boolean hasNativeNode) {
        super(nodeId, tag, hasNativeNode);
    }

    /**
     * Has no effect here, so calling it on a subclass that doesn't override it, such as the dummy
     * node, changes nothing.
     */
    public void reconfigure(HifiLlsInitParam hifiLlsInitParam) {

    }

    public static class HifiLlsInitParam {
        public CamCapability camCapability;

        public HifiLlsInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // The capability appears only as its identity hash in hex.
            return String.format(Locale.UK, "%s - camCapability(%s)", getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public static abstract interface NodeCallback {
        void onProgress(ExtraBundle extra, int step);

        void onError(ExtraBundle extra);

    }
}
