/*
 * Shared base for ultra-wide lens distortion nodes. It forwards id, log tag and native flag to
 * Node, and adds an overridable reconfigure hook, a parameter holder for processing and an error
 * callback type.
 */
package com.samsung.android.camera.core2.node.ultraLensDistortion;

import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageInfo;

public abstract class UltraLensDistortionNodeBase extends Node {
    protected UltraLensDistortionNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * Does nothing by default; a subclass that caches a CamCapability overrides this to swap in
     * the new one.
     */
    public void reconfigure(CamCapability camCapability) {
    }

    /**
     * Can be filled field by field or all at once; with the empty constructor the sizes stay null
     * and zoomRatio is 0.
     */
    public static class UltraLensDistortionParam {
        public Size pictureSize = null;
        public ImageInfo.StrideInfo strideInfo = null;
        public float zoomRatio;

        public UltraLensDistortionParam() {
        }

        public UltraLensDistortionParam(Size pictureSize, ImageInfo.StrideInfo strideInfo, float zoomRatio) {
            this.pictureSize = pictureSize;
            this.strideInfo = strideInfo;
            this.zoomRatio = zoomRatio;
        }
    }

    /**
     * You can get error callback and data via this listener.
     */
    public interface NodeCallback {
        /** Receive node level errors. */
        void onError(int error);
    }
}
