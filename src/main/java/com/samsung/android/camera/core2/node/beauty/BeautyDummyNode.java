package com.samsung.android.camera.core2.node.beauty;

import android.graphics.Point;

import com.samsung.android.camera.core2.util.CLog;

public class BeautyDummyNode extends BeautyNodeBase {
    /**
     * Tag handed to the base constructor; it is built from the runtime simple class name, so it
     * reads BeautyDummyNode.
     */
    private static final CLog.Tag BEAUTY_DUMMY_TAG = new CLog.Tag(BeautyDummyNode.class.getSimpleName());

    /**
     * Uses node id -1 and passes false as the base class's hasNativeNode argument, so the dummy is
     * constructed as a node without a native counterpart.
     */
    public BeautyDummyNode() {
        super(-1, BEAUTY_DUMMY_TAG, false);
    }

    /**
     * Both flags are ignored, so any combination of sbsEnabled and remosaicEnable gives the same
     * result, and no setup is needed before the other methods are called.
     */
    @Override
    public void initialize(boolean sbsEnabled, boolean remosaicEnable) {
        printDummyMethodCallingMessage("initialize");
    }

    /**
     * Has nothing to release; it can be called any number of times, with or without a prior
     * initialize.
     */
    @Override
    public void deinitialize() {
        printDummyMethodCallingMessage("deinitialize");
    }

    /**
     * Always false, whatever was last passed to setBeautyBypass, because that setter stores
     * nothing.
     */
    @Override
    public boolean getBeautyBypass() {
        printDummyMethodCallingMessage("getBeautyBypass");
        return false;
    }

    @Override
    public void setBeautyBypass(boolean bypass) {
        printDummyMethodCallingMessage("setBeautyBypass");
    }

    /**
     * Always false, independent of setBeautyEffectIgnore.
     */
    @Override
    public boolean getBeautyEffectIgnore() {
        printDummyMethodCallingMessage("getBeautyEffectIgnore");
        return false;
    }

    @Override
    public void setBeautyEffectIgnore(boolean ignore) {
        printDummyMethodCallingMessage("setBeautyEffectIgnore");
    }

    /**
     * Every int getter in this class returns 0 in the same way, so callers see every level as 0 no
     * matter what they set.
     */
    @Override
    public int getBeautyFaceRetouchLevel() {
        printDummyMethodCallingMessage("getBeautyFaceRetouchLevel");
        return 0;
    }

    @Override
    public void setBeautyFaceRetouchLevel(int level) {
        printDummyMethodCallingMessage("setBeautyFaceRetouchLevel");
    }

    @Override
    public int getBeautySmoothnessLevel() {
        printDummyMethodCallingMessage("getBeautySmoothnessLevel");
        return 0;
    }

    @Override
    public void setBeautySmoothnessLevel(int level) {
        printDummyMethodCallingMessage("setBeautySmoothnessLevel");
    }

    @Override
    public boolean getBeautyStrEnable() {
        printDummyMethodCallingMessage("getBeautyStrEnable");
        return false;
    }

    @Override
    public void setBeautyStrEnable(boolean enable) {
        printDummyMethodCallingMessage("setBeautyStrEnable");
    }

    @Override
    public int getDeviceOrientation() {
        printDummyMethodCallingMessage("getDeviceOrientation");
        return 0;
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        printDummyMethodCallingMessage("setDeviceOrientation");
    }

    @Override
    public int getEyeEnlargementLevel() {
        printDummyMethodCallingMessage("getEyeEnlargementLevel");
        return 0;
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        printDummyMethodCallingMessage("setEyeEnlargementLevel");
    }

    @Override
    public int getFaceColorLevel() {
        printDummyMethodCallingMessage("getFaceColorLevel");
        return 0;
    }

    @Override
    public void setFaceColorLevel(int level) {
        printDummyMethodCallingMessage("setFaceColorLevel");
    }

    @Override
    public boolean getFaceDetectionEnable() {
        printDummyMethodCallingMessage("getFaceDetectionEnable");
        return false;
    }

    @Override
    public void setFaceDetectionEnable(boolean enable) {
        printDummyMethodCallingMessage("setFaceDetectionEnable");
    }

    /**
     * Returns 0 after passing its name to the helper, while the matching setter below is fully
     * empty and calls nothing.
     */
    @Override
    public int getIsoProperty() {
        printDummyMethodCallingMessage("getIsoProperty");
        return 0;
    }

    /**
     * Empty body: the value is discarded without calling printDummyMethodCallingMessage, unlike
     * most setters here.
     */
    @Override public void setIsoProperty(int value) { }

    @Override
    public boolean getLLSProperty() {
        printDummyMethodCallingMessage("getLLSProperty");
        return false;
    }

    /**
     * Also an empty body with no helper call; getLLSProperty still reports false.
     */
    @Override public void setLLSProperty(boolean value) { }

    @Override
    public boolean getPreviewBeautyEnable() {
        printDummyMethodCallingMessage("getPreviewBeautyEnable");
        return false;
    }

    @Override
    public void setPreviewBeautyEnable(boolean enable) {
        printDummyMethodCallingMessage("setPreviewBeautyEnable");
    }

    @Override
    public int getProlightingType() {
        printDummyMethodCallingMessage("getProlightingType");
        return 0;
    }

    @Override
    public void setProlightingType(int type) {
        printDummyMethodCallingMessage("setProlightingType");
    }

    /**
     * Returns null rather than a Point, so any caller that reads the direction must check for null
     * before using x or y.
     */
    @Override
    public Point getRelightDirection() {
        printDummyMethodCallingMessage("getRelightDirection");
        return null;
    }

