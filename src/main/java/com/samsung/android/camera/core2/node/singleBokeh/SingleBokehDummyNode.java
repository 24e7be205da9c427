/*
 * Provides a single-bokeh node with every abstract operation of SingleBokehNodeBase filled in and
 * no real processing behind it. Each setter only passes its own method name to
 * printDummyMethodCallingMessage and discards its arguments. Each getter does the same and then
 * returns a fixed value: -1 for int levels and modes, false for boolean flags. No fields are kept,
 * so a value given to a setter is never seen again by the matching getter.
 */
package com.samsung.android.camera.core2.node.singleBokeh;

import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import com.samsung.android.camera.core2.util.CLog;

public class SingleBokehDummyNode extends SingleBokehNodeBase {
    /**
     * The tag text is "V1/" followed by the simple class name, giving "V1/SingleBokehDummyNode".
     */
    private static final CLog.Tag SINGLE_BOKEH_DUMMY_TAG = new CLog.Tag("V1/" + SingleBokehDummyNode.class.getSimpleName());

    public SingleBokehDummyNode() {
        // Uses the three-argument base constructor with -1 as the node id and false for
        // hasNativeNode.
        super(-1, SINGLE_BOKEH_DUMMY_TAG, false);
    }

    public int getBokehFaceRetouchLevel() {
        printDummyMethodCallingMessage("getBokehFaceRetouchLevel");
        // Fixed result; the level passed to setBokehFaceRetouchLevel has no effect on it.
        return -1;
    }

    public void setBokehFaceRetouchLevel(int level) {
        // The level argument is ignored; nothing is stored.
        printDummyMethodCallingMessage("setBokehFaceRetouchLevel");
    }

    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        // Always -1, whatever orientation was set before.
        return -1;
    }

    public void setDeviceOrientation(int orientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    public int getEyeEnlargementLevel() {
        printDummyMethodCallingMessage("getEyeEnlargementLevel");
        return -1;
    }

    public void setEyeEnlargementLevel(int level) {
        printDummyMethodCallingMessage("setEyeEnlargementLevel");
    }

    public int getFaceColorLevel() {
        printDummyMethodCallingMessage("getFaceColorLevel");
        return -1;
    }

    public void setFaceColorLevel(int level) {
        printDummyMethodCallingMessage("setFaceColorLevel");
    }

    public boolean getFaceDetectionEnable() {
        printDummyMethodCallingMessage("getFaceDetectionEnable");
        // Always false, even after setFaceDetectionEnable(true).
        return false;
    }

    public void setFaceDetectionEnable(boolean enable) {
        printDummyMethodCallingMessage("setFaceDetectionEnable");
    }

    public boolean getLLSProperty() {
        printDummyMethodCallingMessage("getLLSProperty");
        return false;
    }

    public void setLLSProperty(boolean enable) {
        printDummyMethodCallingMessage("setLLSProperty");
    }

    public void setAfRegion(MeteringRectangle[] afRegion, Rect cropRegion, Rect activeArraySize) {
        // None of the three arrays or rectangles is read, so null arguments are accepted here.
        printDummyMethodCallingMessage("setAfRegion");
    }

    public int getSceneBvProperty() {
        printDummyMethodCallingMessage("getSceneBvProperty");
        return -1;
    }

    public void setSceneBvProperty(int property) {
        printDummyMethodCallingMessage("setSceneBvProperty");
    }

    public int getPictureSkinSoftenLevel() {
        printDummyMethodCallingMessage("getPictureSkinSoftenLevel");
        return -1;
    }

    public void setPictureSkinSoftenLevel(int level) {
        printDummyMethodCallingMessage("setPictureSkinSoftenLevel");
    }

    public int getPreviewSkinSoftenLevel() {
        printDummyMethodCallingMessage("getPreviewSkinSoftenLevel");
        return -1;
    }

    public void setPreviewSkinSoftenLevel(int level) {
        printDummyMethodCallingMessage("setPreviewSkinSoftenLevel");
    }

    public void setSpecialEffectInfo(int mode, int level) {
        // Both mode and level are dropped, so getSpecialEffectType does not reflect them.
        printDummyMethodCallingMessage("setSpecialEffectInfo");
    }

    public int getSpecialEffectType() {
        // Returns 0 rather than -1, and unlike the other getters it makes no
        // printDummyMethodCallingMessage call.
        return 0;
    }

    public int getSkinBrightLevel() {
        printDummyMethodCallingMessage("getSkinBrightLevel");
        return -1;
    }

    public void setSkinBrightLevel(int level) {
        printDummyMethodCallingMessage("setSkinBrightLevel");
    }

    public int getSlimFaceLevel() {
        printDummyMethodCallingMessage("getSlimFaceLevel");
        return -1;
    }

    public void setSlimFaceLevel(int level) {
        printDummyMethodCallingMessage("setSlimFaceLevel");
    }

    public int getSelfieToneMode() {
        printDummyMethodCallingMessage("getSelfieToneMode");
        return -1;
    }

    public void setSelfieToneMode(int toneMode) {
        printDummyMethodCallingMessage("setSelfieToneMode");
    }

    public boolean getSensorCameraLandscape() {
        printDummyMethodCallingMessage("getSensorCameraLandscape");
        return false;
    }

    public void setSensorCameraLandscape(boolean enable) {
        printDummyMethodCallingMessage("setSensorCameraLandscape");
    }

    public boolean getSaveAsFlipProperty() {
        printDummyMethodCallingMessage("getSaveAsFlipProperty");
        return false;
    }

    public void setSaveAsFlipProperty(boolean enable) {
        printDummyMethodCallingMessage("setSaveAsFlipProperty");
    }

    public void setPreviewHwFaceInfo(Face[] faces, Rect sensorActiveArraySize, Rect cropRegion) {
        // The faces array and both rectangles are ignored; null input passes through without a
        // check.
        printDummyMethodCallingMessage("setPreviewHwFaceInfo");
    }

    public void prepareTakePicture(Size outputSize, Integer captureBokehState) {
        // Neither the output size nor the boxed capture state is read, so a null Integer does not
        // fail here.
        printDummyMethodCallingMessage("prepareTakePicture");
    }
}
