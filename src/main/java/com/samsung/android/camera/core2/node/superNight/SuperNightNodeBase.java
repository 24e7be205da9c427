/*
 * Abstract base for multi-frame super night nodes. It adds a reconfigure hook that does nothing
 * unless overridden, a callback for progress and errors that each carry an ExtraBundle, and an
 * init parameter that wraps the camera capability.
 */
package com.samsung.android.camera.core2.node.superNight;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class SuperNightNodeBase extends MultiFrameNodeBase {

    protected SuperNightNodeBase(int nodeId, CLog.Tag nodeTag, boolean useNativeNode) {
        super(nodeId, nodeTag, useNativeNode);
    }

    /**
     * Subclasses that support new parameters override this; the base ignores them.
     */
    public void reconfigure(SuperNightInitParam initParam) {
    }

    public interface NodeCallback {
        void onProgress(ExtraBundle extraBundle, int progress);

        void onError(ExtraBundle extraBundle);
    }

    public static class SuperNightInitParam {
        public CamCapability camCapability;

        public SuperNightInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Prints the capability as an identity hash in hex, not its contents, so two lines
            // match only for the same instance.
            return String.format(Locale.UK, "%s - camCapability(%s)", this.getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
