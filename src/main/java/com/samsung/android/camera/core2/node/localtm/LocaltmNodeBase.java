package com.samsung.android.camera.core2.node.localtm;

import android.hardware.camera2.params.Face;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

/**
 * Base for Local TM nodes; the default reconfigure does nothing, so subclasses that cache a
 * capability must override it.
 */
public abstract class LocaltmNodeBase extends Node {

    /**
     * The constructor of LocaltmNodeBase for subclasses
     *
     * @param nodeId        Identification number of the Local TM.
     * @param tag           CLog.Tag for debugging
     * @param hasNativeNode Local TM could have a NativeNode
     * @see Node
     */
    protected LocaltmNodeBase(final int nodeId, CLog.Tag tag, final boolean hasNativeNode) {
        super(nodeId, tag, hasNativeNode);
    }

    /**
     * Node functionality that can modify the LocaltmNode dynamically
     *
     * @param camCapability CamCapability class which contains the extended capability
     */
    public void reconfigure(CamCapability camCapability) {
    }

    /**
     * Used for any Local TM component to inform the core.
     */
    public interface NodeCallback {
        /**
         * Must be called when an error has occurred after the Local TM component is initialized
         *
         * @param error Any error that can occur in a Local TM component
         */
        void onError(int error);
    }

    /**
     * Per-picture input handed to the native Local TM; fields are public so callers can fill them
     * piece by piece.
     */
    public static class LocaltmInitParam {
        public Face[] faces;
        public float zoomRatio;
        public long sceneIndex;
        public int personalPresetIndex;
        public int[] personalizeParams;
        public float gain;
        public float drcRatio;
        public int runType;
        public String cameraType;
        public int ev;
        public int[] specialSceneAe;
        public int colorTemperature;

        public LocaltmInitParam(final Face[] faces, final float zoomRatio, final long sceneIndex,
                                final float gain, final float drcRatio, final int runType,
                                final String cameraType, final int ev, final int[] specialSceneAe,
                                final int personalPresetIndex, final int[] point,
                                final int colorTemperature) {
            this.faces = faces;
            this.zoomRatio = zoomRatio;
            this.sceneIndex = sceneIndex;
            this.gain = gain;
            this.drcRatio = drcRatio;
            this.runType = runType;
            this.cameraType = cameraType;
            this.ev = ev;
            this.specialSceneAe = specialSceneAe;
            this.personalPresetIndex = personalPresetIndex;
            // The point array is stored as personalizeParams; the array is kept by reference.
            this.personalizeParams = point;
            this.colorTemperature = colorTemperature;
        }

        /**
         * Defaults for when capture metadata lacks a value: no faces, zoom 1.0, scene -1 meaning
         * unknown, preset 0. Other fields keep Java zero or null.
         */
        public LocaltmInitParam() {
            this.faces = null;
            this.zoomRatio = 1.0f;
            this.sceneIndex = -1;
            this.personalPresetIndex = 0;
        }
    }
}
