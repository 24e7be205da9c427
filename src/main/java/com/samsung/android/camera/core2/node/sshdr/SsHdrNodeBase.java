package com.samsung.android.camera.core2.node.sshdr;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class SsHdrNodeBase extends MultiFrameNodeBase {

    public SsHdrNodeBase(int nodeId, CLog.Tag nodeTag, int maxInputCount) {
        super(nodeId, nodeTag, maxInputCount);
    }

    protected SsHdrNodeBase(int nodeId, CLog.Tag nodeTag, boolean useNativeNode) {
        super(nodeId, nodeTag, useNativeNode);
    }

    /**
     * Does nothing by default. Subclasses that hold native state override it to pick up the new
     * capability.
     */
    public void reconfigure(SsHdrInitParam sshdrInitParam) {
        // empty
    }

    public static class SsHdrInitParam {
        public CamCapability camCapability;

        public SsHdrInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Logs the capability's identity hash, not its contents, so log lines show which
            // capability instance is in use.
            return String.format(Locale.UK, "%s - camCapability(%s)", this.getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {
        /**
         * Called when progress of native node is changed.
         *
         * @param bundle   bundle which is requested for start SSHDR
         * @param progress progress percent
         */
        void onProgress(ExtraBundle bundle, int progress);

        /**
         * Called when error is occurred while node is running.
         *
         * @param bundle bundle which is requested for start SSHDR
         */
        void onError(ExtraBundle bundle);
    }
}