    /**
     * The point is not stored or dereferenced, so a null argument is accepted without error.
     */
    @Override
    public void setRelightDirection(Point point) {
        printDummyMethodCallingMessage("setRelightDirection");
    }

    @Override
    public boolean getRelightEnabled() {
        printDummyMethodCallingMessage("getRelightEnabled");
        return false;
    }

    @Override
    public void setRelightEnabled(boolean enable) {
        printDummyMethodCallingMessage("setRelightEnabled");
    }

    @Override
    public int getRelightLevel() {
        printDummyMethodCallingMessage("getRelightLevel");
        return 0;
    }

    @Override
    public void setRelightLevel(int level) {
        printDummyMethodCallingMessage("setRelightLevel");
    }

    /**
     * The auto-support flag is typed int; this stub reports 0 for it.
     */
    @Override
    public int getReshapeAutoSupport() {
        printDummyMethodCallingMessage("getReshapeAutoSupport");
        return 0;
    }

    @Override
    public void setReshapeAutoSupport(int enable) {
        printDummyMethodCallingMessage("setReshapeAutoSupport");
    }

    @Override
    public int getReshapeCheekLevel() {
        printDummyMethodCallingMessage("getReshapeCheekLevel");
        return 0;
    }

    @Override
    public void setReshapeCheekLevel(int level) {
        printDummyMethodCallingMessage("setReshapeCheekLevel");
    }

    @Override
    public int getReshapeChinLevel() {
        printDummyMethodCallingMessage("getReshapeChinLevel");
        return 0;
    }

    @Override
    public void setReshapeChinLevel(int level) {
        printDummyMethodCallingMessage("setReshapeChinLevel");
    }

    @Override
    public int getReshapeEyeLevel() {
        printDummyMethodCallingMessage("getReshapeEyeLevel");
        return 0;
    }

    @Override
    public void setReshapeEyeLevel(int level) {
        printDummyMethodCallingMessage("setReshapeEyeLevel");
    }

    @Override
    public int getReshapeLipLevel() {
        printDummyMethodCallingMessage("getReshapeLipLevel");
        return 0;
    }

    @Override
    public void setReshapeLipLevel(int level) {
        printDummyMethodCallingMessage("setReshapeLipLevel");
    }

    @Override
    public int getReshapeNoseLevel() {
        printDummyMethodCallingMessage("getReshapeNoseLevel");
        return 0;
    }

    @Override
    public void setReshapeNoseLevel(int level) {
        printDummyMethodCallingMessage("setReshapeNoseLevel");
    }

    /**
     * Returns 0 with no helper call; it and the setter below are two of the few members here that
     * do nothing at all.
     */
    @Override
    public int getSceneBvProperty() { return 0; }

    @Override public void setSceneBvProperty(int value) { }

    @Override public int getSkinBrightLevel() {
        printDummyMethodCallingMessage("getSkinBrightLevel");
        return 0;
    }

    @Override public void setSkinBrightLevel(int level) {
        printDummyMethodCallingMessage("setSkinBrightLevel");
    }

    @Override
    public int getSlimFaceLevel() {
        printDummyMethodCallingMessage("getSlimFaceLevel");
        return 0;
    }

    @Override
    public void setSlimFaceLevel(int level) {
        printDummyMethodCallingMessage("setSlimFaceLevel");
    }

    @Override
    public boolean getSaveAsFlipProperty() {
        printDummyMethodCallingMessage("getSaveAsFlipProperty");
        return false;
    }

    @Override
    public void setSaveAsFlipProperty(boolean value) {
        printDummyMethodCallingMessage("setSaveAsFlipProperty");
    }

    @Override
    public int getSelfieToneMode() {
        printDummyMethodCallingMessage("getSelfieToneMode");
        return 0;
    }

    @Override
    public void setSelfieToneMode(int mode) {
        printDummyMethodCallingMessage("setSelfieToneMode");
    }

    @Override
    public boolean getSmartBeautyEnable() {
        printDummyMethodCallingMessage("getSmartBeautyEnable");
        return false;
    }

    @Override
    public void setSmartBeautyEnable(boolean enable) {
        printDummyMethodCallingMessage("setSmartBeautyEnable");
    }

    @Override
    public int getSmartBeautyLevel() {
        printDummyMethodCallingMessage("getSmartBeautyLevel");
        return 0;
    }

    @Override
    public void setSmartBeautyLevel(int level) {
        printDummyMethodCallingMessage("setSmartBeautyLevel");
    }

    /**
     * Reports that no beauty level is applied, consistent with all level getters returning 0.
     */
    @Override
    public boolean isBeautyLevelApplied() {
        printDummyMethodCallingMessage("isBeautyLevelApplied");
        return false;
    }

    /**
     * Reports false, so a caller that gates still-picture beauty work on this method will skip
     * that work.
     */
    @Override
    public boolean needPictureBeauty() {
        printDummyMethodCallingMessage("needPictureBeauty");
        return false;
    }

    /**
     * Reports false for preview as well, so code that checks this before routing frames through
     * beauty processing bypasses it.
     */
    @Override
    public boolean needPreviewBeauty() {
        printDummyMethodCallingMessage("needPreviewBeauty");
        return false;
    }

    /**
     * The parameter is never dereferenced, so null is accepted; unlike the other overrides, it
     * does not call the helper.
     */
    @Override
    public void reconfigure(BeautyNodeBase.BeautyInitParam param) { }
}
