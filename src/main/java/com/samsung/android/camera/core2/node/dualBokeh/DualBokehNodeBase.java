/*
 * Abstract base for dual bokeh nodes on top of MultiFrameNodeBase. Subclasses keep orientation,
 * skin soften, face color and bokeh blur and effect settings behind getter and setter pairs, and
 * receive bokeh state, flip mode, camera id and preview metadata. reconfigure does nothing here.
 */
package com.samsung.android.camera.core2.node.dualBokeh;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.MultiFrameNodeBase;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;
import java.util.Map;

public abstract class DualBokehNodeBase extends MultiFrameNodeBase {

    protected DualBokehNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public void reconfigure(DualBokehInitParam initParam) {
    }

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int deviceOrientation);

    public abstract int getSkinSoftenLevel();

    public abstract void setSkinSoftenLevel(int skinSoftenLevel);

    public abstract int getFaceColorLevel();

    public abstract void setFaceColorLevel(int faceColorLevel);

    public abstract int getBokehBlurLevel();

    public abstract void setBokehBlurLevel(int blurLevel);

    public abstract int getBokehEffectType();

    public abstract void setBokehEffectType(int bokehEffectType);

    public abstract int getBokehEffectLevel();

    public abstract void setBokehEffectLevel(int bokehEffectLevel);

    /**
     * These four setters have no getters, so values set here cannot be read back through this
     * type.
     */
    public abstract void setBokehState(int bokehState);

    public abstract void setFlipMode(int flipMode);

    public abstract void setCameraId(int cameraId);

    public abstract void setPreviewResultMeta(byte[] previewResultMeta);

    public interface NodeCallback {
        /**
         * Reports progress for the picture identified by the bundle.
         */
        void onProgress(ExtraBundle extraBundle, int progress);

        /**
         * Only a code is passed, with no ExtraBundle, so the picture it concerns is not
         * identified.
         */
        void onError(int errorCode);

        /**
         * Hands over the SEF data made while processing, keyed by SEF data type.
         */
        void onSefData(Map<Integer, byte[]> sefData);
    }

    public static class DualBokehInitParam {
        public int sefProcessId;
        public CamCapability camCapability;

        /**
         * Stores the references as given without copying them, and the fields stay public and
         * mutable.
         */
        public DualBokehInitParam(int sefProcessId, CamCapability camCapability) {
            this.sefProcessId = sefProcessId;
            this.camCapability = camCapability;
        }

        @Override
        public String toString() {
            // The capability is shown only by its identity hash in hex, so hash 255 prints ff.
            return String.format(Locale.UK, "%s - sefProcessId(%d), camCapability(%s)", this.getClass().getSimpleName(),
                    sefProcessId, Integer.toHexString(System.identityHashCode(camCapability)));
        }
    }
}
