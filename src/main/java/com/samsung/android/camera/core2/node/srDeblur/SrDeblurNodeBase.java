/*
 * Defines the shared base for the SR deblur nodes: a listener type for error codes, a parameter
 * holder that the concrete nodes fill from capture metadata and hand to their native command, and
 * a do-nothing reconfigure hook. The native-backed nodes in this package override reconfigure to
 * swap their stored capability, and the dummy node passes -1 with no native node. The constructor
 * only forwards id, log tag and the native flag to Node. The holder's toString prints array
 * contents so that one log line shows every value sent to native code.
 */
package com.samsung.android.camera.core2.node.srDeblur;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Arrays;

/**
 * Base class of the sr deblur nodes.
 *
 */
public abstract class SrDeblurNodeBase extends Node {

    /**
     * Single-method listener for reporting an integer error code.
     */
    public interface NodeCallback {
        void onError(int errorCode);
    }
    /**
     * Info of parameters for SrDeblur operations
     */
    public static class SrDeblurInitParam {
        /**
         * Dimensions of the picture being processed; the no-argument constructor leaves this null
         * until a node assigns it.
         */
        public Size pictureSize;
        /**
         * Face boxes as stored by the nodes, after they have mapped each face's bounds into the
         * picture's coordinates.
         */
        public Face[] faces;
        /**
         * Zoom ratio taken from the capture result, or derived from the active array width and the
         * crop region width; it stays 0 when neither is available.
         */
        public float zoomRatio;
        public int runType;
        public int dsExtraInfo;
        public String cameraType;
        public int[] specialSceneAe;
        public int personalPresetIndex;
        public int[] personalizeParams;
        /**
         * Sensor sensitivity; the full constructor does not take it, so it keeps its default of 0
         * unless assigned directly, as the shown nodes do.
         */
        public int iso;
        /**
         * The first AF region's rectangle, or null when the result has no AF regions.
         */
        public Rect focusRegion;
        public int lensFacing;
        public float drcRatio;
        public float bv;
        public int sceneInfo;
        public int colorTemperature;
        public float ev;
        /**
         * The crop region of the capture; v2 stores an empty Rect(0, 0, 0, 0) instead of null when
         * none is reported.
         */
        public Rect zoomRegion;
        /**
         * Gyro state reported by the sensor; v2 uses -1 when the key is missing, so that case
         * stays distinct from a reported 0.
         */
        public int sensorGyroState;

        /**
         * Constructor to set parameters during initialization
         *
         */
        public SrDeblurInitParam() {
            // Only the two object fields are set here; every other field keeps its Java default
            // (0, 0.0f or null) until the node assigns it field by field.
            pictureSize = null;
            faces = null;
        }

        /**
         * Constructor to set parameters during initialization
         *
         * @param pictureSize  Size of the output
         * @param faces        Faces are defined as a rectangle
         * @param zoomRatio    Cur zoom ratio
         * @param runType      Run type
         * @param dsExtraInfo  The logging data from Dynamic shot
         * @param cameraType   CameraId String
         * @param personalizeParams     3A extra info
         * @param specialSceneAe Special scene AE information
         */
        public SrDeblurInitParam(Size pictureSize, Face[] faces, float zoomRatio,
                                 int runType, int dsExtraInfo, String cameraType, int[] specialSceneAe, int personalPresetIndex,
                                 int personalizeParams[], Rect focusRegion, int lensFacing, float drcRatio, float bv, int sceneInfo, int colorTemperature, float ev, Rect zoomRegion, int sensorGyroState) {
            // References are stored as given, so arrays and Rects stay shared with the caller and
            // later changes to them show up in this parameter.
            this.pictureSize = pictureSize;
            this.faces = faces;
            this.focusRegion = focusRegion;
            this.runType = runType;
            this.dsExtraInfo = dsExtraInfo;
            this.cameraType = cameraType;
            this.specialSceneAe = specialSceneAe;
            this.personalPresetIndex = personalPresetIndex;
            this.personalizeParams = personalizeParams;
            this.zoomRatio = zoomRatio;
            this.lensFacing = lensFacing;
            this.drcRatio = drcRatio;
            this.bv = bv;
            this.sceneInfo = sceneInfo;
            this.colorTemperature = colorTemperature;
            this.ev = ev;
            this.zoomRegion = zoomRegion;
            this.sensorGyroState = sensorGyroState;
        }

        @Override
        public String toString() {
            // Arrays.toString prints element values, or "null" for a missing array, so logs show
            // the actual face boxes, AE data and 3A values.
            return "SrDeblurInitParam{" +
                    "pictureSize=" + pictureSize +
                    ", faces=" + Arrays.toString(faces) +
                    ", zoomRatio=" + zoomRatio +
                    ", runType=" + runType +
                    ", dsExtraInfo=" + dsExtraInfo +
                    ", cameraType='" + cameraType + '\'' +
                    ", specialSceneAe=" + Arrays.toString(specialSceneAe) +
                    ", personalPresetIndex=" + personalPresetIndex +
                    ", personalizeParams=" + Arrays.toString(personalizeParams) +
                    ", iso=" + iso +
                    ", focusRegion=" + focusRegion +
                    ", lensFacing=" + lensFacing +
                    ", drcRatio=" + drcRatio +
                    ", bv=" + bv +
                    ", sceneInfo=" + sceneInfo +
                    ", colorTemperature=" + colorTemperature +
                    ", ev=" + ev +
                    ", zoomRegion=" + zoomRegion +
                    ", sensorGyroState=" + sensorGyroState +
                    '}';
        }
    }

    /**
     * No-op by default; the native nodes override it to replace the capability they fall back on.
     */
    public void reconfigure(CamCapability camCapability) {
    }

    /**
     * Constructor which takes care of super class initialization.
     */
    protected SrDeblurNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        // Forwards the node id, the log tag and whether a native node backs this one.
        super(nodeId, nodeTag, hasNativeNode);
    }
}
