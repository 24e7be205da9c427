/*
 * Shared base for social image enhancement nodes on top of the multi-frame node, with one
 * constructor taking a native-node flag and one taking a maximum input count. Subclasses may
 * override the no-op reconfigure to take a new capability wrapped in SocialImgEnhanceParam.
 * NodeCallback is how a node reports progress and errors, each tagged with the bundle of the frame
 * concerned.
 */
package com.samsung.android.camera.core2.node.socialImgEnhance;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class SocialImgEnhanceNodeBase extends MultiFrameNodeBase {

    protected SocialImgEnhanceNodeBase(int nodeId,
                                       CLog.Tag nodeTag,
                                       boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public SocialImgEnhanceNodeBase(int nodeId,
                                    CLog.Tag nodeTag,
                                    int maxInputCount) {
        super(nodeId, nodeTag, maxInputCount);
    }

    /**
     * No-op by default; only subclasses that hold capability-derived state need to override it.
     */
    public void reconfigure(SocialImgEnhanceParam socialImgEnhanceInitParam) {
    }


    public static class SocialImgEnhanceParam {
        public CamCapability camCapability;

        public SocialImgEnhanceParam(CamCapability camCapability) {
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // Logs only the identity hash of the capability in hex, so log lines can tell
            // capability instances apart without printing their contents.
            return String.format(Locale.UK, "%s - camCapability(%s)", getClass().getSimpleName(),
                    Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }


    /**
     * Both methods receive the ExtraBundle of the frame being reported, so a listener can match
     * events to captures.
     */
    public interface NodeCallback {
        void onProgress(ExtraBundle bundle, int progress);

        void onError(ExtraBundle bundle);
    }
}
