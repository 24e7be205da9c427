/*
 * Defines the contract that a single-bokeh processing node must meet on top of Node2: paired
 * getters and setters for retouch levels, orientation, face detection and related flags, plus AF
 * region, face info and capture preparation. It also holds three int error codes, a NodeCallback
 * interface for results sent back to the caller, and two parameter holders for setup and capture.
 * reconfigure and setTest are left empty, so a subclass only gets behaviour there if it overrides
 * them. The rest are abstract and must all be implemented, as SingleBokehDummyNode does with fixed
 * results.
 */
package com.samsung.android.camera.core2.node.singleBokeh;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.node.Node2;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.List;
import java.util.Locale;

public abstract class SingleBokehNodeBase extends Node2 {
    /**
     * The error codes are the distinct values 1, 2 and 3.
     */
    public static final int ERROR_CAPTURE = 3;
    public static final int ERROR_NO_FACE = 2;
    public static final int ERROR_UNKNOWN = 1;

    /**
     * Passes only the id and tag to Node2, unlike the overload below, which also forwards
     * hasNativeNode.
     */
    protected SingleBokehNodeBase(int nodeId, CLog.Tag nodeTag) {
        super(nodeId, nodeTag);
    }

    protected SingleBokehNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    public abstract int getBokehFaceRetouchLevel();

    public abstract int getDeviceOrientation();

    public abstract int getEyeEnlargementLevel();

    public abstract int getFaceColorLevel();

    public abstract boolean getFaceDetectionEnable();

    public abstract boolean getLLSProperty();

    public abstract int getPictureSkinSoftenLevel();

    public abstract int getPreviewSkinSoftenLevel();

    public abstract boolean getSaveAsFlipProperty();

    public abstract int getSceneBvProperty();

    public abstract int getSelfieToneMode();

    public abstract boolean getSensorCameraLandscape();

    public abstract int getSkinBrightLevel();

    public abstract int getSlimFaceLevel();

    public abstract int getSpecialEffectType();

    /**
     * captureBokehState is a boxed Integer, so an implementation may receive null and must handle
     * it.
     */
    public abstract void prepareTakePicture(Size outputSize, Integer captureBokehState);

    /**
     * Empty by default, so calling it on a subclass that does not override it leaves the node
     * unchanged.
     */
    public void reconfigure(SingleBokehNodeBase.SingleBokehInitParam singleBokehInitParam) {
    }

    public abstract void setAfRegion(MeteringRectangle[] afRegion, Rect cropRegion, Rect activeArraySize);

    public abstract void setBokehFaceRetouchLevel(int level);

    public abstract void setDeviceOrientation(int orientation);

    public abstract void setEyeEnlargementLevel(int level);

    public abstract void setFaceColorLevel(int level);

    public abstract void setFaceDetectionEnable(boolean enable);

    public abstract void setLLSProperty(boolean enable);

    public abstract void setPictureSkinSoftenLevel(int level);

    public abstract void setPreviewHwFaceInfo(Face[] faces, Rect sensorActiveArraySize, Rect cropRegion);

    public abstract void setPreviewSkinSoftenLevel(int level);

    public abstract void setSaveAsFlipProperty(boolean enable);

    public abstract void setSceneBvProperty(int property);

    public abstract void setSelfieToneMode(int toneMode);

    public abstract void setSensorCameraLandscape(boolean enable);

    public abstract void setSkinBrightLevel(int level);

    public abstract void setSlimFaceLevel(int level);

    public abstract void setSpecialEffectInfo(int mode, int level);

    /**
     * Empty by default; the picture buffer is ignored unless a subclass overrides this.
     */
    public void setTest(ImageBuffer picture) {
    }

    public interface NodeCallback {
        void onError(int errorCode);

        /**
         * landmarkX and landmarkY are two-dimensional int arrays passed in one call.
         */
        void onPreviewLandmark(int[][] landmarkX, int[][] landmarkY);

        /**
         * Receives a list of byte arrays.
         */
        void onSefData(List<byte[]> sefData);

        /**
         * Delivers an int info value together with an array of rectangles.
         */
        void onSingleBokehInfoChanged(int info, Rect[] rects);

        void onSwFaceDetection(Face[] faces);
    }

    /**
     * Holds the inputs for one capture. The constructor stores each argument as given, so arrays
     * such as faces and landmarks are shared with the caller, not copied.
     */
    public static class SingleBokehCaptureParam {
        private Rect focusedRects;
        public ImageInfo.StrideInfo inputStrideInfo;
        private int[][] landmarkX;
        private int[][] landmarkY;
        private Face[] faces;
        public Size pictureSize;
        public ImageInfo.StrideInfo strideInfo;

        /**
         * pictureSize and the two stride infos can be reached through public fields. faces,
         * focusedRects and the landmark arrays are private and can only be set here.
         */
        public SingleBokehCaptureParam(Size pictureSize, ImageInfo.StrideInfo inputStrideInfo, ImageInfo.StrideInfo strideInfo, Face[] faces, Rect focusedRects, int[][] landmarkX, int[][] landmarkY) {
            this.inputStrideInfo = inputStrideInfo;
            this.pictureSize = pictureSize;
            this.strideInfo = strideInfo;
            this.faces = faces;
            this.focusedRects = focusedRects;
            this.landmarkX = landmarkX;
            this.landmarkY = landmarkY;
        }
    }

    /**
     * Holds the sizes, ids and flags used to set up or reconfigure a node.
     */
    public static class SingleBokehInitParam {
        public boolean enableCapture;
        public boolean enablePreview;
        public CamCapability camCapability;
        public Size previewSize;
        /**
         * Stored as a primitive int, although the constructors take an Integer.
         */
        public int sefProcessId;
        public Size depthSize;

        public SingleBokehInitParam(Size previewSize, Size depthSize, Integer sefProcessId, CamCapability camCapability) {
            // The short form turns on both preview and capture by passing true for each flag.
            this(previewSize, depthSize, sefProcessId, camCapability, true, true);
        }

        public SingleBokehInitParam(Size previewSize, Size depthSize, Integer sefProcessId, CamCapability camCapability, boolean enablePreview, boolean enableCapture) {
            this.previewSize = previewSize;
            this.depthSize = depthSize;
            // Unboxing here throws NullPointerException if sefProcessId is null.
            this.sefProcessId = sefProcessId;
            this.camCapability = camCapability;
            this.enablePreview = enablePreview;
            this.enableCapture = enableCapture;
        }

        /**
         * enablePreview and enableCapture are left out. camCapability appears only as its identity
         * hash in hex, so an identity hash of 255 prints as "camCapability(ff)", never as its
         * contents. Locale.UK fixes the number format of %d whatever the device locale.
         */
        public String toString() {
            return String.format(Locale.UK, "%s - previewSize %s, depthSize %s, sefProcessId %d, camCapability(%s)",
                    this.getClass().getSimpleName(), this.previewSize, this.depthSize, this.sefProcessId, Integer.toHexString(System.identityHashCode(this.camCapability)));
        }
    }
}
