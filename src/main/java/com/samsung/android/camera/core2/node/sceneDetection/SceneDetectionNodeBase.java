package com.samsung.android.camera.core2.node.sceneDetection;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageInfo;

/**
 * SceneDetection is one of Node implementations of Camera2 API, which detects recognition and returns scene category
 * via {@link SceneDetectionNodeBase.NodeCallback}.
 */
public abstract class SceneDetectionNodeBase extends Node {
    /**
     * Mode values picked by the switch in subclass initialization; any other value, including OFF,
     * creates no detector.
     */
    public static final int SCENE_DETECTION_MODE_OFF = 0;
    public static final int SCENE_DETECTION_MODE_NORMAL = 1;
    public static final int SCENE_DETECTION_MODE_LITE = 2;
    public static final int SCENE_DETECTION_MODE_FUSION = 3;

    /**
     * Time in milliseconds; a subclass replaces it with the detector's idle time whenever that
     * idle time is above zero.
     */
    protected final static long DEFAULT_ANALYZING_BREAK_TIME = 1500; // default: 1.5s
    protected final static long DEFAULT_INTERVAL_TIME = 0;


    protected SceneDetectionNodeBase(int nodeId, CLog.Tag nodeTag, boolean useNativeNode) {
        super(nodeId, nodeTag, useNativeNode);
    }

    /**
     * SceneDetectionParam class is using in SceneDetection classifier apis as param.
     */
    public static class SceneDetectionParam {
        public Size imageSize; // buffer size
        public ImageInfo.StrideInfo strideInfo; // buffer stride info
        public int imageOrientation;
        public Face[] faces; // Call-back Face information
        public Rect activeArraySize; // Sensor Active Array Size
        public Rect cropRegion; // Crop region

        public int autoMode;
        public float lensFocusDistance;
        public int brightnessValue;
        public int aweBv;

        /**
         * Reference fields are stored as given, so later changes to the passed objects show
         * through. A null boxed number becomes 0 here.
         */
        public SceneDetectionParam(Size imageSize, ImageInfo.StrideInfo strideInfo, int imageOrientation, Face[] faces, Rect activeArraySize,
                                   Rect cropRegion, Integer autoMode, Float lensFocusDistance, Integer brightnessValue, Integer aweBv) {
            this.imageSize = imageSize;
            this.strideInfo = strideInfo;
            this.imageOrientation = imageOrientation;
            this.faces = faces;
            this.activeArraySize = activeArraySize;
            this.cropRegion = cropRegion;

            this.autoMode = (autoMode != null) ? autoMode : 0;
            this.lensFocusDistance = (lensFocusDistance != null) ? lensFocusDistance : 0.0f;
            this.brightnessValue = (brightnessValue != null) ? brightnessValue : 0;
            this.aweBv = (aweBv != null) ? aweBv : 0;
        }
    }

    public static class SceneDetectionInitParam {
        public Size previewSize;
        public Rect activeArraySize;
        public Integer lensFacing;
        public Integer sensorOrientation;
        public Context context;

        /**
         * Fields are stored as given; a subclass that unboxes lensFacing or sensorOrientation
         * throws NullPointerException if either is null.
         */
        public SceneDetectionInitParam(Size previewSize, Rect activeArraySize, Integer lensFacing, Integer sensorOrientation, Context context) {
            this.previewSize = previewSize;
            this.activeArraySize = activeArraySize;
            this.lensFacing = lensFacing;
            this.sensorOrientation = sensorOrientation;
            this.context = context;
        }
    }

    /**
     * Interface definition of a callback to be invoked when the event from SceneDetection Node has triggered.
     */
    public interface NodeCallback {
        /**
         * Invoked SceneDetection
         *
         * @param categoryId  category Id
         * @param detectorResult  detectorResult array.
         */
        void onDetectScene(int categoryId, long[] detectorResult);
    }

    /**
     * Retrieves the device orientation value
     * @return the device orientation value
     */
    public abstract int getDeviceOrientation();

    /**
     * Sets the device orientation value
     * @param deviceOrientation the device orientation value
     */
    public abstract void setDeviceOrientation(int deviceOrientation);

    /**
     * Retrieves the scene detection mode
     * @return the current scene detection mode
     */
    public abstract int getSceneDetectMode();

    /**
     * Retrieves the supported scene categories
     * @return the values of the supported scene categories
     */
    public abstract int[] getSupportedSceneMode();

    /**
     * Sets the scene detection mode
     */
    public abstract void setSceneDetectMode(int enable);

    /**
     * Passes the latest repeating capture result to the node.
     */
    public abstract void onRepeatingCaptureResult(CaptureResult result, boolean isBackgroundPreviewRequest);
}
