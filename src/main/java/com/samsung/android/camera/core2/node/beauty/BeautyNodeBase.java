/*
 * Defines the abstract contract for beauty nodes in the camera node graph, built on Node2. It
 * consists of paired get/set methods for preview and picture beauty switches, face retouch and
 * reshape levels, relighting, orientation and sensor properties. A concrete node is constructed
 * with an id and a tag, optionally told whether it has a native node, and may be reconfigured with
 * a BeautyInitParam. That parameter bundles preview size, capability, video flag and shooting
 * mode. Results go back to the owner through NodeCallback.
 */
package com.samsung.android.camera.core2.node.beauty;

import android.graphics.Point;
import android.hardware.camera2.params.Face;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.node.Node2;
import com.samsung.android.camera.core2.util.CLog;

import java.util.Locale;

public abstract class BeautyNodeBase extends Node2 {

    /**
     * Mutable holder passed to reconfigure; its fields are public and can be changed after
     * construction.
     */
    public static class BeautyInitParam {
        public Size previewSize;
        public boolean videoMode;
        public int shootingMode;
        public CamCapability camCapability;

        /**
         * All shorter constructors delegate here, filling videoMode with false and shootingMode
         * with 0 when omitted.
         */
        public BeautyInitParam(Size previewSize, CamCapability camCapability, boolean videoMode, int shootingMode) {
            this.previewSize = previewSize;
            this.camCapability = camCapability;
            this.videoMode = videoMode;
            this.shootingMode = shootingMode;
        }

        /**
         * Both defaults apply: videoMode false and shootingMode 0.
         */
        public BeautyInitParam(Size previewSize, CamCapability camCapability) {
            this(previewSize, camCapability, false, 0);
        }

        /**
         * The int third argument picks this overload; a boolean literal would select the videoMode
         * overload below instead.
         */
        public BeautyInitParam(Size previewSize, CamCapability camCapability, int shootingMode) {
            this(previewSize, camCapability, false, shootingMode);
        }

        public BeautyInitParam(Size previewSize, CamCapability camCapability, boolean videoMode) {
            this(previewSize, camCapability, videoMode, 0);
        }

        /**
         * Prints camCapability as its hex identity hash rather than its own toString, which is
         * enough to tell instances apart in logs; videoMode is not included. Locale.UK pins the
         * number formatting of %d regardless of the device locale.
         */
        @Override
        public String toString() {
            return String.format(Locale.UK, "%s - previewSize %s, camCapability(%s), shootingMode %d",
                    this.getClass().getSimpleName(), previewSize,
                    Integer.toHexString(System.identityHashCode(camCapability)), shootingMode);
        }
    }

    /**
     * Implemented by the node's owner to receive errors, preview processing results, relight
     * transform data and software face detection results.
     */
    public interface NodeCallback {
        /**
         * A code defined next to the int result parameter of onPreviewProcessResult.
         */
        int PREVIEW_RESULT_BRIGHTEN = 1;

        void onError();

        void onPreviewProcessResult(int result, Object data);

        void onRelightData(RelightTransformData[] previewRelightTransformData);

        void onSwFaceDetection(Face[] swFaces);
    }

    /**
     * Leaves hasNativeNode unspecified, so Node2's two-argument constructor decides it.
     */
    protected BeautyNodeBase(int nodeId, CLog.Tag nodeTag) {
        super(nodeId, nodeTag);
    }

    /**
     * Lets a subclass state explicitly whether it has a native node; BeautyDummyNode passes false
     * here.
     */
    protected BeautyNodeBase(int nodeId, CLog.Tag nodeTag, boolean hasNativeNode) {
        super(nodeId, nodeTag, hasNativeNode);
    }

    /**
     * The default does nothing, so subclasses that cannot change configuration need not override
     * it.
     */
    public void reconfigure(BeautyInitParam param) { }

    public abstract boolean getPreviewBeautyEnable();

    public abstract void setPreviewBeautyEnable(boolean enable);

    public abstract boolean isBeautyLevelApplied();

    /**
     * Together with needPreviewBeauty, lets callers ask whether beauty processing is required for
     * still pictures and for preview separately.
     */
    public abstract boolean needPictureBeauty();

    public abstract boolean needPreviewBeauty();

    public abstract int getDeviceOrientation();

    public abstract void setDeviceOrientation(int orientation);

    public abstract int getSceneBvProperty();

    public abstract void setSceneBvProperty(int value);

    public abstract boolean getSaveAsFlipProperty();

    public abstract void setSaveAsFlipProperty(boolean value);

    public abstract int getProlightingType();

    public abstract void setProlightingType(int type);

    public abstract int getSelfieToneMode();

    public abstract void setSelfieToneMode(int mode);

    public abstract int getSkinBrightLevel();

    public abstract void setSkinBrightLevel(int level);

    // Relight control via BeautyNodeBase
    public abstract boolean getRelightEnabled();

    public abstract void setRelightEnabled(boolean isEnabled);

    public abstract int getRelightLevel();

    public abstract void setRelightLevel(int level);

    /**
     * Implementations may return null; BeautyDummyNode does.
     */
    public abstract Point getRelightDirection();

    public abstract void setRelightDirection(Point point);

    public abstract boolean getFaceDetectionEnable();

    public abstract void setFaceDetectionEnable(boolean enable);

    public abstract void setIsoProperty(int value);

    public abstract int getIsoProperty();


    public abstract boolean getBeautyBypass();

    public abstract void setBeautyBypass(boolean isEnabled);

    public abstract int getBeautyFaceRetouchLevel();

    public abstract void setBeautyFaceRetouchLevel(int level);

    public abstract int getBeautySmoothnessLevel();

    public abstract void setBeautySmoothnessLevel(int level);

    public abstract int getFaceColorLevel();

    public abstract void setFaceColorLevel(int level);

    public abstract int getEyeEnlargementLevel();

    public abstract void setEyeEnlargementLevel(int level);

    public abstract int getSlimFaceLevel();

    public abstract void setSlimFaceLevel(int level);

    public abstract int getReshapeCheekLevel();

    public abstract void setReshapeCheekLevel(int level);

    public abstract int getReshapeChinLevel();

    public abstract void setReshapeChinLevel(int level);

    public abstract int getReshapeEyeLevel();

    public abstract void setReshapeEyeLevel(int level);

    public abstract int getReshapeLipLevel();

    public abstract void setReshapeLipLevel(int level);

    public abstract int getReshapeNoseLevel();

    public abstract void setReshapeNoseLevel(int level);

    /**
     * Unlike most switches here, this one is typed int rather than boolean.
     */
    public abstract int getReshapeAutoSupport();

    public abstract void setReshapeAutoSupport(int enable);

    public abstract boolean getBeautyStrEnable();

    public abstract void setBeautyStrEnable(boolean enable);

    public abstract boolean getSmartBeautyEnable();

    public abstract void setSmartBeautyEnable(boolean enable);

    public abstract int getSmartBeautyLevel();

    public abstract void setSmartBeautyLevel(int level);

    public abstract boolean getLLSProperty();

    public abstract void setLLSProperty(boolean value);

    public abstract boolean getBeautyEffectIgnore();

    public abstract void setBeautyEffectIgnore(boolean ignore);

}
