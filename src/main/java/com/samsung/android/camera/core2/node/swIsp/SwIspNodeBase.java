/*
 * Supplies the common shape of software ISP nodes on top of Node. Construction forwards id, tag
 * and native flag. Reconfiguration takes a fresh capability holder and does nothing unless a
 * subclass overrides it.
 */
package com.samsung.android.camera.core2.node.swIsp;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class SwIspNodeBase extends Node {

    protected SwIspNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public void reconfigure(SwIspInitParam initParam) {
        //Do Nothing. Sub instance will override.
    }

    public static class SwIspInitParam {

        public CamCapability camCapability;

        public SwIspInitParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Logs the capability's identity hash in hex rather than its contents, so log lines
            // show which capability instance is held.
            return String.format(Locale.UK, "%s - camCapability(%s)",
                    this.getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }

    public interface NodeCallback {

        void onError();
    }
}
