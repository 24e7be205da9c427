/*
 * Placeholder bokeh node with no native node behind it, created with node id -1 and hasNativeNode
 * false. Every setter only logs its own name through printDummyMethodCallingMessage and stores
 * nothing. Every getter logs the same way and returns 0, whatever was set earlier, so a value set
 * here is never read back.
 */
package com.samsung.android.camera.core2.node.dualBokeh;

import com.samsung.android.camera.core2.util.CLog;

/**
 * Dummy {@link DualBokehNodeBase} which has no dual bokeh function.
 * @hide
 */
public class DualBokehDummyNode extends DualBokehNodeBase {
    private static final CLog.Tag DUAL_BOKEH_DUMMY_TAG =
            new CLog.Tag(DualBokehDummyNode.class.getSimpleName());

    public DualBokehDummyNode() {
        super(-1, DUAL_BOKEH_DUMMY_TAG, false);
    }

    @Override
    public int getDeviceOrientation() {
        // Returns 0 no matter what setDeviceOrientation received, because no field holds the
        // value.
        printDummyMethodCallingMessage("getDeviceOrientation");
        return 0;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getSkinSoftenLevel() {
        printDummyMethodCallingMessage("getSkinSoftenLevel");
        return 0;
    }

    @Override
    public void setSkinSoftenLevel(int skinSoftenLevel) {
        printDummyMethodCallingMessage("setSkinSoftenLevel");
    }

    @Override
    public int getFaceColorLevel() {
        printDummyMethodCallingMessage("getFaceColorLevel");
        return 0;
    }

    @Override
    public void setFaceColorLevel(int faceColorLevel) {
        printDummyMethodCallingMessage("setFaceColorLevel");
    }

    @Override
    public int getBokehBlurLevel() {
        printDummyMethodCallingMessage("getBokehBlurLevel");
        return 0;
    }

    @Override
    public void setBokehBlurLevel(int blurLevel) {
        printDummyMethodCallingMessage("setBokehBlurLevel");
    }

    @Override
    public int getBokehEffectType() {
        printDummyMethodCallingMessage("getBokehEffectType");
        return 0;
    }

    @Override
    public void setBokehEffectType(int bokehEffectType) {
        printDummyMethodCallingMessage("setBokehEffectType");
    }

    @Override
    public int getBokehEffectLevel() {
        printDummyMethodCallingMessage("getBokehEffectLevel");
        return 0;
    }

    @Override
    public void setBokehEffectLevel(int bokehEffectLevel) {
        printDummyMethodCallingMessage("setBokehEffectLevel");
    }

    /**
     * Bokeh state has no matching getter in this class; the call is only logged.
     */
    @Override
    public void setBokehState(int bokehState) {
        printDummyMethodCallingMessage("setBokehState");
    }

    @Override
    public void setFlipMode(int flipMode) {
        printDummyMethodCallingMessage("setFlipMode");
    }

    @Override
    public void setCameraId(int cameraId) {
        printDummyMethodCallingMessage("setCameraId");
    }

    /**
     * The byte array is neither read nor kept; only the method name is logged.
     */
    @Override
    public void setPreviewResultMeta(byte[] previewResultMeta) {
        printDummyMethodCallingMessage("setPreviewResultMeta");
    }
}
